package de.eldatro.appender.failure;

import de.eldatro.appender.ExtendedLoggingEvent;

public interface ConnectionLostStrategy {

    /**
     * Wird aufgerufen, wenn ein Event nicht gesendet werden konnte.<br>
     * 
     * @param event
     *            das nicht gesendete Event
     */
    public void onFailure(ExtendedLoggingEvent event);

    /**
     * Wird aufgerufen, wenn die Verbindung wiederhergestellt wurde.<br>
     */
    public void afterReconnect();

    /**
     * SocketThread keeps an on-demand connection open while this returns true.
     */
    boolean hasEvents();

}
