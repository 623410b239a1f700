/*
 * Checks how SellaBexHTTPClient copes with a server that is absent or fails. It uses the JDK's
 * built-in com.sun.net.httpserver server for this. One case times a retry after a 502 reply.
 */
package sellabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** How the HTTP client, which the program uses, meets a server that fails. */
class SellaBexHTTPClientTest {

	@Test
	void withoutAServerTheTimestepIsTheDefault() {
		// Nothing normally listens on loopback port 1, so getTimestep cannot reach a server and
		// returns the default 0.2.
		assertEquals(0.2, new SellaBexHTTPClient(0, "http://127.0.0.1:1", 0, null).getTimestep());
	}

	@Test
	void aGatewayErrorIsTriedAgainAfterASecond() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// client is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger commands = new AtomicInteger();
		server.createContext("/auxin/sims/", exchange -> {
			// The request body is read to its end before any reply is sent.
			exchange.getRequestBody().readAllBytes();
			// A POST to the collection path creates the simulation: 201 with a Location header
			// naming /auxin/sims/1, under which the client then sends its commands.
			if (exchange.getRequestURI().getPath().equals("/auxin/sims/")) {
				exchange.getResponseHeaders().add("Location", "/auxin/sims/1");
				exchange.sendResponseHeaders(201, -1);
			} else if (commands.getAndIncrement() == 0) {
				exchange.sendResponseHeaders(502, -1);
			} else {
				byte[] reply = "7\n".getBytes();
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
			exchange.close();
		});
		server.start();
		try {
			SellaBexHTTPClient client = new SellaBexHTTPClient(0, "http://127.0.0.1:" + server.getAddress().getPort(), 0, null);
			long start = System.nanoTime();
			// 7 can only come from the second attempt, and the elapsed time of at least one second
			// shows the client waited before retrying.
			assertEquals(7, client.getCurrentIteration());
			assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		} finally {
			server.stop(0);
		}
	}
}
