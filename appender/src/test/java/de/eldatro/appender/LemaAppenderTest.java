/*
 * Tests the log4j appender end to end against a TestServer on a loopback port. Each test points
 * the appender at that port through properties, logs, and reads what the server collected with
 * nextEvent or poll. Before each test startServer opens the server. After each test, stop resets
 * the log4j configuration before stopping the server. Several tests stop the server while logging
 * and start it again on the same port, then check what each Strategie value does with the events
 * logged in between.
 */
package de.eldatro.appender;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LemaAppenderTest {

	protected final TestServer server = new TestServer();

	protected int port;

	@Before
	public void startServer() throws Exception {
		port = server.start();
	}

	@After
	public void stop() throws Exception {
		LogManager.resetConfiguration();
		server.stop();
	}

	/** Configures the appender "lema" for the logger "test" as log4j does from a properties file. */
	protected Logger configure(final String... options) {
		final Properties p = new Properties();
		p.setProperty("log4j.logger.test", "INFO, lema");
		p.setProperty("log4j.appender.lema", LemaAppender.class.getName());
		p.setProperty("log4j.appender.lema.Host", "localhost");
		p.setProperty("log4j.appender.lema.Port", String.valueOf(port));
		// A short reconnection delay lets the appender reconnect within the sleeps these tests
		// use.
		p.setProperty("log4j.appender.lema.ReconnectionDelay", "100");
		p.setProperty("log4j.appender.lema.Anwendung", "test");
		// Options are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException. For
		// example, configure("Strategie", "OnlyDrop") sets log4j.appender.lema.Strategie=OnlyDrop.
		for (int i = 0; i < options.length; i += 2) {
			p.setProperty("log4j.appender.lema." + options[i], options[i + 1]);
		}
		PropertyConfigurator.configure(p);
		return Logger.getLogger("test");
	}

	@Test
	public void sendsEventsWithTheirMdcValues() throws Exception {
		final Logger log = configure();
		// Logging from a named thread checks that this thread's name and MDC values travel with
		// the event.
		final Thread producer = new Thread(() -> {
			MDCEnum.modul.put("Kasse");
			MDCEnum.user.put("anna");
			log.warn("Bon gedruckt");
			MDC.clear();
		}, "producer");
		producer.start();
		producer.join();

		// The cast holds only if the appender sent an ExtendedLoggingEvent.
		final ExtendedLoggingEvent event = (ExtendedLoggingEvent) server.nextEvent();
		assertEquals(Level.WARN, event.getLevel());
		assertEquals("Bon gedruckt", event.getRenderedMessage());
		assertEquals("producer", event.getThreadName());
		assertEquals("Kasse", event.getModul());
		assertEquals("anna", event.getUser());
		// No session id was put into the MDC, so the field arrives as null.
		assertEquals(null, event.getSessionId());
	}

	/** Stops the server, logs the given messages while it is away, and starts it again. */
	private void loseConnectionWhileLogging(final Logger log, final String... messages) throws Exception {
		server.stop();
		for (final String message : messages) {
			log.info(message);
			// Keeps the sender queue from overflowing, which could reorder the failed events.
			Thread.sleep(1);
		}
		// Gives the appender time to see its writes fail before the server is back.
		Thread.sleep(300);
		server.start();
	}

	private void awaitConnections(final int count) throws InterruptedException {
		// Waits up to 100 × 50 ms = 5 s for the count, asserts it exactly, then waits 200 ms more
		// for the appender to finish its reconnect.
		for (int i = 0; i < 100 && server.connections.get() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, server.connections.get());
		Thread.sleep(200);
	}

	@Test
	public void holdsEventsUntilTheFirstConnect() throws Exception {
		// With the server down, the first connect fails, and the event logged meanwhile must still
		// arrive once the server starts.
		server.stop();
		final Logger log = configure();
		log.info("early");
		Thread.sleep(300);
		server.start();
		assertEquals("early", server.nextEvent().getRenderedMessage());
	}

	@Test
	public void onlyDropLosesEventsAndSendsAgainAfterReconnect() throws Exception {
		final Logger log = configure("Strategie", "OnlyDrop");
		log.info("before");
		assertEquals("before", server.nextEvent().getRenderedMessage());
		loseConnectionWhileLogging(log, "lost-1", "lost-2");
		// Two connections means the original one plus the reconnect.
		awaitConnections(2);
		log.info("after");
		assertEquals("after", server.nextEvent().getRenderedMessage());
		// Nothing else arrives within 300 ms, so lost-1 and lost-2 were never sent.
		assertEquals(null, server.poll(300));
	}

	@Test
	public void dropAndSendInfoReportsTheDroppedEvents() throws Exception {
		final Logger log = configure("Strategie", "DropAndSendInfo");
		log.info("before");
		server.nextEvent();
		loseConnectionWhileLogging(log, "lost-1", "lost-2", "lost-3");
		final LoggingEvent info = server.nextEvent();
		assertEquals(Level.WARN, info.getLevel());
		assertEquals("Verbindung wiederhergestellt; 3 (s) wurden verworfen", info.getRenderedMessage());
	}

	@Test
	public void inMemoryBufferResendsOldestFirstAndReportsOverflow() throws Exception {
		// StrategieParams 2 allows two buffered events. Of the three lost events, lost-1 is
		// dropped, and lost-2 and lost-3 are resent in order after a report of 1 lost and 2
		// resent.
		final Logger log = configure("Strategie", "InMemoryBuffer", "StrategieParams", "2");
		log.info("before");
		server.nextEvent();
		loseConnectionWhileLogging(log, "lost-1", "lost-2", "lost-3");
		assertEquals("Es gingen 1 Events verloren. Es werden 2 Events nachgesendet.",
				server.nextEvent().getRenderedMessage());
		assertEquals("lost-2", server.nextEvent().getRenderedMessage());
		assertEquals("lost-3", server.nextEvent().getRenderedMessage());
	}

	@Test
	public void inMemoryBufferWithoutSizeResendsTwoHundred() throws Exception {
		// With the non-numeric parameter "viele", 201 lost events yield 200 resent and 1 lost, so
		// only lost-1 is missing.
		final Logger log = configure("Strategie", "InMemoryBuffer", "StrategieParams", "viele");
		log.info("before");
		server.nextEvent();
		final String[] lost = new String[201];
		for (int i = 0; i < lost.length; i++) {
			lost[i] = "lost-" + (i + 1);
		}
		loseConnectionWhileLogging(log, lost);
		assertEquals("Es gingen 1 Events verloren. Es werden 200 Events nachgesendet.",
				server.nextEvent().getRenderedMessage());
		for (int i = 2; i <= 201; i++) {
			assertEquals("lost-" + i, server.nextEvent().getRenderedMessage());
		}
	}

	@Test
	public void connectOnDemandClosesWhenIdleAndOpensForTheNextEvent() throws Exception {
		// With a 300 ms idle time, the 1000 ms sleep is long enough for the server to see one
		// disconnection before the next event opens a second connection.
		final Logger log = configure("ConnectOnDemand", "true", "ConnectOnDemandDisconnectTime", "300",
				"Strategie", "InMemoryBuffer");
		log.info("first");
		assertEquals("first", server.nextEvent().getRenderedMessage());
		assertEquals(1, server.connections.get());
		Thread.sleep(1000);
		assertEquals(1, server.disconnections.get());
		log.info("second");
		assertEquals("second", server.nextEvent().getRenderedMessage());
		assertEquals(2, server.connections.get());
	}

	@Test
	public void oneControllerPerApplication() throws Exception {
		configure();
		awaitConnections(1);
		assertEquals(1, threadsNamed("SenderThread-localhost"));
		// A second appender with the same host, port and Anwendung still leaves one sender thread,
		// and the server sees one disconnection.
		final LemaAppender second = new LemaAppender();
		second.setHost("localhost");
		second.setPort(port);
		second.setAnwendung("test");
		second.activateOptions();
		Thread.sleep(200);
		assertEquals(1, threadsNamed("SenderThread-localhost"));
		assertEquals(1, server.disconnections.get());
		// After the second appender closes, no sender or connector thread named for localhost is
		// alive.
		second.close();
		Thread.sleep(200);
		assertEquals(0, threadsNamed("SenderThread-localhost") + threadsNamed("ConnectorThread-localhost"));
	}

	/**
	 * Counts the live threads with exactly this name among all threads the JVM reports.
	 */
	private static int threadsNamed(final String name) {
		int count = 0;
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name) && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}
}
