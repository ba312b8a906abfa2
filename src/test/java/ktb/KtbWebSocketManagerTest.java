/*
 * Starts GameSocketServer on a fixed port, connects KtbWebSocketManager with a JSON payload and
 * waits for isConnect to report 1, then stops the server after each test. The tests check that the
 * payload is the first frame, that received messages are joined with | until receive empties the
 * buffer, and that draining while 20000 messages arrive loses none.
 */
package ktb;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameSocketServer;

@RunWith(RobolectricTestRunner.class)
public class KtbWebSocketManagerTest {
	/**
	 * The port must match the URL passed to connect below.
	 */
	private final GameSocketServer server = new GameSocketServer(18081);
	private final KtbWebSocketManager manager = new KtbWebSocketManager();

	/**
	 * Polls every 10 ms, up to 500 times (about 5 s), then asserts once, so a timeout fails the
	 * test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Before
	public void connect() throws Exception {
		server.start();
		// Connecting before the server's started latch opens could fail the connection.
		server.started.await();
		manager.connect("ws://127.0.0.1:18081", "{\"user\":\"u1\"}");
		waitFor(() -> manager.isConnect().equals("1"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop(1000);
	}

	@Test
	public void connectPayloadGoesFirstThenSentFrames() throws Exception {
		manager.send("shot");
		waitFor(() -> server.received.size() == 2);
		// The connect payload is the first frame the server gets, then each send in order.
		assertEquals("[{\"user\":\"u1\"}, shot]", server.received.toString());
	}

	@Test
	public void messagesAreJoinedUntilReceiveEmptiesTheBuffer() throws Exception {
		// receive gives the empty string when nothing is buffered.
		assertEquals("", manager.receive());
		WebSocket conn = server.getConnections().iterator().next();
		conn.send("a");
		conn.send("b");
		conn.close();
		waitFor(() -> manager.isConnect().equals("0"));
		// Both messages arrived before the close and come back joined with |; that receive emptied
		// the buffer, so the next gives "".
		assertEquals("a|b", manager.receive());
		assertEquals("", manager.receive());
	}

	@Test
	public void noMessageIsLostWhileReceiving() throws Exception {
		WebSocket conn = server.getConnections().iterator().next();
		// 20000 one-character messages are read while they keep arriving; counting characters
		// after removing the separators shows none were lost or doubled.
		for (int i = 0; i < 20000; i++) {
			conn.send("m");
		}
		conn.close();
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + 5000;
		while (manager.isConnect().equals("1") && System.currentTimeMillis() < end) {
			all.append(manager.receive());
		}
		// One last receive after the disconnect, or after the 5 s deadline, collects whatever is
		// still buffered.
		all.append(manager.receive());
		assertEquals(20000, all.toString().replace("|", "").length());
	}
}
