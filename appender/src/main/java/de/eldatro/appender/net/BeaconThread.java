package de.eldatro.appender.net;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Thread, der in bestimmten Abständen Beacon losschickt.
 * 
 */
class BeaconThread extends Thread {

    /**
     * Feste Mindestwartezeit (ms) zwischen zwei Beacons.
     */
    private static final long DEFAULT_BEACON_FIX = 90000L;

    /**
     * Maximale zufaellige Zusatzwartezeit (ms) zu {@link #DEFAULT_BEACON_FIX}.
     */
    private static final int DEFAULT_BEACON_VAR = 30000;

    /**
     * Flag ist wahr, wenn der beaconthread lauft und {@link #cancel} nicht aufgerufen wurde.
     */
    private volatile boolean istRunning;

    /** Gate für den Startup*/
    private final CountDownLatch startGate;

    /**
     * Zufallsgenerator fuer die variable Wartezeit.
     */
    private final Random random;

    /** Zum Senden der Events. */
    private final ISenderController eventQueue;

    private final long beaconFix;

    private final int beaconVar;

    public BeaconThread(final String name, CountDownLatch startGate, ISenderController eventQueue) {
        this(name, startGate, eventQueue, DEFAULT_BEACON_FIX, DEFAULT_BEACON_VAR);
    }

    /**
     * Konstruktor mit speziellen Wartezeiten<br>
     * 
     * @param name
     *            String, Daemon-Name zur besseren Identifizierung (wird an BeaconThread-
     *            angehängt)
     * @param startGate
     *            Start-Sperre
     * @param eventQueue
     *            Queue, in welche die Beacons zum Senden gepackt werden
     * @param beaconFix
     *            Feste Zeit (ms) zwischen Beacons (groesser als 0)
     * @param beaconVar
     *            Variable Zeit (ms) (groesser als 0)
     */
    BeaconThread(final String name, CountDownLatch startGate, final ISenderController eventQueue,
            final long beaconFix, final int beaconVar) {
        super("BeaconThread"
                + ((name == null) || (0 >= name.length()) ? "" : ("-" + name)));
        // Random.nextInt needs a positive bound, so beaconVar must be above 0. A zero fixed part
        // would allow back-to-back beacons.
        if ((0 >= beaconVar) || (0 >= beaconFix)) {
            throw new IllegalArgumentException(
                    "Die Sleepzeiten mueesen groesser als 0 sein.");
        }

        this.startGate = startGate;
        this.eventQueue = eventQueue;
        this.beaconFix = beaconFix;
        this.beaconVar = beaconVar;
        // As a daemon thread, it never keeps the JVM alive.
        this.setDaemon(true);
        this.setPriority(Thread.MIN_PRIORITY);
        random = new Random(System.currentTimeMillis());
        istRunning = true;
    }

    @Override
    public void run() {
        try {
            // Wartet, bis der Start freigegeben ist
            startGate.await();
            while (istRunning) {
                // Waits beaconFix plus 0 to beaconVar-1 ms. With the defaults that is 90 s to just
                // under 120 s.
                Thread.sleep(beaconFix + random.nextInt(beaconVar));
                // The beacon goes through the sender queue. SenderThread reads a reply only after
                // a successful write.
                eventQueue.enqueForSending(Beacon.BEACON);
            }
        } catch (final InterruptedException e) {
            // An interrupt from cancel, during the gate wait or the sleep, ends the thread.
            istRunning = false;
        }
    }

    /**
     * Schaltet den Beacon ab.
     */
    public void cancel() {
        istRunning = false;
        // Beendet ein laufendes Warten
        interrupt();
    }

};
