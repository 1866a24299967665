package de.eldatro.appender.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * One open TCP connection to the logging server, written and read as object streams.
 */
public class SocketFassade {

	private final Socket socket;

	private final ObjectOutputStream oos;

	/** Opened at the first read, so a server that only answers beacons needs no header first. */
	private ObjectInputStream ois;

	public SocketFassade(final String host, final int port) throws IOException {
		socket = new Socket(host, port);
		oos = new ObjectOutputStream(socket.getOutputStream());
	}

	/**
	 * @return false, if the object could not be written
	 */
	public boolean write(final Serializable out) {
		try {
			oos.writeObject(out);
			oos.flush();
			// Forget the written objects, so the stream does not hold every event.
			oos.reset();
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	public Object read() throws IOException, ClassNotFoundException {
		if (ois == null) {
			ois = new ObjectInputStream(socket.getInputStream());
		}
		return ois.readObject();
	}

	public void close() {
		try {
			socket.close();
		} catch (final IOException ignore) {
		}
	}

	public boolean istClosed() {
		return socket.isClosed();
	}
}
