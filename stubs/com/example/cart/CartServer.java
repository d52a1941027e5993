// Stand-in for the web cart (www.mobihand.com/mobileCart) that OrderScreen shows, run on this machine for runs and tests.
package com.example.cart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web cart that OrderScreen shows (www.mobihand.com/mobileCart), on this machine
 * only, for runs and tests; the app is pointed at it with the setting -Dcart.server=http://127.0.0.1:PORT.
 * - GET /mobileCart/mc1.asp?posid=&pid=: the cart page of product pid, with a form that orders it;
 * - POST /mobileCart/mc2.asp (form field pid): places the order and redirects to the completion
 *   page mc3.asp?oid=ORDER; 400 without a product;
 * - GET /mobileCart/mc3.asp?oid=: the completion page of that order; 404 for an unknown order.
 * Orders are numbered from 1 and kept in orders (order id to product id).
 * Run alone: java -cp target/classes com.example.cart.CartServer [PORT]
 */
public class CartServer {

	private final HttpServer server;
	public final Map<Long, Integer> orders = new HashMap<>();

	public CartServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mobileCart/mc1.asp", ex -> page(ex, 200, "<form method=\"post\" action=\"mc2.asp\">"
				+ "<input type=\"hidden\" name=\"pid\" value=\"" + param(ex.getRequestURI().getRawQuery(), "pid")
				+ "\"><input type=\"submit\" value=\"Order\"></form>"));
		server.createContext("/mobileCart/mc2.asp", this::order);
		server.createContext("/mobileCart/mc3.asp", this::completed);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void order(HttpExchange ex) throws IOException {
		String pid = param(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "pid");
		if (!"POST".equals(ex.getRequestMethod()) || !pid.matches("\\d+")) {
			page(ex, 400, "No product to order.");
			return;
		}
		long oid = orders.size() + 1;
		orders.put(oid, Integer.parseInt(pid));
		ex.getResponseHeaders().set("Location", url() + "/mobileCart/mc3.asp?oid=" + oid);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private synchronized void completed(HttpExchange ex) throws IOException {
		String oid = param(ex.getRequestURI().getRawQuery(), "oid");
		Integer pid = oid.matches("\\d+") ? orders.get(Long.parseLong(oid)) : null;
		if (pid == null) page(ex, 404, "No such order.");
		else page(ex, 200, "Order " + oid + " of product " + pid + " is complete.");
	}

	/** The value of name in a query or form body, or "". */
	private static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name)) return kv.length > 1 ? kv[1] : "";
		}
		return "";
	}

	private static void page(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		CartServer s = new CartServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("web cart at " + s.url());
	}
}
