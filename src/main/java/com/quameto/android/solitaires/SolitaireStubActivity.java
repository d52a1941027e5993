/*
 * Base activity that runs each lifecycle callback inside lifecycleBlockFor, so a throw is reported
 * as a non-fatal error and the activity finishes instead of the error propagating. While resumed
 * it listens for display changes and recomputes which edges of the content view stop short of the
 * window, using the positions of the navigation bar background and the content view. It also
 * offers helpers to find an activity from a view, test orientation, and start activities with
 * failures reported and shown in an alert.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.adwhirl.util.DeviceInfoUtils;

import java.util.Objects;

public class SolitaireStubActivity extends AppCompatActivity {

	/**
	 * Any Throwable, Errors included, is reported and ends the activity unless it is already
	 * finishing; a failure inside finish is ignored.
	 */
	public void lifecycleBlockFor(String methodComment, Runnable callback) {
		try {
			callback.run();
		} catch (Throwable t) {
			NonFatalError.collectReport("Activity lifecycle block failed", t);
			if (!isFinishing()) {
				try {
					finish();
				} catch (Throwable e) {
					// ignore further errors
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		lifecycleBlockFor("onCreate", () -> {
			// Globals are set up before super.onCreate, so they exist when the superclass's
			// creation steps run.
			CardGameApplication.ensureGlobalsInitialized(SolitaireStubActivity.this);
			SolitaireStubActivity.super.onCreate(savedInstanceState);
		});
	}

	@Override
	protected void onStart() {
		lifecycleBlockFor("onStart", () -> {
			SolitaireStubActivity.super.onStart();
		});
	}

	@Override
	protected void onPause() {
		lifecycleBlockFor("onPause", () -> {
			// Unregister failures are caught separately, so super.onPause still runs.
			try {
				DisplayManager dm = (DisplayManager) Objects.requireNonNull(getSystemService(DISPLAY_SERVICE));
				dm.unregisterDisplayListener(displayListener);
			} catch (Throwable throwable) {
				NonFatalError.collectReport("Failed to unregister Display Listener", throwable);
			}
			SolitaireStubActivity.super.onPause();
			// The flag is cleared only after super.onPause returns; if that throws, it stays true.
			isResumed = false;
		});
	}

	protected long lastResumeTime;
	@Override
	protected void onResume() {
		// Set outside the guarded block, so it is recorded even if the rest of onResume fails.
		AdWhirlUtil.NonFatalError.lastResumeTimestamp = System.currentTimeMillis();
		lifecycleBlockFor("onResume", () -> {
			lastResumeTime = System.currentTimeMillis();
			SolitaireStubActivity.super.onResume();
			isResumed = true;
			try {
				DisplayManager dm = (DisplayManager) Objects.requireNonNull(getSystemService(DISPLAY_SERVICE));
				// Registering on each resume pairs with the unregister in onPause, and events
				// arrive on the main-thread handler.
				dm.registerDisplayListener(displayListener, DeviceInfoUtils.getMainThreadHandler());
			} catch (Throwable throwable) {
				NonFatalError.collectReport("Failed to register Display Listener", throwable);
			}
			// Edges are recomputed on every resume, since display changes made while paused are
			// not heard.
			updateFloatingEdges();
		});
	}

	@Override
	protected void onStop() {
		lifecycleBlockFor("onStop", () -> {
			InterstitialAdapter.getFailedAdaptersVerboseList();
			SolitaireStubActivity.super.onStop();
		});
	}

	@Override
	protected void onDestroy() {
		lifecycleBlockFor("onDestroy", () -> {
			SolitaireStubActivity.super.onDestroy();
		});
	}

	@Override
	protected void onRestart() {
		lifecycleBlockFor("onRestart", () -> {
			SolitaireStubActivity.super.onRestart();
		});
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		lifecycleBlockFor("onPostCreate", () -> {
			SolitaireStubActivity.super.onPostCreate(savedInstanceState);
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		lifecycleBlockFor("onActivityResult", () -> {
			SolitaireStubActivity.super.onActivityResult(requestCode, resultCode, data);
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logLifeCycleEvent("onConfigurationChanged: " + newConfig, null);
		super.onConfigurationChanged(newConfig);
	}

	public void logLifeCycleEvent(String message, String stage) {
	}
	
	@Override
	protected void finalize() throws Throwable {
		logLifeCycleEvent("finalize", null);
		super.finalize();
	}

	/**
	 * Walks the ContextWrapper chain to the first Activity; returns null when the chain ends in a
	 * context that is not a wrapper, such as under the application context.
	 */
	static Activity getActivityForView(View view) {
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	/**
	 * Same walk, but the first Activity found is cast to SolitaireStubActivity.
	 */
	static SolitaireStubActivity getSolitaireActivityForView(View view) {
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (SolitaireStubActivity) context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	/**
	 * Written by updateFloatingEdges; true means the content does not reach that window edge.
	 */
	boolean isLeftEdgeFloating = false;
	boolean isRightEdgeFloating = false;
	boolean isTopEdgeFloating = false;
	boolean isBottomEdgeFloating = false;

	protected boolean isResumed = false;

	private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int displayId) {

		}

		@Override
		public void onDisplayRemoved(int displayId) {

		}

		@Override
		public void onDisplayChanged(int displayId) {
			// Posted to the main thread rather than run directly inside the callback.
			DeviceInfoUtils.getMainThreadHandler().post(SolitaireStubActivity.this::updateFloatingEdges);
		}
	};

	void applyEdgeToEdgeMode() {
		Window window = getWindow();
		window.setNavigationBarColor(0x01ffffff);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
	}

	void updateFloatingEdges() {
		try {
			View decorView = getWindow().getDecorView();
			View nbb = decorView.findViewById(android.R.id.navigationBarBackground);
			// Without a navigation bar background view nothing is computed, and the flags keep
			// their previous values.
			if (nbb == null) return;
			View contentView = decorView.findViewById(android.R.id.content);
			Rect navBarRect = new Rect(nbb.getLeft(), nbb.getTop(), nbb.getRight(), nbb.getBottom());
			int[] location = new int[] {0, 0};
			// The content position is taken in window coordinates, so it can be compared with the
			// nav bar bounds inside the decor view.
			contentView.getLocationInWindow(location);
			Rect rootRect = new Rect(
					location[0],
					location[1],
					location[0] + contentView.getWidth(),
					location[1] + contentView.getHeight()
			);
			Rect frameRect = new Rect(
					decorView.getLeft(),
					decorView.getTop(),
					decorView.getRight(),
					decorView.getBottom()
			);
			// Left and top float when the content starts past 0; right when the nav bar is at or
			// beyond the content's right, or the content ends before the decor view's right;
			// bottom when the nav bar starts at or below the content. Content 0 to 1000 wide with
			// the nav bar at left 1000 gives a floating right edge.
			isLeftEdgeFloating = rootRect.left > 0;
			isTopEdgeFloating = rootRect.top > 0;
			isRightEdgeFloating = navBarRect.left >= rootRect.right ||
					rootRect.right < decorView.getRight();
			isBottomEdgeFloating = navBarRect.top >= rootRect.bottom;
		} catch (Throwable t) {
			// On any failure all four flags fall back to false.
			NonFatalError.collectReport("Unexpected failure on e2e detection", t);
			isBottomEdgeFloating = false;
			isTopEdgeFloating = false;
			isRightEdgeFloating = false;
			isLeftEdgeFloating = false;
		}
	}

	/**
	 * A square display counts as landscape, since only a strictly greater height is portrait.
	 */
	boolean isPortrait() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.heightPixels > dm.widthPixels;
	}

	static boolean isPortrait(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels > dm.widthPixels;
	}

	private static StringBuilder buf = new StringBuilder(256);

	/**
	 * Bundle extras are merged into the caller's intent; a start failure is reported and shown as
	 * a critical alert instead of being thrown.
	 */
	public void launchActivity(Intent intent, Bundle bundle) {
		try {
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			ContextCompat.startActivity(this, intent, null);
		} catch (Throwable t) {
			NonFatalError.collectReport(t);
			AdWhirlUtil.showCriticalAlert(this, t, "::startActivity::", "Unable to start activity");
		}
	}
}
