// Stand-in for the news server (news-server.example) that DownloadNews asks, run on this machine for runs and tests.
package com.example.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the news server (news-server.example), on this machine only, for runs and tests;
 * the app is pointed at it with the setting -Dnews.server=http://127.0.0.1:PORT.
 * GET /news?app=&version=&did=&lang=&ts=: the news published after the time ts, oldest first, as a
 * JSON array on one line ("[]" when there are none). An item's id is its publication time in ms;
 * its body is HTML, each button a text and an action. News are published with publish.
 * Run alone: java -cp target/classes:CLASSPATH com.example.news.NewsServer [PORT]
 */
public class NewsServer {

	private final HttpServer server;
	private final List<JSONObject> news = new ArrayList<>();
	private long lastId;

	public NewsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/news", this::news);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Publishes a news item now; returns its id. */
	public synchronized String publish(String html, String... buttons) {
		JSONArray b = new JSONArray();
		for (int i = 0; i + 1 < buttons.length; i += 2) {
			b.put(new JSONObject(Map.of("text", buttons[i], "action", buttons[i + 1])));
		}
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		news.add(new JSONObject(Map.of("id", String.valueOf(lastId), "t", "1", "m", html, "b", b)));
		return String.valueOf(lastId);
	}

	private synchronized void news(HttpExchange ex) throws IOException {
		long seen = 0;
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.matches("ts=\\d+")) seen = Long.parseLong(pair.substring(3));
		}
		JSONArray answer = new JSONArray();
		for (JSONObject item : news) {
			if (Long.parseLong(item.optString("id")) > seen) answer.put(item);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		NewsServer s = new NewsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
		System.out.println("news server at " + s.url());
	}
}
