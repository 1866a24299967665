/*
 * Contract for objects whose socket facade can be read and replaced.
 */
package de.eldatro.appender.net;

public interface Connectable {
	public SocketFassade getSocketFassade();
	public void setSocket(SocketFassade socketfassade);
}
