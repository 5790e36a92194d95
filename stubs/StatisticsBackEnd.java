/*
 * Stand-in for the statistics back end, for trying the library on this machine; not the real
 * service. A small HTTP server on 127.0.0.1 (port 26780, or the one given as the first argument)
 * that answers POST /sdk/sdk_jk.php. It prints each batch that it receives, then acknowledges it
 * with the counts it finds there: BASIC messages, NEWUSER messages, event records and ERROR
 * messages, e.g. "ok lanunchlog:1 newuserlog:0 eventlog:3 errorlog:0". It counts the markers in
 * the text and does not parse JSON.
 *
 * Run: java stubs/StatisticsBackEnd.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatisticsBackEnd {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 26780;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdk/sdk_jk.php", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("batch: " + batch);
			String reply = "ok lanunchlog:" + count(batch, "\"MsgType\":\"BASIC\"")
					+ " newuserlog:" + count(batch, "\"MsgType\":\"NEWUSER\"")
					+ " eventlog:" + count(batch, "{\"EventName\":")
					+ " errorlog:" + count(batch, "\"MsgType\":\"ERROR\"");
			System.out.println("reply: " + reply);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("statistics back end stand-in on http://127.0.0.1:" + port + "/sdk/sdk_jk.php");
	}

	private static int count(String text, String marker) {
		int n = 0;
		for (int at = text.indexOf(marker); at >= 0; at = text.indexOf(marker, at + marker.length())) {
			n++;
		}
		return n;
	}
}
