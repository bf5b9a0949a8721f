/*
 * Stand-in for the GT proxy with its OpenAM sign-in and the terminal-management host behind it
 * (servers, which can't be had). It listens on this machine where the app's GT_proxy_url points.
 * Sign-in gives a token only for a non-empty username and password; forward and gtread need a
 * valid token. Each deviceID has at most one line: LINE_UP opens it, LINE_DOWN closes it, and a
 * PASSTHROUGH packet goes to the host (AcquirerHost), whose answer the next gtread returns. A
 * gtread waits a while for that answer and answers empty when none comes or the line is down.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class GtProxyStandIn {

	/** How long a gtread waits for the host's answer, in ms. */
	public static final long READ_WAIT = 3000;
	private static final byte ACK = 0x02, NACK = 0x12, LINE_UP = 0x01, LINE_DOWN = 0x10, PASSTHROUGH = 0x05;
	private static final byte[] NONE = new byte[0];

	private final HttpServer server;
	private final AcquirerHost host = new AcquirerHost();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** deviceID to the host's answers not yet read; a line is up while its deviceID is here. */
	private final Map<String, LinkedBlockingQueue<byte[]>> lines = new ConcurrentHashMap<String, LinkedBlockingQueue<byte[]>>();
	private final Consumer<String> log;

	public GtProxyStandIn(int port, Consumer<String> log) throws IOException {
		this.log = log;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/openam/json/authenticate", this::authenticate);
		server.createContext("/openam/identity/logout", this::logout);
		server.createContext("/wallete/forward", this::forward);
		server.createContext("/wallete/gtread", this::gtread);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gt-proxy");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void authenticate(HttpExchange ex) throws IOException {
		String user = ex.getRequestHeaders().getFirst("X-OpenAM-Username");
		String password = ex.getRequestHeaders().getFirst("X-OpenAM-Password");
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			log.accept("sign-in refused");
			reply(ex, 401, "{\"code\":401,\"reason\":\"Unauthorized\"}");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		log.accept("sign-in of " + user);
		reply(ex, 200, "{\"tokenId\":\"" + token + "\",\"successUrl\":\"/openam/console\"}");
	}

	private void logout(HttpExchange ex) throws IOException {
		String token = token(ex);
		reply(ex, token != null && tokens.remove(token) ? 200 : 401, "{}");
	}

	private String token(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String prefix = "iPlanetDirectoryPro=";
		return cookie != null && cookie.startsWith(prefix) ? cookie.substring(prefix.length()) : null;
	}

	private Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private void forward(HttpExchange ex) throws IOException {
		if (!tokens.contains(String.valueOf(token(ex)))) {
			reply(ex, 401, "");
			return;
		}
		Map<String, String> form = form(ex);
		String device = form.getOrDefault("deviceID", "");
		byte[] packet = AcquirerHost.unhex(form.getOrDefault("packet", ""));
		byte op = packet.length > 0 ? packet[0] : 0;
		LinkedBlockingQueue<byte[]> line = lines.get(device);
		byte answer = ACK;
		if (op == LINE_UP) {
			lines.put(device, new LinkedBlockingQueue<byte[]>());
			log.accept("line up for " + device);
		} else if (op == LINE_DOWN && line != null) {
			lines.remove(device);
			line.add(NONE);
			log.accept("line down for " + device);
		} else if (op == PASSTHROUGH && line != null) {
			byte[] request = new byte[packet.length - 1];
			System.arraycopy(packet, 1, request, 0, request.length);
			line.add(host.answer(request));
		} else {
			answer = NACK;
		}
		reply(ex, 200, String.format("%02X", answer));
	}

	private void gtread(HttpExchange ex) throws IOException {
		if (!tokens.contains(String.valueOf(token(ex)))) {
			reply(ex, 401, "");
			return;
		}
		LinkedBlockingQueue<byte[]> line = lines.get(form(ex).getOrDefault("deviceID", ""));
		byte[] data = null;
		try {
			data = line == null ? NONE : line.poll(READ_WAIT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		reply(ex, 200, data == null ? "" : AcquirerHost.hex(data));
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
