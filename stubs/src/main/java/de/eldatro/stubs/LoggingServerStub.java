/*
 * Stand-in for the logging server that the appender sends to; that server is not part of this
 * code. It prints what it reads and answers beacons, nothing more.
 */
package de.eldatro.stubs;

import de.eldatro.appender.ExtendedLoggingEvent;
import de.eldatro.appender.net.Beacon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Takes the port as its argument, accepts any number of connections and reads objects from each
 * until the client goes away: it prints one line per logging event and answers each beacon.
 */
public class LoggingServerStub {

	public static void main(final String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("Listening on port " + server.getLocalPort());
			while (true) {
				final Socket client = server.accept();
				new Thread(() -> serve(client), "client-" + client.getPort()).start();
			}
		}
	}

	private static void serve(final Socket client) {
		System.out.println("Connected: " + client.getRemoteSocketAddress());
		try (Socket socket = client) {
			final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			ObjectOutputStream out = null;
			while (true) {
				final Object read = in.readObject();
				if (read instanceof LoggingEvent) {
					print((LoggingEvent) read);
				} else if (read instanceof Beacon) {
					if (out == null) {
						out = new ObjectOutputStream(socket.getOutputStream());
					}
					out.writeObject(Beacon.BEACON);
					out.flush();
					System.out.println("Beacon answered: " + socket.getRemoteSocketAddress());
				}
			}
		} catch (final IOException | ClassNotFoundException e) {
			System.out.println("Disconnected: " + client.getRemoteSocketAddress() + " (" + e + ")");
		}
	}

	private static synchronized void print(final LoggingEvent event) {
		final StringBuilder line = new StringBuilder()
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(event.getTimeStamp())))
				.append(' ').append(event.getLevel())
				.append(' ').append(event.getLoggerName())
				.append(" [").append(event.getThreadName()).append("] ")
				.append(event.getRenderedMessage());
		if (event instanceof ExtendedLoggingEvent) {
			final ExtendedLoggingEvent extended = (ExtendedLoggingEvent) event;
			line.append(" {Modul=").append(extended.getModul())
					.append(", Subkomponente=").append(extended.getSubkomponente())
					.append(", User=").append(extended.getUser())
					.append(", SessionId=").append(extended.getSessionId())
					.append(", Klassifizierung=").append(extended.getKlassifizierung()).append('}');
		}
		final String[] trace = event.getThrowableStrRep();
		if (trace != null && trace.length > 0) {
			line.append(System.lineSeparator()).append("    ").append(trace[0]);
		}
		System.out.println(line);
	}
}
