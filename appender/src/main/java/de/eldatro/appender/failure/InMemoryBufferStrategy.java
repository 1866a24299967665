package de.eldatro.appender.failure;

import de.eldatro.annotations.ThreadSafe;
import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.util.LoggingEventFactory;
import de.eldatro.appender.net.ISenderController;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;

/**
 * Puffert Nachrichten (standardmaessig maximal {@value #DEFAULT_SIZE}) im Speicher, wenn keine
 * Verbindung zur Konsole besteht.<br>
 * Nach erfolgreicher Wiederherstellung der Verbindung werden diese Nachrichten nachgesendet<br>
 */
@ThreadSafe
public class InMemoryBufferStrategy implements ConnectionLostStrategy {

    /** Die Default Anzahl der Events, die zwischengespeichert werden */
    public static final int DEFAULT_SIZE = 200;

    private final AtomicInteger droppedEvents;

    private final BlockingQueue<ExtendedLoggingEvent> queue;

    private final ISenderController eventQueue;

    private volatile boolean resending;

    /**
     * default Konstruktor mit "Default"-Parametern
     * 
     * @param eventQueue
     *            Controller, ueber den Events gesendet werden
     */
    public InMemoryBufferStrategy(final ISenderController eventQueue) {
        this(eventQueue, DEFAULT_SIZE);
    }

    /**
     * Konstruktor mit spezifizierbarer buffer Size
     * 
     * @param eventQueue
     *            Controller, ueber den Events gesendet werden
     * @param bufferSize
     *            die Anzahl der zu speichernden Nachrichten
     * @throws IllegalArgumentException if bufferSize < 1
     */
    public InMemoryBufferStrategy(final ISenderController eventQueue, final int bufferSize) {
        // ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1, e.g. a
        // parameter of "0" or "-5".
        queue = new ArrayBlockingQueue<ExtendedLoggingEvent>(bufferSize);
        droppedEvents = new AtomicInteger(0);
        this.eventQueue = eventQueue;
    }

    /**
     * Konstruktor der bufferSize in Form einer Zeichenkette übergeben wird.<br>
     * 
     * @param eventQueue
     *            Controller, ueber den Events gesendet werden
     * @param parameter
     *            bufferSize in Form einer Zeichenkette
     */
    public InMemoryBufferStrategy(ISenderController eventQueue, String parameter) {
        this(eventQueue, convertToSize(parameter));
    }

    /**
     * Gibt die spezifizierte buffer Size zurück. Ist die übergebene Zeichenkette {@code null} oder
     * leer, so wird die default buffer Size {@value #DEFAULT_SIZE} zurückgegeben. Kann die
     * Zeichenkette nicht in eine {@link Integer int}-Zahl gewandelt werden so wird ebenfalls die
     * {@link #DEFAULT_SIZE} default buffer Size zurückgegeben. <br>
     * 
     * @param parameter
     *            bufferSize in Form einer Zeichenkette
     * @return die spezifizierte buffer Size
     */
    private static int convertToSize(String parameter) {
        // Null or empty gives DEFAULT_SIZE. Surrounding whitespace, as in " 50", makes parseInt
        // fail and also gives DEFAULT_SIZE.
        if ((parameter == null) || (1 > parameter.length())) {
            return DEFAULT_SIZE;
        }
        try {
            return Integer.parseInt(parameter);
        } catch (final NumberFormatException ex) {
            return DEFAULT_SIZE;
        }
    }

    /**
     * Sendet die gepufferten Logevents nach<br>
     * {@inheritDoc}
     */
    @Override
    public void afterReconnect() {
        // Set before draining. A concurrent onFailure clears it, which stops the loop below at its
        // next event.
        resending = true;
        // Read and reset atomically. E.g. 5 evictions with 200 buffered events produce "5 lost,
        // 200 resent".
        int dropped = droppedEvents.getAndSet(0);
        if (dropped > 0) {
            // The announced count is the queue size at this moment; events buffered afterwards are
            // still drained by the loop.
            eventQueue.enqueForSending(createReconnectStart(dropped, queue.size()));
        }
        // Events are resent oldest first. When the loop stops early, the event just polled is not
        // put back into the buffer.
        for (ExtendedLoggingEvent event = queue.poll(); event != null; event = queue.poll()) {
            // Bei einem erneuten Fehler waehrend des Nachsendens wird abgebrochen
            if (!resending) {
                return;
            }
            // Waits until the sender queue is drained; a full one would hand its oldest event
            // back to onFailure and so stop the resend. The interrupt of cancel ends the wait.
            while (resending && !eventQueue.testQueueEmpty()) {
                try {
                    Thread.sleep(1);
                } catch (final InterruptedException e) {
                    return;
                }
            }
            eventQueue.enqueForSending(event);
        }
        resending = false;
    }

    /**
     * @param droppedEventsBeforeBuffering
     *            Anzahl der verlorenen Events
     * @param gesendeteEvents
     *            Anzahl der nachzusendenden Events
     * @return das Info-Event zum Start des Nachsendens
     */
    static ExtendedLoggingEvent createReconnectStart(int droppedEventsBeforeBuffering,
            int gesendeteEvents) {
        return LoggingEventFactory.createExtendedLoggingEvent(
                Level.WARN,
                "Es gingen " + droppedEventsBeforeBuffering + " Events verloren. Es werden "
                        + gesendeteEvents + " Events nachgesendet.", null);
    }

    /**
     * Gibt die Anzahl der Nachrichten zurück, die verworfen werden mussten, da der Puffer voll war.
     * <br>
     * 
     * @return die Anzahl der verworfenen Nachrichten
     */
    int getDroppedEvents() {
        return droppedEvents.get();
    }

    /**
     * Puffert die Nachricht; ist der Puffer voll, wird die aelteste Nachricht verworfen<br>
     * {@inheritDoc}
     */
    @Override
    public void onFailure(ExtendedLoggingEvent event) {
        // Stops a resend in progress so afterReconnect does not keep feeding a connection that
        // just failed.
        resending = false;

        // When full, the oldest event is evicted and counted. The loop retries because another
        // thread may take the freed slot first.
        while (!queue.offer(event)) {
            queue.poll();
            droppedEvents.incrementAndGet();
        }
    }

    @Override
    public boolean hasEvents() {
        // Keeps an on-demand connection from being closed while buffered events remain.
        return !queue.isEmpty();
    }
}
