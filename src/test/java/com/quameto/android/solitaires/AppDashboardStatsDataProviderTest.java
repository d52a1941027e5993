/*
 * Queries the game's dashboard content provider and checks the one-column JSON it builds from the
 * stored statistics. The played count is stored one higher than it is reported, the rating is
 * dropped when scoreLoopEnabled is off, and a request with another last path segment gets no
 * cursor at all.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stats a dashboard app queries, from the game's own statistics. */
@RunWith(RobolectricTestRunner.class)
public class AppDashboardStatsDataProviderTest {

	private static final String PROVIDER = "content://com.quameto.android.solitaire.klondike.dashboard/";
	/**
	 * The last segment must match exactly; a different one gets null from query.
	 */
	private static final Uri STATS = Uri.parse(PROVIDER
			+ "com.quameto.android.intercom.request/{9d393025-a0c2-4be8-85fa-9690f8f503ec}");

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private String stats() {
		// try-with-resources closes the cursor; the answer's first row has one column, named like
		// the request segment, holding the JSON.
		try (Cursor c = resolver.query(STATS, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("com.quameto.android.intercom.request", c.getColumnName(0));
			return c.getString(0);
		}
	}

	@Test
	public void aQueryGetsPlayedSolvedRatingAndTrend() {
		// the game stores the games played plus one
		CardGameApplication.getAppPrefsEditor().putInt("klondikePlayed", 11).putInt("klondikeWon", 4)
				.putInt("rating", 1530).putInt("ratingDelta", -6).commit();
		// Stored 11 games played gives totalPlayed 10.
		assertEquals("{\"totalPlayed\":10,\"totalSolved\":4,\"rating\":1530,\"ratingTrend\":-6}", stats());
	}

	@Test
	public void noRatingWithScoresOffAndNoAnswerWithoutTheKey() {
		CardGameApplication.getAppPrefsEditor().putInt("klondikePlayed", 3).putInt("klondikeWon", 5)
				.putInt("rating", 1530).putInt("ratingDelta", -6).putBoolean("scoreLoopEnabled", false).commit();
		// Stored 3 would give 2 played, fewer than the 5 won, and 5 is reported; with scores off
		// the rating is Integer.MIN_VALUE and the trend 0.
		assertEquals("{\"totalPlayed\":5,\"totalSolved\":5,\"rating\":" + Integer.MIN_VALUE + ",\"ratingTrend\":0}", stats());

		assertNull(resolver.query(Uri.parse(PROVIDER + "com.quameto.android.intercom.request/{0}"), null, null, null, null));
	}
}
