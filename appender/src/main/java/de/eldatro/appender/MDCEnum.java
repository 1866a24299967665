/*
 * Constants naming log4j MDC entries; put stores text under the constant's name.
 */
package de.eldatro.appender;

import org.apache.log4j.MDC;

public enum MDCEnum {
	modul,
	subkomp,
	user,
	session,
	type,
	serverId,
	clientId,
	;

	public void put(final String text) {
		MDC.put(name(), text);
	}
}
