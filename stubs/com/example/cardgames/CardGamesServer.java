// Stand-in for the card games server (cardgames.example), run on this machine for runs and tests.
package com.example.cardgames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the card games server (cardgames.example), on this machine only, for runs and
 * tests; the app is pointed at it with the setting -Dcardgames.server=http://127.0.0.1:PORT.
 * It answers the two requests the start screen makes:
 * - POST /reviewRequestStatus: a device's answer to the review request (JSON with device_id and
 *   status), kept per device; 400 when either is missing.
 * - GET /messages?game=&device_id=&ts=: {"askForReview": ..., "news": [...], "actions": [...]}; the
 *   review is asked of a device from its third visit on until it has answered, and only the news
 *   published after the item id ts are sent. News and actions are published with publishNews and
 *   publishAction.
 * Run alone (README, "Start"): java -cp target/classes:CLASSPATH com.example.cardgames.CardGamesServer [PORT]
 */
public class CardGamesServer {

	static final int ASK_FOR_REVIEW_FROM_VISIT = 3;

	private final HttpServer server;
	public final Map<String, Integer> visits = new HashMap<>();
	public final Map<String, Integer> reviewStatuses = new HashMap<>();
	private final List<JSONObject> news = new ArrayList<>();
	private final List<String> actions = new ArrayList<>();

	public CardGamesServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/reviewRequestStatus", this::reviewRequestStatus);
		server.createContext("/messages", this::messages);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A news item: its id is the next number, its body HTML, each button text then action. */
	public synchronized void publishNews(String html, String... buttons) {
		JSONArray b = new JSONArray();
		for (int i = 0; i + 1 < buttons.length; i += 2) {
			b.put(new JSONObject(Map.of("text", buttons[i], "action", buttons[i + 1])));
		}
		news.add(new JSONObject(Map.of("id", String.valueOf(news.size() + 1), "t", "1", "m", html, "b", b)));
	}

	public synchronized void publishAction(String action) {
		actions.add(action);
	}

	private synchronized void reviewRequestStatus(HttpExchange ex) throws IOException {
		try {
			JSONObject status = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reviewStatuses.put(status.getString("device_id"), status.getInt("status"));
			answer(ex, 200, "{}");
		} catch (org.json.JSONException e) {
			answer(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
		}
	}

	private synchronized void messages(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String device = q.getOrDefault("device_id", "");
		int visit = visits.merge(device, 1, Integer::sum);
		int seen = q.getOrDefault("ts", "").matches("\\d+") ? Integer.parseInt(q.get("ts")) : 0;
		JSONObject answer = new JSONObject(Map.of(
			"askForReview", !reviewStatuses.containsKey(device) && visit >= ASK_FOR_REVIEW_FROM_VISIT,
			"news", new JSONArray(news.subList(Math.min(seen, news.size()), news.size())),
			"actions", new JSONArray(actions)));
		answer(ex, 200, answer.toString());
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		CardGamesServer s = new CardGamesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("card games server at " + s.url());
	}
}
