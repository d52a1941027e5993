/*
 * Runs the startup screen. In onCreate a worker thread and an off-main-thread layout inflation
 * start in parallel. The worker preloads button drawables, captures notification extras, migrates
 * preferences once per process and checks network permissions. It then syncs hi-scores and acts on
 * any deep link. The inflate callback sizes and wires the buttons, fills in the images and sets
 * the content view. Google sign-in goes through an inner wrapper that tries a silent sign-in first
 * and falls back to an interactive intent. The wrapper carries the follow-up task across that
 * result in the activity's intent extras. Opening the game, help or options sets finishScheduled,
 * so onStop closes this screen.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.klondike.R;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class StartupV2 extends AppCompatActivity {
	
	/**
	 * Managed dialog IDs: they are passed to showDialog, built in onCreateDialog and dropped again
	 * in removeDialogs.
	 */
	private static final int DLG_PERMISSIONS_ERROR_ID = 302;
	private static final int DLG_WHATS_NEW_ID = 303;
	private static final int DLG_GPS_RESTRICTED = 304;
	
	/**
	 * One wrapper per activity instance; its underlying Google client is created lazily on first
	 * use.
	 */
	private final SignInClient signInClient = new SignInClient();
	
	/**
	 * Set once this screen has launched the game, help or options; onStop reads it and finishes
	 * the activity so Back does not return here.
	 */
	private boolean finishScheduled;
	
	/**
	 * Static, so it outlives each activity instance in the process; the first parallelInit run
	 * sets it, and later runs skip checkJustUpdated.
	 */
	private static boolean isWarmStart;
	
	// the older look: StartupBackgroundDrawable also draws the cards logo
	static boolean legacyStartup;
	
	/**
	 * Read in onCreate before the worker thread starts, because parallelInit decides on the deep
	 * link from it.
	 */
	private Uri appLinkData;

	private CardGameApplication.SolitairePreferences prefs;
	private SharedPreferences.Editor editor;
	
	// HTML data
	private Spanned whatsNewHtml;
	
	/**
	 * Written by parallelInit from the launch intent. startGameActivity copies it into the game
	 * intent and then clears it, so a notification's extras are forwarded once.
	 */
	private Bundle startFromNotificationBundle;
	
	/**
	 * These fields are volatile because the worker thread writes them and the main-thread inflate
	 * callback reads them. A null still means "not ready", and the callback then builds the
	 * drawable itself.
	 */
	private volatile Drawable logoTextDrawable;
	private volatile Drawable playGamesDrawable;
	private volatile Drawable fbDrawable;
	private volatile Drawable twitterDrawable;
	private volatile Drawable moreAppsDrawable;

	// runs in a background thread while the layout is being inflated
	private final Runnable parallelInit = () -> {
		// Runs on a worker thread started in onCreate, in parallel with AsyncLayoutInflater. The
		// drawables are read later in the inflate callback, and nothing here makes the callback
		// wait for them. If the layout finishes first, the callback creates any missing drawable.
		DrivenReviewsModel.drivenReviewsModel.sendPendingStatus();
		
		Resources resources = getResources();
		playGamesDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_playgames, null);
		fbDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_fb, null);
		twitterDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_twitter, null);
		moreAppsDrawable = VectorDrawableCompat.create(resources, R.drawable.startup_btn_moreapps, null);
		logoTextDrawable = ContextCompat.getDrawable(this, R.drawable.startup_logo_text);
		
		final Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("StartFromNotification", false)) {
			startFromNotificationBundle = intent.getExtras();
		} else
			startFromNotificationBundle = null;
		
		// migrating preferences after an update, once per process
		if (!isWarmStart) {
			checkJustUpdated();
		}
		isWarmStart = true;
		
		PackageManager pm = getPackageManager();
		// If either INTERNET or ACCESS_NETWORK_STATE is not granted, the error dialog is posted to
		// the UI thread; its button finishes the activity. The score sync, notification jump and
		// deep link are skipped in that case.
		if (pm.checkPermission( Manifest.permission.INTERNET
			, getPackageName()) != PackageManager.PERMISSION_GRANTED
			||
			pm.checkPermission( Manifest.permission.ACCESS_NETWORK_STATE
				, getPackageName()) != PackageManager.PERMISSION_GRANTED
		) {
			// Showing the permissions error message - does not have permission(s)
			runOnUiThread(this::showPermissionDialog);
		} else {
			// When the user is signed in the sync finishes asynchronously, so the deep-link action
			// below can run before the notification jump does.
			syncScoresThenConditionalStartFromNotification();
			if (appLinkData != null)
				doDeepLinkAction();
		}
	};
	
	private class SignInClient {
		
		private GoogleSignInClient signInClientInstance;
		
		private GoogleSignInClient getClientInstance() {
			if (signInClientInstance == null) {
				// Asks for the default sign-in plus the games-lite and Drive app-folder scopes;
				// the application context keeps the client independent of this activity.
				GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
				builder.requestScopes(Games.SCOPE_GAMES_LITE);
				builder.requestScopes(Drive.SCOPE_APPFOLDER);
				GoogleSignInOptions signInOptions = builder.build();
				Context ctx = CardGameApplication.getAppContext();
				signInClientInstance = GoogleSignIn.getClient(ctx, signInOptions);
			}
			return signInClientInstance;
		}
		
		@NonNull
		Intent getSignInIntent() {
			return getClientInstance().getSignInIntent();
		}

		/**
		 * dryRun true means "succeed only silently": the restriction dialog is not shown and there
		 * is no interactive fallback. Without GMS nothing happens; under the GPS restriction it
		 * stops there; an account with the games scope runs the task at once; otherwise a silent
		 * sign-in is attempted.
		 */
		private void signInSilentlyOnly(boolean dryRun, TaskType taskToExecute) {
			if (!D.GOOGLE_GMS) {
				return;
			}
			
			if (D.GDPR_GPS_RESTRICTION) {
				if (!dryRun) {
					showDialog(DLG_GPS_RESTRICTED);
				}
				
				return;
			}
			
			if (getAccount() != null) {
				executeTaskAfterSignedIn(taskToExecute);
				return;
			}

			// Attempting to silently sign in after the user's previous authentication.
			// Therefore, will not show progress indicator.
			updateSignInButtonText();
			// A successful silent sign-in runs the requested task. A failed one with dryRun false
			// switches to the interactive sign-in screen.
			silentSignIn().addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					executeTaskAfterSignedIn(taskToExecute);
				} else if (!dryRun){
					// No cached user, will have to sign in interactively.
					getIntent().putExtra("taskToExecute", taskToExecute);
					// Request code 516 is the one onActivityResult matches to finish the sign-in.
					startActivityForResult(getSignInIntent(), 516);
				}
			});
		}
		
		Task<GoogleSignInAccount> silentSignIn() {
			return getClientInstance().silentSignIn();
		}
		
		Task<Void> signOut() {
			return getClientInstance().signOut();
		}
		
		@Nullable
		GoogleSignInAccount getAccount() {
			GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(
				CardGameApplication.getAppContext());
			
			// Counts as signed in only if the last account holds the games-lite scope; each call
			// also refreshes the shared CardGameApplication.isSignedIn flag.
			CardGameApplication.isSignedIn = GoogleSignIn.hasPermissions(gsa, Games.SCOPE_GAMES_LITE);
			return CardGameApplication.isSignedIn ? gsa : null;
		}
		
		void handleSignInClientError() {
			Context ctx = CardGameApplication.getAppContext();
			Toast.makeText(ctx, R.string.gpgnotfound, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * A null task does nothing. Every other task first refreshes the sign-in button label, and
	 * TaskUpdateUi stops there. Achievements and leaderboards re-check the account, then fetch the
	 * Play Games screen intent and launch it with request code 5001.
	 */
	private void executeTaskAfterSignedIn(TaskType taskToExecute) {
		if (taskToExecute == null) {
			return;
		}
		
		updateSignInButtonText();
		
		if (taskToExecute == TaskType.TaskUpdateUi) {
			return;
		}
		
		Context ctx = CardGameApplication.getAppContext();
		GoogleSignInAccount gsa = signInClient.getAccount();
		if (gsa == null) {
			return;
		}
		
		Task<Intent> intentTask;
		switch (taskToExecute) {
			case TaskShowAchievements:
				intentTask = Games.getAchievementsClient(ctx, gsa).getAchievementsIntent();
				break;
			
			case TaskShowLeaderboards:
				intentTask = Games.getLeaderboardsClient(ctx, gsa).getAllLeaderboardsIntent();
				break;
			
			default:
				return;
		}
		
		// Only a successful task that launched its screen returns early; a failed task or an
		// exception from getResult or the launch both end in the error toast.
		intentTask.addOnCompleteListener(task -> {
			try {
				if (task.isSuccessful()) {
					startActivityForResult(task.getResult(), 5001);
					return;
				}
			} catch (Throwable ex) {
				AdWhirlUtil.NonFatalError.collectReport(ex);
			}
			signInClient.handleSignInClientError();
		});
	}
	
	private void doDeepLinkAction() // called only if (appLinkData != null)
	{
		String link = appLinkData.toString();
		String[] linkParts = link.split("/");
		if (linkParts.length < 5)
			return; // Invalid schema
		
		// linkParts[4] holds the action:
		// game || options || demo || help || new_game
		
		// analytics part
		if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
			FirebaseAnalytics fireBaseAnalytics;
			fireBaseAnalytics = ((CardGameApplication)getApplication()).getFireBaseAnalytics();
			if (fireBaseAnalytics != null) {
				String className = StartupV2.class.getSimpleName();
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "DeepLink");
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, "DeepLinkReceived");
				params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, link);
				fireBaseAnalytics.logEvent(className, params);
			}
		}
		
		// check for known cases
		switch (linkParts[4]) {
			case "game":
				jumpGame();
				break;
			
			// Help and options set finishScheduled here directly. Game, new_game and demo set it
			// through jumpGame on the UI thread, and unknown actions are ignored.
			case "help":
				startHelp();
				finishScheduled = true;
				break;
			
			case "options":
				startOptions();
				finishScheduled = true;
				break;
			
			case "demo":
				// Mirrors the Help button rule: the demo needs both demo availability and a touch
				// screen.
				if (CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(this)) {
					startDemo();
				}
				break;
			
			case "new_game":
				jumpGame(true);
				break;
		}
	}

	/**
	 * Scales every size from the shorter screen side divided by 320, shrunk further in portrait.
	 * Example: 1080x1920 gives 3.375 × 0.678125 ≈ 2.289, so fontSize ≈ 41.2 px, fontSizeLarge ≈
	 * 48.1 px and the corner radius ≈ 27.5 px. In landscape 1920x1080, fontSize is 60.75 px.
	 */
	private void tuneLayout(@NonNull View view) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		float baseFontSize = Math.min(w, h) / 320f;
		if (w < h) {
			// portrait
			baseFontSize *= 0.678125f;
		}

		float fontSize = 18.0f * baseFontSize;
		float fontSizeLarge = 21.0f * baseFontSize;
		View view1;
		
		view1 = view.findViewById(R.id.gplusButton);
		setAdaptiveTextSize(view1, fontSize, 0.0f, 0.0f, 0.0f, 0.0f);
		
		view1 = view.findViewById(R.id.quametoAppsButton);
		setAdaptiveTextSize(view1, fontSize, 0.0f, 0.0f, 0.0f, 0.0f);

		view1 = view.findViewById(R.id.leaderboardsButton);
		setAdaptiveTextSize(view1, fontSize, 0.2f, 0.9f, 0.0f, 12.0f * baseFontSize);
		view1 = view.findViewById(R.id.achievementsButton);
		setAdaptiveTextSize(view1, fontSize, 0.2f, 0.9f, 0.0f, 12.0f * baseFontSize);
		// Without GMS the Play Games controls are made INVISIBLE rather than GONE, so they keep
		// their space and the layout does not shift.
		if (!D.GOOGLE_GMS) {
			view.findViewById(R.id.vertLine).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.horLine).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.gplusFrame).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.gplusButton).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.leaderboardsButton).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.achievementsButton).setVisibility(View.INVISIBLE);
		}

		view1 = view.findViewById(R.id.playButton);
		setAdaptiveTextSize(view1, fontSizeLarge, 0.2f, 0.2f, 0.3f, 12.0f * baseFontSize);
		
		view1 = view.findViewById(R.id.optionsButton);
		setAdaptiveTextSize(view1, fontSizeLarge, 0.2f, 0.2f, 0.3f, 12.0f * baseFontSize);
		
		view1 = view.findViewById(R.id.helpButton);
		setAdaptiveTextSize(view1, fontSizeLarge, 0.2f, 0.2f, 0.3f, 12.0f * baseFontSize);
	}
	
	/**
	 * Paddings are fractions of the font size. Example: the play button at 48.06 px gets left and
	 * right round(9.61) = 10 and vertical round(14.42) = 14. The view is cast to TextView, so
	 * every id passed in must be a TextView or subclass.
	 */
	private void setAdaptiveTextSize(
		View view
		, float fontSize
		, float paddingScaleL
		, float paddingScaleR
		, float paddingScaleV
		, float dp10xRadius
	) {
		int paddingL = Math.round(fontSize * paddingScaleL);
		int paddingR = Math.round(fontSize * paddingScaleR);
		int paddingV = Math.round(fontSize * paddingScaleV);
		
		view.setPadding(paddingL, paddingV, paddingR, paddingV);
		TextView tv = (TextView)view;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		// Auto-size runs from 1 px up to the truncated font size, in 1 px steps, so text can
		// shrink to fit but never grow past the computed size; 41.2 becomes a 41 px cap.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
			tv, 1, (int)fontSize, 1, TypedValue.COMPLEX_UNIT_PX);
		
		if (view instanceof com.google.android.material.button.MaterialButton) {
			com.google.android.material.button.MaterialButton b;
			b = (com.google.android.material.button.MaterialButton)view;
			// Material buttons get an icon 2.2 times the font size with no gap, and a corner
			// radius equal to the rounded last argument.
			b.setIconSize(Math.round(fontSize * 2.2f));
			b.setIconPadding(0);
			b.setCornerRadius(Math.round(dp10xRadius));
		}
	}
	
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Devices before API 24 get the compat theme and a drawable background, and both must be
		// set before super.onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			setTheme(R.style.AppStartupThemeCompat);
			Window wnd = getWindow();
			wnd.setBackgroundDrawable(new StartupBackgroundDrawable());
		}
		super.onCreate(savedInstanceState);
		
		appLinkData = getIntent().getData(); // NOTE: can be null
		
		prefs = CardGameApplication.getAppPrefs();
		editor = CardGameApplication.getAppPrefsEditor();
		
		ConsentRequestActivity.validateConsentStatus(this);
		// The thread starts only after prefs, editor and appLinkData are set, because parallelInit
		// reads all three.
		new Thread(parallelInit).start();
		
		// The callback runs on the main thread. The content view is set only at its end, so before
		// that, findViewById on the activity returns null; updateSignInButtonText and jumpGame
		// check for that.
		new AsyncLayoutInflater(this).inflate(R.layout.activity_startupv2, null,
			(view, resid, parent) -> {
				// GUI init
				tuneLayout(view);
				initLabelsAndListeners(view);
				initBilling();
				// The view is passed explicitly because setContentView has not run yet.
				updateSignInButtonText(view);
				
				// called from main thread
				Resources res = getResources();
				((AppCompatImageView)view.findViewById(R.id.gplusFrame))
					.setImageDrawable(playGamesDrawable != null ? playGamesDrawable
						: VectorDrawableCompat.create(res, R.drawable.startup_btn_playgames, null));
				((AppCompatImageView)view.findViewById(R.id.facebookFrame))
					.setImageDrawable(fbDrawable != null ? fbDrawable
						: VectorDrawableCompat.create(res, R.drawable.startup_btn_fb, null));
				((AppCompatImageView)view.findViewById(R.id.twitterFrame))
					.setImageDrawable(twitterDrawable != null ? twitterDrawable
						: VectorDrawableCompat.create(res, R.drawable.startup_btn_twitter, null));
				((AppCompatImageView)view.findViewById(R.id.quametoAppsFrame))
					.setImageDrawable(moreAppsDrawable != null ? moreAppsDrawable
						: VectorDrawableCompat.create(res, R.drawable.startup_btn_moreapps, null));
				((ImageView)view.findViewById(R.id.logoText))
					.setImageDrawable(logoTextDrawable != null ? logoTextDrawable
						: ContextCompat.getDrawable(this, R.drawable.startup_logo_text));
				
				setContentView(view);
			});
		
		CommunicationTube.communicationTube.restoreState();
		CommunicationTube.communicationTube.getRemoteMessagesAsync.run();
	}

	private void updateSignInButtonText() {
		updateSignInButtonText(null);
	}
	
	/**
	 * A null parentView searches the activity's content view. Before inflation completes that
	 * finds nothing, so the call does nothing.
	 */
	private void updateSignInButtonText(View parentView) {
		TextView gplusText = (TextView)(parentView == null
			? findViewById(R.id.gplusButton) : parentView.findViewById(R.id.gplusButton));
		if (gplusText != null) {
			gplusText.setText(signInClient.getAccount() != null ? R.string.sign_out : R.string.sign_in);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (finishScheduled) {
			finish(); // We don't need this activity anymore
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Dry run on every resume: it only refreshes the sign-in label from the cached account and
		// never prompts the user.
		if (D.GOOGLE_GMS) {
			signInClient.signInSilentlyOnly(true, TaskType.TaskUpdateUi);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// in background thread
	private void syncScoresThenConditionalStartFromNotification()
	{
		// When signed in, the snapshot is loaded asynchronously, hi-scores are merged and the
		// snapshot is written back before any notification jump. When not signed in, a
		// notification launch jumps to the game straight away.
		if (D.GOOGLE_GMS && signInClient.getAccount() != null) {
			final SaveGame saveGame = SaveGame.getInstance();
			saveGame.init();
			saveGame.loadFromSnapshotAsyncThen(() -> {
				saveGame.syncHiScores();
				saveGame.writeSnapshot();
				
				if (startFromNotificationBundle != null) {
					jumpGame();
				}
			});
		} else if (startFromNotificationBundle != null) {
			jumpGame();
		}
	}
	
	private void initBilling() {
		// Returns early only when both IAP and GMS are off; otherwise getInstance is called just
		// to create the purchases singleton.
		if (!D.GOOGLE_IAP && !D.GOOGLE_GMS) {
			return;
		}
		
		// initialize Purchases instance
		UserPurchasesState.getInstance();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any failure, including a cancelled sign-in, shows the error toast. On success the task
		// saved before launch is read back; if it is missing, executeTaskAfterSignedIn receives
		// null and does nothing.
		if (requestCode == 516) {
			// The Task returned from this call is always completed,
			// no need to attach a listener.
			Task<GoogleSignInAccount> gsir = GoogleSignIn.getSignedInAccountFromIntent(data);
			
			if (!gsir.isSuccessful()) {
				signInClient.handleSignInClientError();
				return;
			}
			
			TaskType taskType = (TaskType)getIntent().getSerializableExtra("taskToExecute");
			executeTaskAfterSignedIn(taskType);
		}
	}
	
	// ==============================================================
	// Alert dialogs section
	
	private void showPermissionDialog() {
		showDialog(DLG_PERMISSIONS_ERROR_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int which) {
		AlertDialog.Builder builder;
		switch (which) {
			case DLG_GPS_RESTRICTED:
				builder = new MyAlertDialogBuilder(this, true);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.action_restricted_short);
				builder.setPositiveButton(R.string.okBut, null);
				return builder.create();
			
			case DLG_PERMISSIONS_ERROR_ID:
				builder = new MyAlertDialogBuilder(this, true);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.permissions_error);
				builder.setPositiveButton(R.string.finish_but, (dialog, whichBtn) -> finish());
				return builder.create();
			
			case DLG_WHATS_NEW_ID:
				builder = new MyAlertDialogBuilder(this, null);
				builder.setTitle(R.string.whatsNew);
				builder.setMessage(whatsNewHtml);
				builder.setPositiveButton(R.string.okBut, null);
				return builder.create();
			
			default:
				return super.onCreateDialog(which);
		}
	}

	/**
	 * Drops cached managed dialogs so they are rebuilt the next time; this runs before opening
	 * help or options.
	 */
	private void removeDialogs() {
		removeDialog(300);
		removeDialog(DLG_PERMISSIONS_ERROR_ID);
		removeDialog(DLG_WHATS_NEW_ID);
	}

	/**
	 * Any stored version other than 1801, including 0 when the key is absent, runs the migration
	 * and then stores 1801, so it does not repeat. Any exception is reported and startup
	 * continues.
	 */
	private void checkJustUpdated() {
		try {
			int version = prefs.getInt("version", 0);

			if (version != 1801) {
				// Cached card backs are deleted only when the stored version is exactly 32 and the
				// API level is above Jelly Bean.
				if (version == 32 && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					CardsParameters.cardsParameters.groupDeleteCachedBacks();
				}

				// Converts the old boolean only if the new key is not set yet: true writes
				// newAnimationPref "0", false writes nothing, and the old key is removed either
				// way.
				if (prefs.contains("animationOn") && !prefs.contains("newAnimationPref")) {
                    if (prefs.getBoolean("animationOn", true)) {
                        editor.putString("newAnimationPref", "0");
                    }
                    editor.remove("animationOn");
                }
				
				Configuration config = getResources().getConfiguration();
				boolean isDeviceHasTouch = false;
				// Finger and stylus screens count as touch; any other touchscreen value takes the
				// non-touch defaults below.
				if (config.touchscreen == Configuration.TOUCHSCREEN_FINGER) {
					isDeviceHasTouch = true;
				} else if (config.touchscreen == Configuration.TOUCHSCREEN_STYLUS) {
					isDeviceHasTouch = true;
				}

				if (!isDeviceHasTouch) {
					// handle old version of prefs
					if (!prefs.contains("tapMode")) {
						editor.putBoolean("tapMode", true);
					}

					if (!prefs.contains("keybMode")) {
						editor.putBoolean("keybMode", true);
					}

					if (!prefs.contains("klondikesmartTapMode")) {
						editor.putBoolean("klondikesmartTapMode", true);
					}

					if (!prefs.contains("BackButFun")) {
						editor.putString("BackButFun", "2");
					}
				} else {
					// handle old version of prefs
					if (!prefs.contains("BackButFun")) {
						// The old backForUndo flag maps to "1" when true and to "0" when false or
						// absent.
						boolean backForUndo = prefs.getBoolean("backForUndo", false);
						editor.putString("BackButFun",
							backForUndo ? "1"
								: "0");
					}
				}
				
				// remove old stat files
				deleteStatFiles();
				
				editor.remove("klondikelcardshown");
				// apply commits every edit pending on the shared editor, including the migrations
				// above, together with the new version.
				editor.putInt("version", 1801).apply();
				
				if (D.GOOGLE_GMS) {
					// migrating the old signedIn flag to the current sign-in flow
					if (version < 1140 && prefs.contains("signedIn")) {
						if (prefs.getBoolean("signedIn", false)) {
							editor.remove("signedIn").apply();
							runOnUiThread(() -> signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi));
						}
					}
				}
			}

		} catch (Throwable ex) {
			AdWhirlUtil.NonFatalError.collectReport("checkJustUpdated() failed", ex);
		}
	}
	
	private void deleteStatFiles() {
		// Matches files in the app's internal files directory whose names end in ".stat".
		File[] oldStatFiles = getFilesDir().listFiles((dir, filename) -> filename.endsWith(".stat"));
		Utils.deleteSilently(oldStatFiles);
	}
	
	/**
	 * The game activity class is named in the application meta-data and loaded by reflection. Any
	 * failure, such as missing meta-data or an unknown class, is reported and shown as a critical
	 * alert instead of crashing.
	 */
	private void startGameActivity(boolean pushNewGameDialog) {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
				PackageManager.GET_META_DATA);
			String gameClassName = ai.metaData.getString("com.igcmobile.GameActivity");
			Class<?> gameClass = Class.forName(gameClassName);
			
			Intent intent = new Intent(StartupV2.this, gameClass);

			// Starts the game in a new task and clears activities above an existing instance of
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Starting from notification
			if (startFromNotificationBundle != null) {
				intent.putExtras(startFromNotificationBundle);
			}
			
			if (pushNewGameDialog) {
				intent.putExtra("NewGameDialogRequest", true);
			}
			
			// reset the bundle so the notification extras are passed only once
			startFromNotificationBundle = null;
			
			ContextCompat.startActivity(this, intent, null);
		} catch (Throwable ex) {
			AdWhirlUtil.NonFatalError.collectReport(ex);
			AdWhirlUtil.showCriticalAlert(this, ex, "Startup_ad", "Unable to start the game: " + ex.getMessage());
		}
	}
	
	private void jumpGame() {
		jumpGame(false);
	}
	
	/**
	 * Posts to the UI thread, because callers include the worker thread and Task callbacks.
	 * finishScheduled is set after the start call, so onStop then closes this screen.
	 */
	private void jumpGame(boolean pushNewGameDialog) {
		runOnUiThread(() -> {
			View startProgress = findViewById(R.id.startProgress);
			if (startProgress != null) {
				startProgress.setVisibility(View.VISIBLE);
			}

			startGameActivity(pushNewGameDialog);
			finishScheduled = true;
		});
	}

	private void initLabelsAndListeners(@NonNull View view) {
		Button playBut = view.findViewById(R.id.playButton);
		Button helpBut = view.findViewById(R.id.helpButton);
		Button optionsBut = view.findViewById(R.id.optionsButton);
		TextView versionText = view.findViewById(R.id.versionText);
		
		String versionInfo;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionInfo = pi.versionName;
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
			versionInfo = "???";
		}
		
		versionText.setText(versionInfo);
		// A long press copies the device ID, plus the Play Games player ID when signed in, and
		// reports the same text. Returning false leaves the event unconsumed.
		versionText.setOnLongClickListener(v -> {
			String devID = "DeviceID: " + DeviceInfoUtils.getDeviceId(StartupV2.this);
			if (D.GOOGLE_GMS) {
				GoogleSignInAccount gpgAcct = signInClient.getAccount();
				if (gpgAcct != null) {
					devID += ", PlayerID: " + gpgAcct.getId();
				}
			}
			setClipboard(devID);
			Toast.makeText(StartupV2.this, getText(R.string.copied), Toast.LENGTH_LONG)
				.show();
			AdWhirlUtil.NonFatalError.collectReport("DeviceID is copied to the clipboard, " + devID);
			return false;
		});
		
		playBut.requestFocus();
		playBut.setOnClickListener(v -> jumpGame());
		
		// On touch devices with a demo, the Help button becomes a tour button that starts the demo
		// instead of help.
		if (CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(this)) {
			helpBut.setText(R.string.tour_button);
			helpBut.setOnClickListener(v -> startDemo());
		} else {
			helpBut.setOnClickListener(v -> {
				removeDialogs();
				startHelp();
			});
		}
		
		optionsBut.setOnClickListener(v -> {
			removeDialogs();
			startOptions();
		});
	}

	/**
	 * Removes the demo_already_shown preference, then opens the game the same way the Play button
	 * does.
	 */
	private void startDemo() {
		editor.remove("demo_already_shown").apply();
		jumpGame();
	}

	private void startOptions() {
		startActivity(new Intent(StartupV2.this, SettingsActivityV2.class));
	}
	
	private void startHelp() {
		Intent intent = new Intent(StartupV2.this, Browser.class);
		intent.putExtra("title", R.string.helpBut);
		// Help pages are bundled assets, grouped by the localized ISOLocaleName string, and
		// index.htm in that folder is opened.
		intent.putExtra("url", "file:///android_asset/"
			+ getString(R.string.ISOLocaleName) + "/index.htm");
		startActivity(intent);
	}
	
	public void gplusButtonListener(View v) {
		if (!D.GOOGLE_GMS) {
			return;
		}
		
		// Acts as a toggle: with no account it signs in, possibly interactively; otherwise it
		// signs out and then refreshes the label.
		if (signInClient.getAccount() == null) {
			signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi);
		} else {
			signInClient.signOut().addOnSuccessListener(task ->
				executeTaskAfterSignedIn(TaskType.TaskUpdateUi));
		}
	}
	
	public void facebookButtonListener(View v) {
		// The app's package name is appended as the id parameter of the external page.
		Utils.startExternalIntentByUrl(this, "http://ext.vendor.example/facebook?id=" + getPackageName(), true);
	}
	
	public void twitterButtonListener(View v) {
		Utils.startExternalIntentByUrl(this, "http://ext.vendor.example/twitter?id=" + getPackageName(), true);
	}
	
	public void quametoAppsButtonListener(View v) {
		// The ".amzn" store name opens that store's listing; any other value opens the Play
		// developer page, with a web page as the alternative.
		String store = Utils.getStoreName();
		String mainUrl;
		switch (store) {
			case ".amzn":
				mainUrl = "amzn://apps/android?p=com.quameto.android.solitaire.klondike&showAll=1";
				break;
			default:
				mainUrl = "market://dev?id=DEVELOPER_ID";
				break;
		}
		Utils.openMarketWithAlternativeUrl(this, mainUrl, "http://play.google.com/store/apps/dev?id=DEVELOPER_ID");
	}
	
	public void leaderboardsButtonListener(View v) {
		if (!D.GOOGLE_GMS) {
			return;
		}

		// Not a dry run: after silent or interactive sign-in, the leaderboards screen is opened.
		signInClient.signInSilentlyOnly(false, TaskType.TaskShowLeaderboards);
	}
	
	public void achievementsButtonListener(View v) {
		if (!D.GOOGLE_GMS) {
			return;
		}

		// Same flow as leaderboards, but ends by opening the achievements screen.
		signInClient.signInSilentlyOnly(false, TaskType.TaskShowAchievements);
	}
	
	// ==============================================================
	
	/**
	 * Queries the dates (last update and the install date) of the APK by the
	 * given context.
	 * @param context Any context to get the PackageManager.
	 */
	public static void queryApkTimes(Context context) {
		PackageManager pm = context.getPackageManager();
		String pname = context.getPackageName();
		// The update time comes from the APK file's modification time and falls back to a fixed
		// calendar constant. The install time falls back to the update time, so neither field is
		// ever left null.
		D.apkUpdateTime = GetApkUpdateTime(pm, pname);
		if (D.apkUpdateTime == null) {
			D.apkUpdateTime = new GregorianCalendar(2008, 9, 24, 18, 45).getTime();
		}
		
		D.apkInstallTime = GetApkInstallTime(pm, pname);
		if (D.apkInstallTime == null) {
			D.apkInstallTime = D.apkUpdateTime;
		}
	}
	
	/**
	 * Returns null when the APK file does not exist or the lookup throws.
	 */
	private static Date GetApkUpdateTime(PackageManager pm, String pname)
	{
		Date res = null;
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(pname, 0);
			File apkFile = new File(appInfo.sourceDir);
			if (apkFile.exists()) {
				res = new Date(apkFile.lastModified());
			}
		} catch (Throwable ex) {
			AdWhirlUtil.NonFatalError.collectReport(ex);
		}
		
		return res;
	}
	
	private static Date GetApkInstallTime(PackageManager pm, String pname)
	{
		Date res = null;
		try {
			PackageInfo pi = pm.getPackageInfo(pname, 0);
			// firstInstallTime is in epoch milliseconds; only an exception leaves the result null.
			res = new Date(pi.firstInstallTime);
		} catch (Throwable ex) {
			AdWhirlUtil.NonFatalError.collectReport(ex);
		}

		return res;
	}
	
	private void setClipboard(String text) {
		ClipboardManager clipboard =
			(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		// With no clipboard service nothing is copied, though the caller still shows its "copied"
		// toast.
		if (clipboard != null) {
			clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * Tells executeTaskAfterSignedIn what to do after sign-in; being an enum, it can travel as a
	 * serializable intent extra.
	 */
	enum TaskType {
		TaskUpdateUi,
		TaskShowAchievements,
		TaskShowLeaderboards
	}
	
}
