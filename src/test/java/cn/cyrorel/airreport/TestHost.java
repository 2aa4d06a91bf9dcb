/*
 * Gives the tests a local HTTP backend and a bounded wait: a Python stub process started once per
 * JVM, a server that answers any request with fixed text, and a loop that idles the main looper
 * until a condition holds.
 */
package cn.cyrorel.airreport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The host's part for the tests and the launcher: the stub server from stubs/ and a bounded wait
 * on the main looper, where the HTTP answers arrive.
 */
final class TestHost {
	private static Process server;

	private TestHost() {
	}

	/** Starts stubs/airserver.py once on a free loopback port and points the app at it. */
	static synchronized void useStubServer() throws IOException {
		// The port lives in a JVM-wide system property, so later calls reuse the running script
		// and only reset BASE_URL, undoing tests that pointed it elsewhere.
		String port = System.getProperty("airreport.stub.port");
		if (port == null) {
			server = new ProcessBuilder("python3", "stubs/airserver.py", "0")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Blocks until the script writes its first output line, which is taken as the port.
			port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			System.setProperty("airreport.stub.port", port);
		}
		AirdataHttpClient.BASE_URL = "http://127.0.0.1:" + port + "/";
	}

	/** A server on a free loopback port that answers every request with body; returns its base URL. */
	static String serveText(final String body) throws IOException {
		HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		text.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		text.start();
		return "http://127.0.0.1:" + text.getAddress().getPort() + "/";
	}

	/** Idles the main looper until done is true, for 10 s at most. */
	static boolean idleUntil(Callable<Boolean> done) throws Exception {
		// 200 rounds with a 50 ms sleep give the 10 s bound; the looper is idled before each check
		// so replies posted meanwhile run first. A timeout returns false rather than throwing, so
		// callers wrap it in assertTrue.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
