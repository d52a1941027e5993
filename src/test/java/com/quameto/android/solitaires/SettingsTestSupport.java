package com.quameto.android.solitaires;

import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Opens a page of the settings as a user does: Options, then a tap on the page's header. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestSupport {

	protected static SettingsActivityV2 openPage(int headerTitle) {
		SettingsActivityV2 options = Robolectric.buildActivity(SettingsActivityV2.class).setup().visible().get();
		ListView headers = options.getListView();
		ListAdapter adapter = headers.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			if (header.titleRes == headerTitle) {
				headers.performItemClick(adapter.getView(i, null, headers), i, adapter.getItemId(i));
			}
		}
		ShadowLooper.idleMainLooper();
		return options;
	}
}
