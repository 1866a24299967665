/*
 * Counts events that could not be sent instead of keeping them. After a reconnect it queues one
 * WARN event that reports this count through the sender controller. Because the counter is atomic,
 * onFailure and afterReconnect can be called from different threads.
 */
package de.eldatro.appender.failure;

import de.eldatro.annotations.ThreadSafe;
import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.util.LoggingEventFactory;
import de.eldatro.appender.net.ISenderController;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;

@ThreadSafe
class DropAndSendInfoStrategy implements ConnectionLostStrategy {

    private final AtomicInteger droppedEvents;

    private final ISenderController eventQueue;

    public DropAndSendInfoStrategy(ISenderController eventQueue) {
        this.eventQueue = eventQueue;
        droppedEvents = new AtomicInteger(0);
    }

    @Override
    public void afterReconnect() {
        // getAndSet(0) reads and resets in one step, so a failure counted at the same moment goes
        // into the next report and is not lost.
        final ExtendedLoggingEvent event = LoggingEventFactory.createExtendedLoggingEvent(
                Level.WARN,
                "Verbindung wiederhergestellt; " + droppedEvents.getAndSet(0) + " (s) wurden verworfen", null);

        eventQueue.enqueForSending(event);
    }

    /**
     * Gibt die Anzahl der wg eines Verbindungsabbruches verworfenen Events zurück.<br>
     * 
     * @return die Anzahl der verworfene Events
     */
    public int getDroppedEvents() {
        return droppedEvents.get();
    }

    @Override
    public void onFailure(ExtendedLoggingEvent event) {
        droppedEvents.incrementAndGet();
    }

    @Override
    public boolean hasEvents() {
        // Nothing is kept, so there is never anything waiting to be resent.
        return false;
    }

}
