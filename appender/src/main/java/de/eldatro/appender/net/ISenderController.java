package de.eldatro.appender.net;

import java.io.Serializable;

/**
 * Interface zur Steuerung des Senders.<br>
 * 
 */
public interface ISenderController {

    void close();

    /**
     * Events are queued, not sent on the calling thread.
     */
    void enqueForSending(Serializable event);

    /**
     * True when nothing waits in the sender queue.
     */
    boolean testQueueEmpty();

}
