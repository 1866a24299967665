package de.eldatro.appender.net;

import de.eldatro.annotations.ThreadSafe;
import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.failure.ConnectionLostStrategy;
import de.eldatro.appender.util.Factory;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.helpers.LogLog;

/**
 * Das Ziel dieses Threads ist es, die Verbindung zum loggingserver aufzubauen und nach einem
 * Abbruch wiederherzustellen.
 * 
 */
@ThreadSafe
class SocketThread extends Thread implements SocketReadWrite {

    /**
     * Above this delay the backoff grows by 3/2 instead of doubling.
     */
    private static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;

    /**
     * Aktuelle Socket-Verbindung ({@code null}, wenn keine Verbindung besteht)
     */
    private final AtomicReference<SocketFassade> socketFassade;

    /** Zeit (ms) fuer die Verzoegerung zwischen den Verbindungsversuchen */
    private final long reconnectionDelay;

    /** Flag fuer den Thread, wenn {@link #cancel()} aufgerufen wird. */
    private volatile boolean running;

    private final Factory<SocketFassade> socketProvider;

    private final CountDownLatch startGate;

    private volatile boolean firstConnectSucessfullyFinisched;

    private volatile long timeLastEvent;

    private final ConnectionLostStrategy dropHandler;

    private final int connectOnDemandDisconnectTime;

    private final boolean connectOnDemand;

    /**
     * Written only by connectIfNecessary on this thread; calcSleepTime reads it to lengthen the
     * wait.
     */
    private int unsuccessfullConnectionCount;

    CountDownLatch getStartGate() {
        return startGate;
    }

    /**
     * Konstruktor mit speziellen Zeiten<br>
     * 
     * @param name
     *            String, Daemon-Name zur besseren Identifizierung (wird an ConnectorThread-
     *            angehängt)
     * @param reconnectionDelay
     *            Verzögerungszeit (ms) bis zum nächsten Connect-Versuch
     * @param socketProvider
     *            erzeugt die Socket-Verbindungen
     * @param dropHandler
     *            Strategie fuer nicht gesendete Events
     * @param connectOnDemand
     *            Verbindung nur bei Bedarf aufbauen
     * @param connectOnDemandDisconnectTime
     *            Zeit bis zum automatischen Abbau der Verbindung
     */
    SocketThread(final String name, long reconnectionDelay,
        final Factory<SocketFassade> socketProvider, ConnectionLostStrategy dropHandler,
        boolean connectOnDemand, int connectOnDemandDisconnectTime) {
        super("ConnectorThread"
                + ((name == null) || (0 >= name.length()) ? "" : ("-" + name)));
        this.timeLastEvent = 0L;
        this.socketFassade = new AtomicReference<SocketFassade>();
        this.dropHandler = dropHandler;
        this.connectOnDemand = connectOnDemand;
        this.connectOnDemandDisconnectTime = connectOnDemandDisconnectTime;
        // Released once: either by the first successful connect or immediately at startup with
        // connectOnDemand.
        this.startGate = new CountDownLatch(1);

        this.socketProvider = socketProvider;

        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        // entspricht auch "!cancel"

        running = true;
        this.reconnectionDelay = reconnectionDelay;
    }

    /**
     * Baut eine Verbindung auf, wenn keine besteht.
     */
    private void connectIfNecessary() {
        // getSocketFassade also clears a closed socket, so a dead connection is replaced here.
        if (getSocketFassade() == null) {
            try {
                SocketFassade neu = socketProvider.get();
                if (neu != null) {
                    setSocket(neu);
                    // Reset for any non-null socket, even one that setSocket closes because
                    // another socket was already set.
                    unsuccessfullConnectionCount = 0;
                } else {
                    unsuccessfullConnectionCount++;
                }
            } catch (Exception e) {
                LogLog.error("Fehler beim Verbindungsaufbau", e);
                unsuccessfullConnectionCount++;
            }
        }
    }

    /**
     * Uebernimmt die neue Verbindung, falls noch keine besteht; sonst wird sie geschlossen.
     * 
     * @param neu
     *            die neue Verbindung
     */
    private void setSocket(SocketFassade neu) {
        SocketFassade old = getSocketFassade();
        if (old == null) {
            if (socketFassade.compareAndSet(null, neu)) {
                // The first connection opens the start gate. Later ones let the strategy resend
                // what it kept, on this thread.
                if (!firstConnectSucessfullyFinisched) {
                    startupFinished();
                } else {
                    dropHandler.afterReconnect();
                }
            } else {
                neu.close();
            }
        } else {
            neu.close();
        }

    }

    /**
     * Setzt firstConnectSucessfullyFinisched auf <code>true</code> und gibt {@link #startGate}
     * frei <br>
     */
    private void startupFinished() {
        firstConnectSucessfullyFinisched = true;
        startGate.countDown();
    }

