/*
 * Builds log4j logging events that name the LemaAppender logger and class as their source, either
 * plain with no throwable or extended with one that the caller supplies.
 */
package de.eldatro.appender.util;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.LemaAppender;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LoggingEventFactory {

	private static final Category LOG = Logger.getInstance(LemaAppender.class);
	private static final String NAME = LemaAppender.class.getName();

	public static LoggingEvent create(Level level, String message) {
		// Passes null as the throwable, so the event carries no exception.
		return new LoggingEvent(NAME, LOG, level, message, null);
	}

	public static ExtendedLoggingEvent createExtendedLoggingEvent(Level level,
			String message, Throwable t) {
		return new ExtendedLoggingEvent(NAME, LOG, level,
				message, t);
	}

}
