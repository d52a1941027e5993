package com.quameto.android.solitaires;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.cardsets.CardsetsServer;
import com.quameto.android.solitaire.klondike.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The pickers of Settings > Appearance and the table they change. Downloads come from the card
 * sets server stand-in over HTTPS, whose certificate this run (not the app) trusts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PickerTestSupport extends TableTestSupport {

	/** Picasso's context comes from its provider, which the system creates at the app's start. */
	@Before
	public void createPicassoProvider() {
		Robolectric.setupContentProvider(PicassoProvider.class, "com.quameto.android.solitaire.klondike.com.squareup.picasso");
	}

	protected CardsetsServer server;
	protected File served;
	private SSLContext defaultContext;
	private SSLSocketFactory defaultFactory;

	/** Starts the server on files made in a folder of their own; the app and this run reach it. */
	protected void startServer() throws Exception {
		served = Files.createTempDirectory("cardsets").toFile();
		server = new CardsetsServer(0, served, new File(served.getParentFile(), served.getName() + ".p12"));
		System.setProperty("cardsets.server", server.url());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(server.keyStore())) {
			ks.load(in, CardsetsServer.KEYSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		defaultContext = SSLContext.getDefault();
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext.setDefault(trusting);
		System.setProperty("javax.net.ssl.trustStore", server.keyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CardsetsServer.KEYSTORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
	}

	@After
	public void stopServer() {
		if (server == null) return;
		server.stop();
		System.clearProperty("cardsets.server");
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		SSLContext.setDefault(defaultContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
	}

	/** Puts a picture of one colour on the server. */
	protected void serve(String path, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
		File file = new File(served, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			solid(w, h, color).compress(format, 100, out);
		}
	}

	protected static Bitmap solid(int w, int h, int color) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return bm;
	}

	protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(10);
		}
	}

	/**
	 * Taps the tile of a picker grid, scrolled into view first as a user does; a preview that
	 * finishes loading rebinds the grid, so the tile is waited for.
	 */
	protected static void tapTile(android.app.Activity picker, int position) throws InterruptedException {
		RecyclerView grid = picker.findViewById(R.id.recycler_view);
		grid.scrollToPosition(position);
		waitUntil("tile " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle(20);
	}

	/** The colour the table's background shows (its picture's centre, or its solid colour). */
	protected int tableColor() {
		Drawable background = game.rootLayout.getBackground();
		if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
		Bitmap bm = ((BitmapDrawable) background).getBitmap();
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	/** The colour the table draws a card's face in (the middle of the face). */
	protected int faceColor() {
		SolitaireCardRef card = game.allCards[0];
		card.setFacedUp(true, false);
		View view = card._imageView;
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bm));
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	protected static boolean near(int expected, int actual) {
		return Math.abs(android.graphics.Color.red(expected) - android.graphics.Color.red(actual)) < 12
				&& Math.abs(android.graphics.Color.green(expected) - android.graphics.Color.green(actual)) < 12
				&& Math.abs(android.graphics.Color.blue(expected) - android.graphics.Color.blue(actual)) < 12;
	}
}
