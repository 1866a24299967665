/*
 * Keys for an ExtendedLoggingEvent's extra attributes; they are serialized by constant name.
 */
package de.eldatro.appender;

public enum ExtendedLoggingEventEnum {
	msgOffset,
	modul,
	subkomp,
	user,
	session,
	type,
	serverId,
	clientId,
	;
}
