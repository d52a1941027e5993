package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quameto.android.solitaire.klondike.R;

/**
 * Asks for the privacy consent on start when none is stored and the user may be in the EEA. The
 * answer is stored as the privacy consent status, as the privacy settings store it: 2 granted, 3
 * refused; a refusal restricts analytics, Play Games and ad personalisation (the D.GDPR_ flags).
 */
public class ConsentRequestActivity extends Activity {
    static final String PREF_CONSENT_STATUS = "privacyConsentStatus";

    public static void validateConsentStatus(Activity activity) {
        if (CardGameApplication.getAppPrefs().getInt(PREF_CONSENT_STATUS, 0) == 0
                && ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
            activity.startActivity(new Intent(activity, ConsentRequestActivity.class));
        }
    }

    public static void updatePrivacyConsentFlags() {
        boolean refused = CardGameApplication.getAppPrefs().getInt(PREF_CONSENT_STATUS, 0) == 3;
        D.GDPR_FIREBASE_RESTRICTION = refused;
        D.GDPR_GPS_RESTRICTION = refused;
        D.GDPR_TRIAL_PERIOD = refused;
        if (CardGameApplication.interstitialAdManager != null) {
            CardGameApplication.interstitialAdManager.setRestrictions(refused);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.consent_title)
                .setMessage(Html.fromHtml(getString(R.string.consent_prompt), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.yes, (dialog, which) -> answer(2))
                .setNegativeButton(R.string.consent_no, (dialog, which) -> answer(3))
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void answer(int status) {
        CardGameApplication.setPrivacyConsentStatus(status);
        ConsentInformation.getInstance(this).setConsentStatus(status == 2 ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
        updatePrivacyConsentFlags();
        finish();
    }
}
