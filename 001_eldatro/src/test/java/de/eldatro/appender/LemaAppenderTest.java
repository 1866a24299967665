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
		p.setProperty("log4j.appender.lema.ReconnectionDelay", "100");
		p.setProperty("log4j.appender.lema.Anwendung", "test");
		for (int i = 0; i < options.length; i += 2) {
			p.setProperty("log4j.appender.lema." + options[i], options[i + 1]);
		}
		PropertyConfigurator.configure(p);
		return Logger.getLogger("test");
	}

	@Test
	public void sendsEventsWithTheirMdcValues() throws Exception {
		final Logger log = configure();
		final Thread producer = new Thread(() -> {
			MDCEnum.modul.put("Kasse");
			MDCEnum.user.put("anna");
			log.warn("Bon gedruckt");
			MDC.clear();
		}, "producer");
		producer.start();
		producer.join();

		final ExtendedLoggingEvent event = (ExtendedLoggingEvent) server.nextEvent();
		assertEquals(Level.WARN, event.getLevel());
		assertEquals("Bon gedruckt", event.getRenderedMessage());
		assertEquals("producer", event.getThreadName());
		assertEquals("Kasse", event.getModul());
		assertEquals("anna", event.getUser());
		assertEquals(null, event.getSessionId());
	}
}
