// Stand-in for the licence gateway behind connect's BaseUrl, which can't be had here: not the real
// server, and it always refuses. It answers GET /u2.aspx with a refusal that names the ID and DEVICE
// it was asked about. Not compiled into the suite; start it with
//   java stubs/gateway/GatewayStub.java PORT
// and give the emulator's JVM -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the request for
// gateway.example reaches it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GatewayStub {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/u2.aspx", GatewayStub::refuse);
		server.start();
		System.out.println("gateway stand-in listening on port " + server.getAddress().getPort());
	}

	static void refuse(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		byte[] body = ("RED: ID " + query.get("ID") + ", DEVICE " + query.get("DEVICE") + " ONAYLANMADI").getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
