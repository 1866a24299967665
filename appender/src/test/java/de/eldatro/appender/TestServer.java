package de.eldatro.appender;

import de.eldatro.appender.net.Beacon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.spi.LoggingEvent;

/**
 * A logging server for tests on a loopback port: it collects what the appender sends and answers
 * each beacon. stop and start keep the port.
 */
public class TestServer {

	public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	public final AtomicInteger connections = new AtomicInteger();

	public final AtomicInteger disconnections = new AtomicInteger();

	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	private ServerSocket server;

	private int port;

	public int start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		port = server.getLocalPort();
		final ServerSocket listening = server;
		new Thread(() -> {
			try {
				while (true) {
					final Socket client = listening.accept();
					clients.add(client);
					connections.incrementAndGet();
					new Thread(() -> serve(client)).start();
				}
			} catch (final IOException closed) {
			}
		}).start();
		return port;
	}

	private void serve(final Socket client) {
		try {
			final ObjectInputStream in = new ObjectInputStream(client.getInputStream());
			ObjectOutputStream out = null;
			while (true) {
				final Object read = in.readObject();
				received.add(read);
				if (read instanceof Beacon) {
					if (out == null) {
						out = new ObjectOutputStream(client.getOutputStream());
					}
					out.writeObject(Beacon.BEACON);
					out.flush();
				}
			}
		} catch (final Exception gone) {
			disconnections.incrementAndGet();
		}
	}

	public void stop() throws IOException, InterruptedException {
		server.close();
		for (final Socket client : clients) {
			// A reset, so the appender's next write fails instead of vanishing.
			client.setSoLinger(true, 0);
			client.close();
		}
		clients.clear();
		// The socket is really closed only once its reading thread has left the read.
		for (int i = 0; i < 100 && disconnections.get() < connections.get(); i++) {
			Thread.sleep(10);
		}
	}

	/** The next logging event, skipping beacons; fails after 5 s. */
	public LoggingEvent nextEvent() throws InterruptedException {
		for (Object next = poll(5000); next != null; next = poll(5000)) {
			if (next instanceof LoggingEvent) {
				return (LoggingEvent) next;
			}
		}
		throw new AssertionError("no event arrived");
	}

	public Object poll(final long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}
}
