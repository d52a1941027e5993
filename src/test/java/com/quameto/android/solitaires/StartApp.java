/*
 * Runs the app under Robolectric and asserts nothing. It creates each content provider from the
 * manifest, chooses the activity from the activity system property or from the launcher intent,
 * then builds and shows it. It drains the main looper for about two seconds, writes a PNG of what
 * is visible and prints the texts. A showing dialog takes the activity window's place in the
 * screenshot, and its texts are printed separately after the activity's.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app as its host does, under Robolectric. The application
 * class named in the manifest is created first, then the launcher activity, or the declared activity
 * given as -Dactivity=CLASS. It saves a screenshot of the window under target/screens/ and prints
 * the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		// The content providers of the manifest are created as the system does at the app's start.
		ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
		// A null array, as for a manifest with no providers, is replaced by an empty one so the
		// loop is skipped.
		for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
			// create(p) passes the manifest's ProviderInfo, so each provider is attached under its
			// declared authority.
			Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
		}
		// Set with -Dactivity; an empty value counts as absent and falls back to the launcher.
		String name = System.getProperty("activity");
		Intent intent;
		if (name == null || name.isEmpty()) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// With no launcher activity declared, the run prints why and ends without failing.
			if (intent == null) {
				System.out.println("could not start the launcher: the manifest declares no launcher activity yet");
				return;
			}
			name = intent.getComponent().getClassName();
		} else {
			// setClassName against the app's package lets any declared activity be named, whether
			// or not it is the launcher.
			intent = new Intent().setClassName(app, name);
		}
		Class<? extends Activity> cls;
		try {
			// asSubclass throws ClassCastException for a class that is not an Activity; only a
			// missing class is printed and returned from.
			cls = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("could not start " + name + ": its class is not in the build yet");
			return;
		}
		// visible() attaches the window so its views are laid out and have a size for the
		// screenshot.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		// Layouts inflated on a background thread arrive on the main looper a little later.
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of a 100 ms sleep followed by an idle give background work about two
			// seconds to post its results.
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("started: " + name);
		View root = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			root = dialog.getWindow().getDecorView();
		}
		shot(root, cls.getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		// Compared by identity: root differs from the decor view only when a showing dialog took
		// its place.
		if (root != activity.getWindow().getDecorView()) {
			System.out.println("dialog:");
			printTexts(root);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void shot(View v, String name) throws Exception {
		// Each side is at least 1 because createBitmap throws on a zero size, which a view that
		// was never laid out would give.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		// The path is relative to the working directory; if the directory already exists, mkdirs
		// returns false and that result is ignored.
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("screenshot: " + f.getPath());
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Empty texts are left out of the output.
			if (t != null && t.length() > 0) {
				System.out.println("text: " + t);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Recurses depth first, so texts print in view-tree order.
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
