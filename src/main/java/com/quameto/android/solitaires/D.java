package com.quameto.android.solitaires;

import java.util.Date;

/**
 * Build and run-time flags and tables read across the app. This build is Klondike: the other
 * game-family switches are off.
 */
public final class D {
	public static boolean klondikeGame = true;
	public static boolean spiderGame = false;
	public static boolean spideretteGame = false;
	public static boolean gladiatorGame = false;
	public static boolean freecellGame = false;
	public static boolean pyramidGame = false;

	public static final boolean DEBUG = false;
	public static boolean MULTIPLAY = false;
	public static boolean GAMESTARTEDASMULIPLAY = false;

	/** Set in CardGameApplication.onCreate from the availability of Play services. */
	public static boolean GOOGLE_GMS = false;
	public static boolean GOOGLE_IAP = false;

	/** Derived from the stored privacy consent by ConsentRequestActivity.updatePrivacyConsentFlags. */
	public static boolean GDPR_FIREBASE_RESTRICTION = false;
	public static boolean GDPR_GPS_RESTRICTION = false;
	public static boolean GDPR_TRIAL_PERIOD = false;

	public static Date apkUpdateTime;
	public static Date apkInstallTime;

	/** Card animation times, in ms; the Spider family lowers them for fast play. */
	public static int MOVE_DURATION = 300;
	public static int PS_AM_MOVE_DURATION = 100;
	public static int AM_MOVE_DURATION = 200;
	public static int FREECELL_SUPERMOVE_DURATION = 25;
	public static int DEMO_MOVE_DURATION = 50;

	/** Marks the view of an empty stock: a touch there turns the waste over (CardGameActivity). */
	public static final SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef();

	/** Built-in card sizes by resolution index (the same tables as CardsParameters). */
	public static final float[] cardWidthForResolution = {37, 40, 56, 60, 90, 90, 120, 120, 150, 150, 180, 180, 195, 195, 250, 250, 300, 300};
	public static final float[] cardHeightForResolution = {57, 60, 86, 90, 135, 135, 180, 180, 225, 225, 270, 270, 292, 292, 375, 375, 450, 450};

	/** Download prefixes of the card sets by type; types 0 and 5 are generated on the device. */
	public static String[] cardsetURLForType = {
			"https://cardsets.example/generated/",
			"https://cardsets.example/classic/",
			"https://cardsets.example/large/",
			"https://cardsets.example/modern/",
			"https://cardsets.example/simple/",
			"https://cardsets.example/svg/"};

	private D() {}
}
