// Stand-in for the game's server (http://server.example/...), not the real one: it answers only
// what the game calls. Run it from the project's root with `java stubs/GameServer.java PORT` and
// start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so that the game's own URLs
// reach it through the proxy setting.
//   GET /image?...                       the ad: the blank placeholder stubs/ad.png
//   GET /hs?game=..&user_id=..&score=..  records the score of that game and user, and prints it
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	/** The last score received, keyed by "game/user_id". */
	public static final Map<String, Integer> scores = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Game server stand-in on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/image", exchange -> send(exchange, Files.readAllBytes(Paths.get("stubs", "ad.png"))));
		server.createContext("/hs", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
			int score = Integer.parseInt(query.get("score"));
			scores.put(query.get("game") + "/" + query.get("user_id"), score);
			System.out.println("Score received: game=" + query.get("game") + " user_id=" + query.get("user_id") + " score=" + score);
			send(exchange, new byte[0]);
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
