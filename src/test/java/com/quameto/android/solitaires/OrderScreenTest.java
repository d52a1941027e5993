/*
 * Tests the purchase screen against a CartServer on a free local port, whose address reaches the
 * app through the cart.server property set before each test and cleared after it. Robolectric's
 * WebView neither loads pages nor follows redirects, so the test fetches pages itself with
 * HttpURLConnection. It then hands the redirect target to the screen's WebViewClient, which
 * decides whether the screen finishes and with what result.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.cart.CartServer;
import com.quameto.android.solitaire.klondike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The web cart, with the cart on this machine; the test plays the browser, which Robolectric's WebView is not. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

	private CartServer cart;

	@Before
	public void cartOnThisMachine() throws Exception {
		// Port 0 lets the server take any free port; url() reports the address it actually got.
		cart = new CartServer(0);
		System.setProperty("cart.server", cart.url());
	}

	@After
	public void stopCart() {
		System.clearProperty("cart.server");
		cart.stop();
	}

	private OrderScreen open() {
		// Product id 7 shows up as pid=7 in the first page's URL.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderScreen.class).putExtra("product_id", 7);
		return Robolectric.buildActivity(OrderScreen.class, intent).setup().get();
	}

	private static HttpURLConnection request(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay readable.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	@Test
	public void theOrderIdTheCartRedirectsToIsTheResult() throws Exception {
		OrderScreen order = open();
		WebView web = order.findViewById(R.id.view);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(cart.url() + "/mobileCart/mc1.asp?posid=81&pid=7", page);
		// The first page the cart serves carries the product id as a form value.
		assertTrue(new String(request(page).getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("value=\"7\""));

		// the user orders: the form is posted and the cart redirects to its completion page
		HttpURLConnection post = request(cart.url() + "/mobileCart/mc2.asp");
		// Writing a body makes the request a POST of the order form.
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write("pid=7".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, post.getResponseCode());
		String completed = post.getHeaderField("Location");
		// True means the client handled the completion URL itself rather than letting the WebView
		// load it; the oid in that URL becomes the result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, completed));

		assertTrue(order.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(order).getResultCode());
		long oid = shadowOf(order).getResultIntent().getLongExtra("oid", 0);
		// The oid returned is a key of the cart's recorded orders mapping to product 7, so the
		// result names the order the cart actually made.
		assertEquals(Integer.valueOf(7), cart.orders.get(oid));
	}

	@Test
	public void aCompletionWithoutAnOrderIdShowsThePageAndOtherPagesStayCancelled() {
		OrderScreen order = open();
		WebView web = order.findViewById(R.id.view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Any page other than the completion page is left to the WebView, and the result stays
		// cancelled.
		assertFalse(client.shouldOverrideUrlLoading(web, cart.url() + "/mobileCart/mc1.asp?posid=81&pid=8"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(order).getResultCode());

		// A completion page whose oid is not a number is shown rather than intercepted: the screen
		// stays open, though its result becomes RESULT_OK.
		assertFalse(client.shouldOverrideUrlLoading(web, cart.url() + "/mobileCart/mc3.asp?oid=none"));
		assertFalse(order.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
	}
}
