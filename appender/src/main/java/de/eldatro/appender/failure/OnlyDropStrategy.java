/*
 * Discards events that cannot be sent and keeps no state, so a reconnect sends nothing extra and
 * hasEvents always returns false.
 */
package de.eldatro.appender.failure;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.net.ISenderController;

/**
 * Verwirft Nachrichten bei Verlust der Verbindung zur Konsole.<br>
 */
class OnlyDropStrategy implements ConnectionLostStrategy {

    @Override
    public void afterReconnect() {

    }

    @Override
    public void onFailure(ExtendedLoggingEvent event) {

    }

    /**
     * Not declared in the interface; it has no effect.
     */
    public void initEventQueue(ISenderController queue) {

    }

    @Override
    public boolean hasEvents() {
        return false;
    }

}
