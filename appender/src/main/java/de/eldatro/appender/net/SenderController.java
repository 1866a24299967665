package de.eldatro.appender.net;

import de.eldatro.appender.failure.ConnectionLostStrategy;
import de.eldatro.appender.failure.ConnectionLostStrategyEnum;
import de.eldatro.appender.util.Factory;

import java.io.Serializable;

/**
 * Ueber den {@link SenderController} kann ein {@link SenderThread} und ein {@link BeaconThread} hochgefahren
 * werden und angehalten werden. <br>
 * Der eigentliche Aufbau von SenderThread, BeaconThread und {@link SocketThread} erfolgt in
 * {@link #createInstance(String, ConnectionLostStrategyEnum, Factory, long, boolean, boolean, int, String)}.<br>
 * Mit {@link #close()} werden alle Threads beendet.
 * 
 */
public class SenderController implements ISenderController {

    /** Thread fuer das Senden der Keep-Alive-Pakete zum loggingserver. */
    private final BeaconThread beaconThread;

    /** Thread fuer das Senden der Events. */
    private final SenderThread senderThread;

    private final SocketThread connector;

    private volatile boolean isClosed;

    private final boolean hatBeacon;

    private SenderController(final String host, ConnectionLostStrategyEnum strategie,
            final Factory<SocketFassade> provider, final long reconnectionDelay, boolean hatBeacon,
            boolean connectOnDemand, int connectOnDemandDisconnectTime,
            final String strategieParams) {
        this.hatBeacon = hatBeacon;

        // The strategy receives this controller, so events it resends pass through enqueForSending
        // and are ignored once the controller is closed.
        ConnectionLostStrategy dropHandler = strategie.create(this, strategieParams);

        connector = new SocketThread(host, reconnectionDelay, provider, dropHandler,
                connectOnDemand, connectOnDemandDisconnectTime);
        // Sender and beacon share the connector's start gate. Neither sends before the first
        // connect, or before startup when connecting on demand.
        senderThread = new SenderThread(host, connector, connector.getStartGate(), dropHandler);
        beaconThread = new BeaconThread(host, connector.getStartGate(), this);
    }

    static SenderController createInstance(final String host, ConnectionLostStrategyEnum strategie,
            final Factory<SocketFassade> provider, final long reconnectionDelay, boolean hatBeacon,
            boolean connectOnDemand, int connectOnDemandDisconnectTime,
            final String strategieParams) {
        SenderController instance = new SenderController(host, strategie, provider,
                reconnectionDelay, hatBeacon, connectOnDemand, connectOnDemandDisconnectTime,
                strategieParams);
        // Threads start only after the constructor has finished, so none of them sees a partly
        // built controller.
        instance.start();
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Set first, so events enqueued during shutdown are ignored instead of reaching stopped
        // threads.
        isClosed = true;
        if (hatBeacon) {
            beaconThread.cancel();
        }
        senderThread.cancel();
        connector.cancel();

    }

    @Override
    public void enqueForSending(final Serializable event) {
        if (isClosed) {
            return;
        }

        senderThread.enqueForSending(event);
    }

    private void start() {
        // The connector starts first. The sender and beacon block on its start gate in any case.
        connector.start();
        if (hatBeacon) {
            beaconThread.start();
        }
        senderThread.start();
    }

    public boolean testQueueEmpty() {
        return senderThread.isEmpty();
    }

}
