/*
 * Shows a consent prompt when the preference screen is built and records the answer. Yes stores
 * status 2 and sets the ad consent library to personalized. No stores status 3 and, when
 * D.GDPR_TRIAL_PERIOD is set, opens the shop screen. Both answers go through
 * processConsentResponse, which stores the status, refreshes the consent flags and closes the
 * screen with a back press.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragment;

import com.talsaVik.skulist.AcquireFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quameto.android.solitaire.klondike.R;

public class PrivacyFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stores the status before refreshing the flags, so the refresh sees the new value.
     */
    private void processConsentResponse(int status) {
        CardGameApplication.setPrivacyConsentStatus(status);
        CardGameApplication.updatePrivacyConsentFlags();
        Activity activity = getActivity();
        // A detached fragment has no activity; the status is still stored, but the screen is not
        // closed.
        if (activity != null) activity.onBackPressed();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Parsed as HTML so that links in the prompt become clickable spans.
        Spanned text = Html.fromHtml(getString(R.string.consent_prompt));
        Activity activity = getActivity();
        if (activity == null)
            return;

        AlertDialog.Builder builder = new MyAlertDialogBuilder(getActivity(), null);
        builder.setTitle(R.string.consent_title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 2: consent granted
                processConsentResponse(2);
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                // Refreshes the flags a second time, after the library status was set above.
                CardGameApplication.updatePrivacyConsentFlags();
            }
        });
        builder.setNegativeButton(R.string.consent_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 3: consent not granted
                processConsentResponse(3);
                if (D.GDPR_TRIAL_PERIOD) showShop();
                CardGameApplication.updatePrivacyConsentFlags();
            }
        });
        // The message view only exists once the dialog is shown, so the links are wired up after
        // show().
        AlertDialog dialog = builder.show();
        TextView msg = dialog.findViewById(android.R.id.message);
        if (msg != null) {
            msg.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void showShop() {
        try {
            Intent i = new Intent(getActivity(), SettingsActivityV2.class);
            // Uses the key PreferenceActivity reads to choose the fragment, asking the settings
            // activity to open AcquireFragment directly.
            i.putExtra(":android:show_fragment", AcquireFragment.class.getName());
            startActivity(i);
        } catch (Exception e) {
        }
    }
}
