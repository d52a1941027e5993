package com.quameto.android.solitaires;

import android.os.Bundle;
import android.view.MenuItem;

import com.quameto.android.solitaire.klondike.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings: a list of headers (res/xml/pref_headers.xml) whose entries open the settings pages,
 * the high scores, the privacy consent and the shop. The extra "header" (a settings page: appearance,
 * gameplay, other, backup or advanced) opens that page at once, with "scrollTo" (a preference key).
 */
public class SettingsActivityV2 extends AppCompatPreferenceActivity {
    private static final String SETTINGS_FRAGMENT = "com.quameto.android.solitaires.SettingsFragment";
    private static final Set<String> FRAGMENTS = new HashSet<>(Arrays.asList(SETTINGS_FRAGMENT,
            "com.quameto.android.solitaires.PrivacyFragment",
            "com.quameto.android.solitaires.HighScoreTableFragment",
            "com.talsaVik.skulist.AcquireFragment"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String header = getIntent().getStringExtra("header");
        if (header != null && !getIntent().hasExtra(EXTRA_SHOW_FRAGMENT)) {
            Bundle args = new Bundle();
            args.putString("settings", header);
            args.putString("scrollTo", getIntent().getStringExtra("scrollTo"));
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, SETTINGS_FRAGMENT)
                    .putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, args)
                    .putExtra(EXTRA_NO_HEADERS, true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return FRAGMENTS.contains(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
