/*
 * Tests the activities' curl method, which takes curl-style argument arrays and returns the
 * response text, or null on failure, against a JDK HttpServer on an ephemeral loopback port. The
 * @Before method builds the server with its three contexts, plus a launcher, before each test, and
 * the @After method stops the server, so every test gets a fresh port and URL. The assertions
 * cover the -w status format, -X, -H and --data-binary, -f on a 404, -o writing to a file, and the
 * timeouts.
 */
package io.github.lordano.spelunkomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** curl for the native side, against a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class CurlTest {
	private HttpServer server;
	private String url;
	private LauncherActivity launcher;

	@Before public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// "/" echoes the method, the X-Test header and the body; "/missing" is a 404 with a body.
		server.createContext("/", exchange -> reply(exchange, 200, exchange.getRequestMethod() + ":"
			+ exchange.getRequestHeaders().getFirst("X-Test") + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// HttpServer routes a request to the longest matching context path, so "/missing" and
		// "/slow" win over "/".
		server.createContext("/missing", exchange -> reply(exchange, 404, "missing"));
		server.createContext("/slow", exchange -> {
			// The interrupt is swallowed so a reply is still sent; 3000 ms is far beyond the 0.5 s
			// limits used on "/slow".
			try { Thread.sleep(3000);} catch (InterruptedException error) { }
			reply(exchange, 200, "late");});
		// A cached pool runs handlers on their own threads, so a sleeping "/slow" exchange does
		// not hold up the dispatcher.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();}

	@After public void stop() {
		server.stop(0);}

	/**
	 * Sends the UTF-8 byte count, not the character count, as a fixed Content-Length, then closes
	 * the exchange to finish the response.
	 */
	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();}

	@Test public void curlGetsABodyWithTheStatusOnEitherActivity() {
		// "\\n" passes a literal backslash-n to curl, which the expected output shows as a real
		// newline after the -w status: "GET:null:" plus "200\n". No X-Test header is sent, so
		// getFirst gives null, concatenated as "null".
		final String[] argv = { "-s", url + "/", "-w", "%{http_code}\\n" };
		assertEquals("GET:null:200\n", launcher.curl(argv));
		final GameActivity game = Robolectric.buildActivity(GameActivity.Slot0.class).setup().get();
		assertEquals("GET:null:200\n", game.curl(argv));}

	@Test public void theMethodHeadersAndBodyReachTheServer() {
		// -X PUT sets the method; --data-binary alone (next line) makes it a POST.
		assertEquals("PUT:yes:a b", launcher.curl(new String[] { "-X", "PUT", "-H", "X-Test: yes", "--data-binary", "a b", url + "/" }));
		assertEquals("POST:null:data", launcher.curl(new String[] { "--data-binary", "data", url + "/" }));
		// An argument list with no URL gives null.
		assertNull(launcher.curl(new String[] { "-X", "GET" }));}

	@Test public void anErrorStatusFailsWithFAndOtherwiseGivesItsBody() throws Exception {
		// With -f the 404 gives null; without it the 404's body comes back as text.
		assertNull(launcher.curl(new String[] { "-sSf", url + "/missing" }));
		assertEquals("missing", launcher.curl(new String[] { url + "/missing" }));

		final File output = new File(launcher.getCacheDir(), "out");
		// With -o the result is an empty string and the body lands in the file.
		assertEquals("", launcher.curl(new String[] { "-o", output.getPath(), "--data-binary", "saved", url + "/" }));
		assertEquals("POST:null:saved", LauncherActivityTest.read(output));
		// The file is deleted first, so the check after the failing request shows -o writes
		// nothing on an error status.
		output.delete();
		assertNull(launcher.curl(new String[] { "-o", output.getPath(), url + "/missing" }));
		assertFalse(output.exists());}

	@Test public void aServerSlowerThanMaxTimeGivesNull() {
		assertNull(launcher.curl(new String[] { "--connect-timeout", "0.5", "--max-time", "0.5", url + "/slow" }));}}
