package vroot;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in simulation server from stubs/ as users do, on free local ports, and asks it
 * what it holds.
 */
public final class StandInServer implements AutoCloseable {
	public final int port;
	public final int tcpPort;
	private final Process process;

	public StandInServer(String secret) throws Exception {
		port = freePort();
		tcpPort = freePort();
		process = new ProcessBuilder("python3", "stubs/sim_server.py", "--port", "" + port,
				"--tcp-port", "" + tcpPort, "--secret", secret).inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in server did not start");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	/** Sends one command to simulation session n and returns the reply's first line. */
	public String ask(int session, String command) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + "/auxin/sims/" + session).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream()) {
			out.write(command.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")[0];
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
