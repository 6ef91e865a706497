/*
 * A stand-in for the game's score server, so that the global scorecard can be tried on this
 * machine. It is not the real server: it keeps the scores in memory while it runs.
 *
 *   java stubs/ScoreServer.java [port]     (port 8765 by default, on localhost)
 *
 * GET /scores answers the best six; POST /scores?score=N, with the name as the body, keeps that
 * name and score, then answers the same. The answer is in GameCanvas.loadScores' format.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

	static final String DELIMITERS = "@/*~^()!#%&";
	static final List<String> names = new ArrayList<>();
	static final List<Integer> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/scores", ScoreServer::handle);
		server.start();
		System.out.println("Score server on http://localhost:" + port + "/scores");
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		if (exchange.getRequestMethod().equals("POST")) {
			String query = exchange.getRequestURI().getQuery();
			String name = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				keep(name, Integer.parseInt(query.substring(query.indexOf("score=") + 6)));
			} catch (RuntimeException e) {
				status = 400;
			}
		} else if (!exchange.getRequestMethod().equals("GET")) {
			status = 405;
		}
		byte[] body = (status == 200 ? table() : "").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Best first; a new score goes above an older equal one. */
	static void keep(String name, int score) {
		int i = 0;
		while (i < scores.size() && scores.get(i) > score) {
			i++;
		}
		names.add(i, name);
		scores.add(i, score);
	}

	/** The best six, empty places as "-" with 0. */
	static String table() {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			out.append(i < names.size() ? names.get(i) : "-").append(DELIMITERS.charAt(2 * i))
					.append(i < scores.size() ? scores.get(i) : 0);
			if (i < 5) {
				out.append(DELIMITERS.charAt(2 * i + 1));
			}
		}
		return out.toString();
	}
}
