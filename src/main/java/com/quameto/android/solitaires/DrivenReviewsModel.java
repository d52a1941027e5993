/*
 * Tracks in-app review requests in shared preferences and reports the user's answer to a server.
 * processReviewRequest can raise a one-shot pending flag from a server JSON reply, which
 * isReviewRequestPending reads and clears; a separate visibility flag marks whether the request is
 * shown. When the user acts, reportUserAction hides the request, stores the serialized status as
 * pending and starts a background thread that posts it. The thread retries every two minutes with
 * whatever status is pending by then, until a post succeeds or throws IllegalArgumentException.
 * launchReviewAction opens the app's store page.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import org.json.JSONObject;

public enum DrivenReviewsModel {
    drivenReviewsModel;

    String getPendingStatus() {
        return CardGameApplication.getAppPrefs().getRawPrefs()
                .getString("reviewStatusPending", null);
    }

    synchronized void setPendingStatus(String pendingStatus) {
        CardGameApplication.getAppPrefsEditor().putString("reviewStatusPending", pendingStatus).apply();
    }

    void sendPendingStatus() {
        sendPendingStatus(null);
    }

    /**
     * Clears the stored status only if it still equals the one just posted, so a newer status
     * saved while the post was in flight stays for the next send. Being synchronized like
     * setPendingStatus keeps the compare and the clear from interleaving with a write.
     */
    private synchronized void clearPendingStatus(String sent) {
        if (sent.equals(getPendingStatus())) setPendingStatus(null);
    }

    /**
     * A null argument falls back to the stored pending status. If neither exists, no thread is
     * started.
     */
    void sendPendingStatus(String reviewStatus) {
        if (reviewStatus == null) {
            reviewStatus = getPendingStatus();
        }
        if (reviewStatus == null) return;
        String json = reviewStatus;
        new Thread(() -> {
            String status = json;
            // After a failure the loop re-reads the stored status, so a replaced status is sent
            // instead, and a cleared one ends the thread.
            while (status != null) {
                try {
                    AdWhirlUtil.serverPost(CommunicationTube.serverUrl("https://cardgames.example/reviewRequestStatus"), status);
                    clearPendingStatus(status);
                    return;
                } catch (IllegalArgumentException e) {
                    return;
                } catch (Throwable e) {
                    // retry later with whatever status is pending by then
                    try {
                        // 120000 ms is two minutes between attempts.
                        Thread.sleep(120000);
                    } catch (Throwable ee) {
                    }
                }
                status = getPendingStatus();
            }
        }, "Solitaire.Reviews").start();
    }

    public void processReviewRequest(JSONObject jsonObject) {
        if (!jsonObject.has("askForReview")) return;

        try {
            // True raises the pending flag. False only clears the visibility flag and leaves any
            // pending flag as it is.
            if (jsonObject.getBoolean("askForReview")) {
                // make review request visible
                CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestPending", true).apply();
            } else {
                // cancel previous review request if any
                CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestVisible", false).apply();
            }
        } catch (Throwable e) {
            // getBoolean throws when the value is not a boolean. The error is reported and no
            // preference changes.
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }

    void reportUserAction(Context context, int status, String status_text) {
        setReviewRequestVisibility(false);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // player_id stays null when no Google account is signed in, and default Gson leaves null
        // fields out of the JSON.
        String player_id = (account != null) ? account.getId() : null;

        Gson gson = new Gson();
        String json = gson.toJson(new ReviewRequestStatus(status, player_id, status_text));
        // Stored before sending, so a failed post leaves the status in preferences for
        // sendPendingStatus() to resend later.
        setPendingStatus(json);
        sendPendingStatus(json);
    }

    void reportUserAction(Context context, int status) {
        reportUserAction(context, status, null);
    }

    void reportFeedback(Context context, String feedback) {
        reportUserAction(context, ReviewRequestStatus.REVIEW_FEEDBACK, feedback);
    }

    /**
     * Read-once: a true result also resets the flag, so a second call returns false until the flag
     * is raised again.
     */
    boolean isReviewRequestPending() {
        boolean pending = CardGameApplication.getAppPrefs().getBoolean("reviewRequestPending", false);
        if (pending) CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestPending", false).apply();
        return pending;
    }

    public boolean isReviewRequestAllowed() {
        // Defaults to allowed when the key was never written.
        return CardGameApplication.getAppPrefs().getBoolean("klondikereviewRequestEnable", true);
    }

    public void setReviewRequestVisibility(boolean visible) {
        CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestVisible", visible).apply();
    }

    public boolean getReviewRequestVisibility() {
        return CardGameApplication.getAppPrefs().getBoolean("reviewRequestVisible", false);
    }

    public void launchReviewAction(Activity activity) {
        String storeName = Utils.getStoreName();
        int store;
        switch (storeName) {
            case ".amzn": store = 0; break;
            case ".smng": store = 1; break;
            case ".huaw": store = 2; break;
            case ".gplay": store = 3; break;
            default: store = -1; break;
        }
        Utils.openMarketWithAlternativeUrl(
                activity,
                ((store != 0) ? "market://details?id=" : "amzn://apps/android?p=") + "com.quameto.android.solitaire.klondike",
                "http://play.google.com/store/apps/details?id=com.quameto.android.solitaire.klondike");
    }

    @Keep
    static class ReviewRequestStatus {
        static final int REVIEW_FEEDBACK = 2;   // user shared his feedback

        final String game = "klondike";
        final String device_id;
        final int player_domain = 2;
        final int status;
        String player_id;
        String status_text;

        ReviewRequestStatus(int status, String player_id, String status_text) {
            device_id = DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
            this.status = status;
            this.player_id = player_id;
            // Empty text is treated like null, so the field is left out of the JSON.
            if ((status_text != null) && !status_text.isEmpty()) {
                this.status_text = status_text;
            }
        }
    }
}