    /**
     * @return die offene Verbindung oder {@code null}
     */
    private SocketFassade getSocketFassade() {
        SocketFassade instance = socketFassade.get();
        if (instance == null) {
            return null;
        } else {
            if (instance.istClosed()) {
                // Clears only this exact closed instance. If the reference changed in the
                // meantime, the check starts over.
                boolean ok = socketFassade.compareAndSet(instance, null);
                if (ok) {
                    return null;
                } else {
                    return getSocketFassade();
                }
            }
        }
        return instance;
    }

    /**
     * Gibt aus, ob dieser Thread laeuft.<br>
     * 
     * @return <code>true</code>, wenn der Reconnector-Thread noch laeuft; sonst <code>false</code>
     */
    public boolean isRunning() {
        return running;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        try {
            if (connectOnDemand) {
                // With connectOnDemand the gate opens at once, but the first connect happens only
                // after the first sleep. Writes before that go to the strategy.
                startupFinished();
            } else {
                connectIfNecessary();
            }

            while (running) {

                // Sleeping first means every retry waits the backoff delay, including the first
                // one after startup.
                sleep(calcSleepTime());

                if (connectOnDemand) {
                    // Closes only when nothing is buffered and no read or write happened for more
                    // than connectOnDemandDisconnectTime ms. Otherwise it reconnects if needed.
                    if (!dropHandler.hasEvents()
                            && ((System.currentTimeMillis() - timeLastEvent) > connectOnDemandDisconnectTime)) {
                        closeConnection();
                    } else {
                        connectIfNecessary();
                    }
                } else {
                    connectIfNecessary();
                }
            }

        } catch (final InterruptedException e) {
            // Unterbrechnung bedeutet, die Schleife soll verlassen werden
            running = false;
        }
        // A connect that was still under way when cancel closed the connection is closed here.
        closeConnection();
    }

    /**
     * Berechnet die Reconnectiondelay. Wird mehrfach eine Verbindung abgeleht so wird der Wert
     * vergrößert. Dabei wird der Wert bis zu einer Stunde mit dem Faktor 2 (exponentiell)
     * vervielfacht. Ist der Wert bereits größer als eine Stunde, so wird der Wert nur noch mit dem
     * Faktor 3/2 vervielfacht.
     * 
     * @return die Reconnectiondelay
     */
    private long calcSleepTime() {
        long time = reconnectionDelay;
        // E.g. a delay of 1000 ms with 3 failures gives 2000, 4000, then 8000. A delay of
        // 4,000,000 ms (over an hour) grows to 6,000,000 instead.
        for (int i = 0; i < unsuccessfullConnectionCount; i++) {
            if (time > HOUR_IN_MILLIS) {
                time = time * 3L / 2L;
            } else {
                time *= 2L;
            }
        }
        return time;
    }

    /**
     * Beendet den Thread.<br>
     */
    public void cancel() {
        running = false;
        // The interrupt wakes the sleep in run. The socket is closed here too, so no further write
        // succeeds.
        interrupt();
        closeConnection();
    }

    /**
     * Schliesst die aktuelle Verbindung, falls vorhanden.
     */
    private void closeConnection() {
        // getAndSet detaches the socket before closing it, so no other caller picks it up
        // afterwards.
        SocketFassade old = socketFassade.getAndSet(null);
        if (old != null) {
            old.close();
        }

    }

    /** {@inheritDoc} */
    @Override
    public Object read() {
        // Reads count as activity and keep an on-demand connection open.
        registerEventTimeIfNecessary();
        SocketFassade socket = getSocketFassade();
        if (socket != null) {
            try {
                return socket.read();
            } catch (final Exception e) {
                // A read failure closes the socket and returns null. The next connect attempt
                // replaces the socket.
                deregister(socket);
            }
        }
        return null;
    }

    /**
     * Merkt sich bei connectOnDemand den Zeitpunkt des letzten Events.
     */
    private void registerEventTimeIfNecessary() {
        if (connectOnDemand) {
            timeLastEvent = System.currentTimeMillis();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean write(Serializable toSend) {
        registerEventTimeIfNecessary();
        SocketFassade socket = getSocketFassade();
        boolean ok = false;
        if (socket != null) {
            ok = socket.write(toSend);
            // A failed write closes this socket. compareAndSet in deregister leaves a newer socket
            // untouched.
            if (!ok) {
                deregister(socket);
            }
        }

        if (!ok) {
            // Only logging events go to the strategy; a failed beacon is discarded.
            if (toSend instanceof ExtendedLoggingEvent) {
                dropHandler.onFailure((ExtendedLoggingEvent) toSend);
            }
        }
        return ok;
    }

    private void deregister(SocketFassade socket) {
        socket.close();
        socketFassade.compareAndSet(socket, null);
    }

}
