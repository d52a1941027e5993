package com.quameto.android.solitaires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Action links (remote messages and news carry them): what each kind of link opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void actionLinksOpenSettingsPagesAndActivitiesWithTypedExtras() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// preferences/<header>/<key> opens the settings with header and scrollTo extras.
		Utils.urlActionExecute(activity, "actions://preferences/gameplay/klondikescoringOn");
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivityV2.class.getName(), settings.getComponent().getClassName());
		assertEquals("gameplay", settings.getStringExtra("header"));
		assertEquals("klondikescoringOn", settings.getStringExtra("scrollTo"));

		// Query values arrive typed: "7" as an int, "TRUE" as a boolean, and the url is
		// percent-decoded.
		Utils.urlActionExecute(activity, "actions://activity/Browser/?url=https%3A%2F%2Fhelp.example%2F&title=7&full=TRUE");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://help.example/", browser.getStringExtra("url"));
		assertEquals(7, browser.getIntExtra("title", 0));
		assertTrue(browser.getBooleanExtra("full", false));

		// An unknown activity name starts nothing and adds a non-fatal report naming it.
		Utils.urlActionExecute(activity, "actions://activity/NoSuchScreen");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// the latest report (the list keeps the last 32 of the whole run)
		List<String> reports = NonFatalError.getReports();
		// Only the last report is checked because the list is shared by the whole run.
		assertTrue(reports.get(reports.size() - 1).contains("NoSuchScreen"));
	}

	@Test
	public void anEmptyByteArrayGzipsAndComesBack() throws Exception {
		assertArrayEquals(new byte[0], Utils.decodeBase64ThenUngzip(Utils.gzipThenEncodeBase64(new byte[0])));
	}
}
