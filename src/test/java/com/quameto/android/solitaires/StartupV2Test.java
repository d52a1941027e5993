/*
 * Drives the start screen activity under Robolectric and checks where each entry point leads: the
 * buttons, a long press on the version, deep link intents, a game or permission that fails, and
 * the settings migrations of a first start. Before each test, two static fields are reset by
 * reflection so the screen runs as on the first start of a process. After each test, the privacy
 * consent is put back, because these statics outlive a single test. Every test goes through
 * start(), which waits for background work and the layout before anything is tapped. tap() idles
 * the main looper so posted work has run, and started activities are then taken one by one from
 * the application's shadow.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quameto.android.solitaire.klondike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

/** The start screen as a user meets it: each action from a tap, a deep link or the first start. */
@RunWith(RobolectricTestRunner.class)
public class StartupV2Test {

	/**
	 * Robolectric's application; its shadow records the activities started through it, which
	 * nextStarted() pops.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void firstStartOfProcess() throws Exception {
		// what the process keeps between starts
		Field warm = StartupV2.class.getDeclaredField("isWarmStart");
		// setAccessible lets reflection write the field whatever its access modifier.
		warm.setAccessible(true);
		// A null receiver works because the field is static; false makes the next start of
		// StartupV2 take its first-start path, including the migrations checked below.
		warm.set(null, false);
		Field touch = Utils.class.getDeclaredField("isDeviceHasTouch");
		touch.setAccessible(true);
		// The touch answer is cleared so it does not carry over from an earlier test run under
		// other qualifiers, such as the notouch ones.
		touch.set(null, null);
	}

	@After
	public void consentBack() {
		// Consent lives in static state, so a test that set status 3 would otherwise carry its
		// refusal into the next test; updatePrivacyConsentFlags recomputes the flags from the
		// status just set.
		CardGameApplication.setPrivacyConsentStatus(2);
		CardGameApplication.updatePrivacyConsentFlags();
	}

	/** Starts the screen and waits for the worker thread and the layout inflated off the main thread. */
	private StartupV2 start(Intent intent) throws InterruptedException {
		// Snapshot of the live threads before setup, so the loop below joins only threads created
		// by starting the screen.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<StartupV2> c = Robolectric.buildActivity(StartupV2.class, intent).setup();
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			// Only threads with the default "Thread-" name prefix are joined, each for up to 10
			// seconds; threads that the runner or libraries name themselves are left alone.
			if (!before.contains(worker) && worker.getName().startsWith("Thread-")) worker.join(10000);
		}
		// Polls up to 200 times at 50 ms, about 10 seconds, until the play button exists; each
		// round idles the main looper so work posted from the background inflation can attach the
		// layout.
		for (int i = 0; i < 200 && c.get().findViewById(R.id.playButton) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// One more idle runs whatever attaching the layout posted, so callers can tap at once.
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	private StartupV2 start() throws InterruptedException {
		return start(new Intent(app, StartupV2.class));
	}

	/**
	 * Idling after the click runs what the click handler posted, so the started activity or dialog
	 * is there to assert on.
	 */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each call removes one intent from the queue and returns null when the queue is empty, so
	 * assertNull(nextStarted()) proves that nothing was started.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void showsTheStartScreen() throws Exception {
		StartupV2 a = start();
		assertEquals("Play", ((TextView) a.findViewById(R.id.playButton)).getText().toString());
		assertEquals("Tour", ((TextView) a.findViewById(R.id.helpButton)).getText().toString());
		assertEquals("Options", ((TextView) a.findViewById(R.id.optionsButton)).getText().toString());
		assertEquals("Sign in", ((TextView) a.findViewById(R.id.gplusButton)).getText().toString());
		assertFalse(((TextView) a.findViewById(R.id.versionText)).getText().toString().isEmpty());
		// All six social, store and games views must be visible on a touch device.
		for (int id : new int[] { R.id.facebookFrame, R.id.twitterFrame, R.id.quametoAppsFrame, R.id.gplusFrame,
			R.id.leaderboardsButton, R.id.achievementsButton }) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
	}

	/** Play starts the game named by the manifest. */
	@Test
	public void playStartsTheGame() throws Exception {
		StartupV2 a = start();
		tap(a, R.id.playButton);
		assertPlayed(null);
		// The progress view stays visible while the game launches.
		assertEquals(View.VISIBLE, a.findViewById(R.id.startProgress).getVisibility());
	}

	private void assertPlayed(String extra) {
		// Idles first in case the launch was posted rather than done inside the click.
		ShadowLooper.idleMainLooper();
		Intent game = nextStarted();
		// The class comes from the manifest meta-data that the screen reads;
		// aGameThatCannotStartIsExplained changes that entry.
		assertEquals("com.quameto.android.solitaire.klondike.KlondikeActivity", game.getComponent().getClassName());
		// Masks this one flag out of the flags; other flags may be set too.
		assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// A null extra skips the extra check; otherwise the named boolean extra must be true.
		if (extra != null) assertTrue(game.getBooleanExtra(extra, false));
	}

	@Test
	public void aGameThatCannotStartIsExplained() throws Exception {
		// Rewrites the game-class meta-data in the installed package info before the screen
		// starts, so the play button points at a class that does not exist.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
			.putString("com.igcmobile.GameActivity", "com.quameto.android.solitaires.NoSuchGame");
		StartupV2 a = start();
		tap(a, R.id.playButton);
		// Nothing is started; instead, the latest alert must be showing with the "Unable to start
		// the game" message.
		assertNull(nextStarted());
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Unable to start the game"));
	}

	@Test
	public void tourShowsTheDemoAgain() throws Exception {
		// The tap must remove this key rather than set it to false, as contains() checks below.
		CardGameApplication.getAppPrefsEditor().putBoolean("demo_already_shown", true).apply();
		StartupV2 a = start();
		tap(a, R.id.helpButton);
		assertFalse(CardGameApplication.getAppPrefs().contains("demo_already_shown"));
		assertPlayed(null);
	}

	@Test
	@Config(qualifiers = "notouch")
	public void helpOpensTheRulesPage() throws Exception {
		StartupV2 a = start();
		// Under notouch, the same button reads Help and opens the rules page instead of the tour.
		assertEquals("Help", ((TextView) a.findViewById(R.id.helpButton)).getText().toString());
		tap(a, R.id.helpButton);
		Intent help = nextStarted();
		assertEquals(Browser.class.getName(), help.getComponent().getClassName());
		assertEquals("file:///android_asset/en/index.htm", help.getStringExtra("url"));

		// The Browser is built from the very intent the tap started, so its title and the
		// WebView's loaded URL come from that intent.
		Browser browser = Robolectric.buildActivity(Browser.class, help).setup().get();
		assertEquals("Help", browser.getTitle().toString());
		assertEquals("file:///android_asset/en/index.htm", shadowOf((android.webkit.WebView) browser.findViewById(R.id.view)).getLastLoadedUrl());
	}

	@Test
	public void optionsOpensTheSettings() throws Exception {
		StartupV2 a = start();
		tap(a, R.id.optionsButton);
		assertEquals(SettingsActivityV2.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void signInIsOfferedWithNoAccount() throws Exception {
		StartupV2 a = start();
		tap(a, R.id.gplusButton);
		org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
		// 516 is the request code the screen uses for the sign-in screen; the same code appears
		// again below after the achievements tap.
		assertEquals(516, signIn.requestCode);
		// the sign-in screen comes back without an account
		shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		// The gpgnotfound toast appears, and the button keeps its Sign in caption.
		assertEquals(a.getString(R.string.gpgnotfound), ShadowToast.getTextOfLatestToast());
		assertEquals("Sign in", ((TextView) a.findViewById(R.id.gplusButton)).getText().toString());
		// achievements and leaderboards ask for the sign-in first
		tap(a, R.id.achievementsButton);
		// Without an account, achievements start the sign-in again instead of the achievements
		// screen.
		assertEquals(516, shadowOf(a).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void aSignedInPlayerReachesTheLeaderboards() throws Exception {
		StartupV2 a = start();
		tap(a, R.id.leaderboardsButton);
		org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
		// Play services' sign-in screen answers with an account that grants the scopes asked for
		Intent account = new Intent().putExtra("accountId", "player-1").putExtra("scopes", signIn.intent.getStringArrayExtra("scopes"));
		try {
			shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, account);
			ShadowLooper.idleMainLooper();
			assertEquals("Sign out", ((TextView) a.findViewById(R.id.gplusButton)).getText().toString());
			org.robolectric.shadows.ShadowActivity.IntentForResult board = shadowOf(a).getNextStartedActivityForResult();
			// After the result, the screen goes on to the leaderboards it was asked for, with
			// request code 5001 and the games leaderboard action.
			assertEquals(5001, board.requestCode);
			assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", board.intent.getAction());
		} finally {
			// Signs the client out and clears the static flag, so later tests start signed out
			// even if an assertion above failed.
			com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(app, com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
			CardGameApplication.isSignedIn = false;
		}
	}

	@Test
	public void signInIsRestrictedWithoutConsent() throws Exception {
		StartupV2 a = start();
		// the user refused the privacy consent
		CardGameApplication.setPrivacyConsentStatus(3);
		CardGameApplication.updatePrivacyConsentFlags();
		tap(a, R.id.leaderboardsButton);
		Dialog restricted = ShadowDialog.getLatestDialog();
		assertTrue(restricted.isShowing());
		assertNotNull(restricted.findViewById(android.R.id.message));
		assertEquals(a.getString(R.string.action_restricted_short),
			((TextView) restricted.findViewById(android.R.id.message)).getText().toString());
		// The restriction replaces the sign-in: no activity for result is started.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void socialAndMoreAppsOpenTheirPages() throws Exception {
		StartupV2 a = start();
		tap(a, R.id.facebookFrame);
		// Each social frame opens a page whose id query is the application package name.
		assertEquals("http://ext.vendor.example/facebook?id=com.quameto.android.solitaire.klondike", nextStarted().getDataString());
		tap(a, R.id.twitterFrame);
		assertEquals("http://ext.vendor.example/twitter?id=com.quameto.android.solitaire.klondike", nextStarted().getDataString());
		// The more-apps tap goes to quametoAppsButton, while the visibility check in
		// showsTheStartScreen uses quametoAppsFrame.
		tap(a, R.id.quametoAppsButton);
		Intent more = nextStarted();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		// The store page is opened with ACTION_VIEW on a market URI.
		assertEquals("market://dev?id=DEVELOPER_ID", more.getDataString());
	}

	@Test
	public void longPressOnTheVersionCopiesTheSupportIds() throws Exception {
		StartupV2 a = start();
		a.findViewById(R.id.versionText).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// matches() tests the whole clip text, so it must be exactly "DeviceID: " followed by one
		// or more non-space characters and nothing else.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("DeviceID: \\S+"));
		assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deepLinksDoTheirAction() throws Exception {
		// Each deep link builds a new screen with a VIEW intent, and the last path segment picks
		// the action: options, help or new_game.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/klondike/options")));
		assertEquals(SettingsActivityV2.class.getName(), nextStarted().getComponent().getClassName());
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/klondike/help")));
		assertEquals(Browser.class.getName(), nextStarted().getComponent().getClassName());
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/klondike/new_game")));
		// new_game starts the game with the boolean NewGameDialogRequest extra set.
		assertPlayed("NewGameDialogRequest");
	}

	@Test
	public void aMissingNetworkPermissionStopsTheApp() throws Exception {
		// The requested permissions are cut down to INTERNET alone, so any other permission the
		// screen requires is now absent.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
			new String[] { Manifest.permission.INTERNET };
		StartupV2 a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/klondike/options")));
		// The permission check wins over the deep link: an error dialog with permissions_error
		// appears, and the settings screen is not opened.
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.permissions_error),
			((TextView) error.findViewById(android.R.id.message)).getText().toString());
		assertNull(nextStarted()); // the deep link is not followed
		((androidx.appcompat.app.AlertDialog) error).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's handler, which finishes the screen.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstStartMigratesTheSettingsOnce() throws Exception {
		// Version 1700 with three old keys gives the first start something to migrate.
		CardGameApplication.getAppPrefsEditor().putInt("version", 1700).putBoolean("animationOn", true)
			.putBoolean("backForUndo", true).putBoolean("klondikelcardshown", true).apply();
		// An old statistics file that the migration must delete.
		File oldStat = new File(app.getFilesDir(), "klondike.stat");
		assertTrue(oldStat.createNewFile());
		start();
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		// After migration the version is 1801, animationOn true has become newAnimationPref "0",
		// backForUndo true has become BackButFun "1", and the old card-shown key is gone.
		assertEquals(1801, prefs.getInt("version", 0));
		assertEquals("0", prefs.getString("newAnimationPref", null));
		assertEquals("1", prefs.getString("BackButFun", null));
		assertFalse(prefs.contains("klondikelcardshown"));
		assertFalse(oldStat.exists());

		// later starts of the same process leave the settings alone
		CardGameApplication.getAppPrefsEditor().putInt("version", 1700).apply();
		// @Before ran only once for this test, so this second start is a warm start and skips the
		// migration; the version written as 1700 stays 1700.
		start();
		assertEquals(1700, prefs.getInt("version", 0));
	}

	@Test
	public void firstStartAfterAnOldSignedInVersionRunsTheSignInMigration() throws Exception {
		// an update from a version that kept "signedIn"; without consent the sign-in shows its restriction
		CardGameApplication.getAppPrefsEditor().putInt("version", 1100).putBoolean("signedIn", true).apply();
		// Status 3 refuses consent before start, so the migrated sign-in meets the restriction
		// during startup.
		CardGameApplication.setPrivacyConsentStatus(3);
		CardGameApplication.updatePrivacyConsentFlags();
		StartupV2 a = start();
		// The migration removes the old signedIn key.
		assertFalse(CardGameApplication.getAppPrefs().contains("signedIn"));
		// The restriction dialog shows without any tap, so it comes from the sign-in attempted at
		// startup.
		Dialog restricted = ShadowDialog.getLatestDialog();
		assertNotNull(restricted);
		assertTrue(restricted.isShowing());
		assertEquals(a.getString(R.string.action_restricted_short),
			((TextView) restricted.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	@Config(qualifiers = "notouch")
	public void firstStartWithoutTouchTurnsOnTapAndKeyboard() throws Exception {
		// The user's explicit keybMode false is written before the first start.
		CardGameApplication.getAppPrefsEditor().putBoolean("keybMode", false).apply();
		start();
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		// Without touch, the first start turns on tap and smart-tap modes and sets BackButFun to
		// "2", while the stored keybMode choice is kept.
		assertTrue(prefs.getBoolean("tapMode", false));
		assertTrue(prefs.getBoolean("klondikesmartTapMode", false));
		assertFalse(prefs.getBoolean("keybMode", true)); // the user's own choice stays
		assertEquals("2", prefs.getString("BackButFun", null));
	}
}
