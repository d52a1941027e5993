package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.app.Fragment;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.Preference;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Opens a page of the settings as a user does: Options, then a tap on the page's header. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestSupport {

	protected static SettingsActivityV2 openPage(int headerTitle) {
		return openPageController(headerTitle).get();
	}

	/** Opens a page as openPage does, keeping the controller that can recreate the activity. */
	protected static ActivityController<SettingsActivityV2> openPageController(int headerTitle) {
		ActivityController<SettingsActivityV2> controller = Robolectric.buildActivity(SettingsActivityV2.class).setup().visible();
		ListView headers = controller.get().getListView();
		ListAdapter adapter = headers.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			if (header.titleRes == headerTitle) {
				headers.performItemClick(adapter.getView(i, null, headers), i, adapter.getItemId(i));
			}
		}
		ShadowLooper.idleMainLooper();
		return controller;
	}

	protected static SettingsFragment page(SettingsActivityV2 activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof SettingsFragment) return (SettingsFragment) fragment;
		}
		return null;
	}

	/** A tap on the entry of the preference with that key. */
	protected static Preference tap(SettingsActivityV2 activity, String key) {
		Preference preference = page(activity).findPreference(key);
		preference.performClick();
		ShadowLooper.idleMainLooper();
		return preference;
	}

	/** A tap on a list setting, then on its entry at that position. */
	protected static void choose(SettingsActivityV2 activity, String key, int position) {
		tap(activity, key);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		ShadowLooper.idleMainLooper();
	}
}
