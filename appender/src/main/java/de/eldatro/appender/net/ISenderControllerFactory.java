/*
 * Creates sender controllers from a host, a connection-loss strategy and connection settings. It
 * can close one controller by host, port and user, or close all of them.
 */
package de.eldatro.appender.net;

import de.eldatro.appender.Identifikation;
import de.eldatro.appender.failure.ConnectionLostStrategyEnum;

public interface ISenderControllerFactory {
    ISenderController createInstance(String host, ConnectionLostStrategyEnum strategie,
            ConnectionProperties properties, long reconnectionDelay, Identifikation ident,
            boolean hatBeacon, int connectOnDemandDisconnectTime, String strategieParams);

    void close(String host, int port, String user);

    void closeAll();
}
