/*
 * Runs DownloadNews against a NewsServer on this machine, whose url reaches the app through the
 * "news.server" property. It then reads what landed in preferences and what NewsScreen shows from
 * them. Each item is stored under "news_in_prefs" plus its id. The last id goes to
 * klondikeLastNewsTimeStamp and a positive fetch time to klondikelastNewsTime. NewsScreen builds
 * its AlertDialog from what is stored.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.news.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The news download, with the news server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNewsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private NewsServer server;

	@Before
	public void serverOnThisMachine() throws Exception {
		server = new NewsServer(0);
		System.setProperty("news.server", server.url());
	}

	@After
	public void stopServer() {
		// Clearing the property before stopping the server keeps a later test from being sent to a
		// stopped server.
		System.clearProperty("news.server");
		server.stop();
	}

	private void download() throws Exception {
		// Blocks for up to 10 seconds until the download has finished, so the asserts that follow
		// see its result. A download that hangs fails the test with a TimeoutException instead.
		new DownloadNews(app).execute().get(10, TimeUnit.SECONDS);
	}

	@Test
	public void theNewsScreenShowsTheNewsDownloaded() throws Exception {
		String id = server.publish("A new card set is out.", "Close", "action::Close");
		download();
		assertTrue(CardGameApplication.getAppPrefs().contains("news_in_prefs" + id));
		assertEquals(id, CardGameApplication.getAppPrefs().getString("klondikeLastNewsTimeStamp", ""));
		assertTrue(CardGameApplication.getAppPrefs().getLong("klondikelastNewsTime", 0) > 0);

		Robolectric.buildActivity(NewsScreen.class).setup();
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new card set is out.", ((TextView) news.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void newsWithFourButtonsShowsTheFirstThree() throws Exception {
		// Four buttons are published as label and target pairs. The dialog shows only three, and
		// the second pair, "Help", lands on the neutral button.
		server.publish("Four buttons.", "Shop", "https://shop.example/", "Help", "https://help.example/",
				"Close", "action::Close", "More", "https://more.example/");
		download();
		Robolectric.buildActivity(NewsScreen.class).setup();
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Four buttons.", ((TextView) news.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Help", news.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void newsOfAnotherTypeIsRemovedAndTheScreenCloses() {
		// This item is written straight into preferences with "t" set to "2". For this kind of
		// item NewsScreen deletes the stored entry and finishes without showing it.
		CardGameApplication.getAppPrefsEditor().putString("news_in_prefs1",
				"{\"id\":\"1\",\"t\":\"2\",\"m\":\"Not shown.\",\"b\":[]}").commit();
		NewsScreen screen = Robolectric.buildActivity(NewsScreen.class).setup().get();
		assertFalse(CardGameApplication.getAppPrefs().contains("news_in_prefs1"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aReplyWithoutNewsStoresNothingAndOnlyNewerNewsCome() throws Exception {
		// Nothing is published, so the reply carries no news and not even a fetch time is stored.
		download();
		assertFalse(CardGameApplication.getAppPrefs().contains("klondikelastNewsTime"));

		// a news item shown and removed does not come again
		String first = server.publish("First.");
		download();
		// The first item's key is removed after its download. The next download must then bring
		// only the second item and must not restore the first one.
		CardGameApplication.getAppPrefsEditor().remove("news_in_prefs" + first).commit();
		String second = server.publish("Second.");
		download();
		assertFalse(CardGameApplication.getAppPrefs().contains("news_in_prefs" + first));
		assertTrue(CardGameApplication.getAppPrefs().getString("news_in_prefs" + second, "").contains("Second."));
		assertEquals(second, CardGameApplication.getAppPrefs().getString("klondikeLastNewsTimeStamp", ""));
	}
}
