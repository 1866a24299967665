/*
 * A log4j appender whose setters fill its configuration and whose activateOptions builds the
 * sending pipeline from it. activateOptions must run before append, because it sets the
 * controller. Each event is copied into an ExtendedLoggingEvent with its thread-bound values and
 * MDC entries fixed, then handed to the controller for sending on another thread. close releases
 * the controller through the factory.
 */
package de.eldatro.appender;

import de.eldatro.appender.failure.ConnectionLostStrategyEnum;
import de.eldatro.appender.net.SenderController;
import de.eldatro.appender.net.SenderControllerFactory;
import de.eldatro.appender.net.SocketFassade;
import de.eldatro.appender.util.Factory;

import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Sends each logging event as an {@link ExtendedLoggingEvent} to the logging server at Host:Port.
 */
public class LemaAppender extends AppenderSkeleton {

	private String host;

	private int port = 4560;

	/**
	 * Base delay in milliseconds between connection attempts.
	 */
	private long reconnectionDelay = 30000L;

	private String strategie;

	private String strategieParams;

	private String anwendung;

	private int umgebung;

	private boolean hatBeacon;

	private boolean connectOnDemand;

	private int connectOnDemandDisconnectTime = 60000;

	private SenderController controller;

	@Override
	public void activateOptions() {
		final Identifikation ident = new Identifikation(anwendung, umgebung, hatBeacon);
		// A socket that cannot be opened yields null instead of an exception, so a failed connect
		// does not end the caller.
		final Factory<SocketFassade> provider = new Factory<SocketFassade>() {
			@Override
			public SocketFassade get() {
				try {
					return new SocketFassade(host, port);
				} catch (final IOException e) {
					return null;
				}
			}
		};
		// Strategy names match the enum constant exactly and case-sensitively. For example,
		// "inMemoryBuffer" or a missing name both give OnlyDrop.
		controller = SenderControllerFactory.createInstance(host,
				ConnectionLostStrategyEnum.valueOfMitDefault(strategie, ConnectionLostStrategyEnum.OnlyDrop),
				provider, reconnectionDelay, ident, connectOnDemand, connectOnDemandDisconnectTime,
				strategieParams);
	}

	@Override
	protected void append(final LoggingEvent event) {
		final ThrowableInformation info = event.getThrowableInformation();
		final ExtendedLoggingEvent extended = new ExtendedLoggingEvent(event.getFQNOfLoggerClass(),
				event.getLogger(), event.getTimeStamp(), event.getLevel(), event.getMessage(),
				info == null ? null : info.getThrowable());
		// Fixed here on the calling thread; the SenderThread would see its own values.
		extended.getThreadName();
		extended.getNDC();
		extended.getMDCCopy();
		extended.getRenderedMessage();
		extended.getThrowableStrRep();
		// Each MDCEnum name is looked up in the event's MDC. When a value is present, it is stored
		// as a string under the ExtendedLoggingEventEnum constant of the same name.
		for (final MDCEnum key : MDCEnum.values()) {
			final Object value = event.getMDC(key.name());
			if (value != null) {
				extended.set(ExtendedLoggingEventEnum.valueOf(key.name()), value.toString());
			}
		}
		// Returns at once. A full sender queue passes its oldest logging event to the strategy,
		// and events sent after close are ignored.
		controller.enqueForSending(extended);
	}

	@Override
	public void close() {
		closed = true;
		// The factory is addressed by anwendung and umgebung, not by this appender's controller.
		SenderControllerFactory.close(anwendung, umgebung);
	}

	@Override
	public boolean requiresLayout() {
		// Events are sent as serialized objects, so no layout formats them.
		return false;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public void setReconnectionDelay(final long reconnectionDelay) {
		this.reconnectionDelay = reconnectionDelay;
	}

	public void setStrategie(final String strategie) {
		this.strategie = strategie;
	}

	public void setStrategieParams(final String strategieParams) {
		this.strategieParams = strategieParams;
	}

	public void setAnwendung(final String anwendung) {
		this.anwendung = anwendung;
	}

	public void setUmgebung(final int umgebung) {
		this.umgebung = umgebung;
	}

	public void setHatBeacon(final boolean hatBeacon) {
		this.hatBeacon = hatBeacon;
	}

	public void setConnectOnDemand(final boolean connectOnDemand) {
		this.connectOnDemand = connectOnDemand;
	}

	public void setConnectOnDemandDisconnectTime(final int connectOnDemandDisconnectTime) {
		this.connectOnDemandDisconnectTime = connectOnDemandDisconnectTime;
	}
}
