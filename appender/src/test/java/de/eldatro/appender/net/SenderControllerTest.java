/*
 * Tests SenderController with socket factories given as lambdas. One factory always returns null,
 * which lets the test measure the reconnect backoff. The other opens a SocketFassade to a
 * TestServer and records every answer read back.
 */
package de.eldatro.appender.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eldatro.appender.TestServer;
import de.eldatro.appender.failure.ConnectionLostStrategyEnum;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SenderControllerTest {

	@Test
	public void connectAttemptsBackOffWhileNoServerListens() throws Exception {
		final List<Long> attempts = new CopyOnWriteArrayList<Long>();
		final SenderController controller = SenderController.createInstance("backoff",
				ConnectionLostStrategyEnum.OnlyDrop, () -> {
					attempts.add(System.nanoTime());
					return null;
				}, 50, false, false, 0, null);
		// Attempts fall near 0, 100, 300 and 700 ms, so at least three fit in one second.
		Thread.sleep(1000);
		controller.close();
		// 50 ms doubled for each failed attempt: 100, 200, 400 ms apart.
		assertTrue(attempts.size() >= 3);
		for (int i = 1; i < attempts.size(); i++) {
			final long gap = TimeUnit.NANOSECONDS.toMillis(attempts.get(i) - attempts.get(i - 1));
			// For i = 1, 2, 3 the expected gap is 100, 200 and 400 ms, and anything from that
			// value up to 1.5 times it passes, for example 100 to 149 ms.
			final long expected = 50L << i;
			assertTrue("gap " + i + ": " + gap, gap >= expected && gap < expected * 3 / 2);
		}
	}

	@Test
	public void beaconIsWrittenAndItsAnswerRead() throws Exception {
		final TestServer server = new TestServer();
		final int port = server.start();
		final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		final SenderController controller = SenderController.createInstance("beacon",
				ConnectionLostStrategyEnum.OnlyDrop, () -> {
					try {
						// The anonymous subclass keeps each reply in answers while still returning
						// it to the caller.
						return new SocketFassade("localhost", port) {
							@Override
							public Object read() throws IOException, ClassNotFoundException {
								final Object answer = super.read();
								answers.add(answer);
								return answer;
							}
						};
					} catch (final IOException e) {
						return null;
					}
				}, 100, false, false, 0, null);
		// A latch created with count zero is already released.
		final BeaconThread beacon = new BeaconThread("beacon", new CountDownLatch(0), controller, 50, 10);
		beacon.start();
		try {
			assertTrue(server.poll(2000) instanceof Beacon);
			assertTrue(answers.poll(2, TimeUnit.SECONDS) instanceof Beacon);
		} finally {
			beacon.cancel();
			controller.close();
			server.stop();
		}
	}
}
