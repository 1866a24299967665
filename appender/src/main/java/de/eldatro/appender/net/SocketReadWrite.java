/*
 * Object channel whose write reports success and whose read returns an object.
 */
package de.eldatro.appender.net;

import java.io.Serializable;

public interface SocketReadWrite {
	boolean write(final Serializable out);

	Object read();
}
