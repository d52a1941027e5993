/*
 * Checks the about screen: it loads the bundled startup page into its WebView, a "/rules" link
 * starts the Help screen and a "/play" link finishes the about screen.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

	@Test
	public void itsLinksOpenTheRulesAndGoBackToPlay() {
		AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
		WebView web = about.findViewById(R.id.view);
		assertEquals("file:///android_asset/startup.htm", shadowOf(web).getLastLoadedUrl());

		// A true answer means the client took the link itself, so the WebView does not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/rules"));
		assertEquals(Help.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x/play"));
		assertTrue(about.isFinishing());
	}
}
