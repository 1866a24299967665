/*
 * A daemon thread that takes queued entries from a bounded queue and writes them through a
 * SocketReadWrite, but only after the start gate has been released. enqueForSending never blocks:
 * when the queue is full it removes the oldest entry and passes that entry to the
 * ConnectionLostStrategy if it is an ExtendedLoggingEvent. After a beacon is written successfully,
 * one reply is read back.
 */
package de.eldatro.appender.net;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.failure.ConnectionLostStrategy;

import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Ein Thread, um Events abzuschicken.
 */
public class SenderThread extends Thread {

    /** Queue for all Events to be send. */
    private final BlockingQueue<Serializable> queue;

    /** Flag wether this Thread should be running. */
    private volatile boolean running = true;

    /** The target for all Events to be send. */
    private final SocketReadWrite sender;

    /** Gate, das den Start des Sendens freigibt. */
    private final CountDownLatch startGate;

    private final ConnectionLostStrategy connectionLostStrategy;

    public SenderThread(String name, SocketReadWrite sender, CountDownLatch startGate,
            ConnectionLostStrategy connectionLostStrategy) {
        // The default queue capacity is 50 entries.
        this(name, sender, startGate, connectionLostStrategy, 50);
    }

    SenderThread(final String name, final SocketReadWrite sender, final CountDownLatch startGate,
            ConnectionLostStrategy connectionLostStrategy, int bufferSize) {
        super("SenderThread"
                + ((name == null) || (0 >= name.length()) ? "" : ("-" + name)));

        this.connectionLostStrategy = connectionLostStrategy;

        setPriority(Thread.MAX_PRIORITY);
        setDaemon(true);

        this.sender = sender;
        this.startGate = startGate;
        queue = new ArrayBlockingQueue<Serializable>(bufferSize);
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        try {

            // Nothing is written until the gate is counted down. An interrupt during this wait
            // ends the thread.
            startGate.await();

            while (running) {

                // take blocks while the queue is empty. The interrupt from cancel is what ends
                // this wait.
                final Serializable event = queue.take();
                boolean isEverythingOk = sender.write(event);

                if (isEverythingOk && (event instanceof Beacon)) {
                    sender.read();
                }
            }

        } catch (final InterruptedException e) {
            // Unterbrechnung bedeutet, dass dieser Thread beendet werden soll
            running = false;
        }
    }

    /**
     * Stops the thread.<br>
     */
    public void cancel() {
        running = false;
        interrupt();
    }

    public void enqueForSending(Serializable event) {
        // Loops because another producer can take the freed slot before offer is tried again.
        // Evicted entries that are not an ExtendedLoggingEvent, such as beacons, are dropped
        // without notice.
        while (!queue.offer(event)) {
            Serializable oldest = queue.poll();
            if (oldest instanceof ExtendedLoggingEvent) {
                connectionLostStrategy.onFailure((ExtendedLoggingEvent) oldest);
            }
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
};
