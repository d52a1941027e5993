package com.adwhirl;

import android.content.Context;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reports ad events for one placement to a remote hint service and passes the JSON reply back
 * through a listener. The app compat value, version code and device id are read once in the
 * constructor. send starts a new thread for each event, and that thread builds the request, posts
 * it and hands the parsed reply to the ready listener on the same background thread.
 */
class Optimizer {

    private final String placementName = "Interstitial";
    private final int formatId = 2;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int compat;
    private final int versionCode;
    /**
     * Read once at construction and sent with every report.
     */
    private String did;

    interface MapKeys {
        String compat = "compat";
        String versionCode = "versionCode";
        String aid = "aid";
        String did = "did";
        String Event = "Event";
        String placementName = "placementName";
        String formatId = "formatId";
        String providerId = "providerId";
        String event = "event";
    }

    /**
     * Numeric codes written into the event field of the request. The codes are 0, 1 and 3, with no
     * 2.
     */
    static class Event {
        static final int failed = 0;
        static final int shown = 1;
        static final int click = 3;
    }
    Optimizer(Context context) {
        compat = AdWhirlUtil.getCompat(context);
        versionCode = AdWhirlUtil.getVersion(context);
        did = DeviceInfoUtils.getDeviceId(context);

        AdapterLog.d("Ads::Optimizer",
                String.format(Locale.US, "Creating instance Optimizer: aid = %s, versionCode = %s, compat = %s, did = %s, formatId = %d",
                        AdWhirlManager.getAdWhirlKey(), versionCode, compat, did, formatId));
    }

    /**
     * Returns at once. The network work runs on a new thread for each call, so rapid events lead
     * to parallel requests.
     */
    void send(int event, int providerId) {
        AdapterLog.d("Ads::Optimizer",
                String.format(Locale.US, "Sending report for Optimizer: event = %d, providerId = %d, formatId = %d", event, providerId, formatId));
        try {
            new Thread("Solitaire.OptimizerConnect") {
                @Override
                public void run() {
                    connect(event, providerId);
                }
            }.start();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }

    /**
     * The request nests the event under "Event", for example {versionCode, aid, compat, did,
     * Event:{placementName:"Interstitial", formatId:2, providerId, event}}.
     */
    private void connect(int event, int providerId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MapKeys.versionCode, versionCode);
            jsonObject.put(MapKeys.aid, AdWhirlManager.getAdWhirlKey());
            jsonObject.put(MapKeys.compat, compat);
            jsonObject.put(MapKeys.did, did);

            JSONObject event_json = new JSONObject();
            event_json.put(MapKeys.placementName, placementName);
            event_json.put(MapKeys.formatId, formatId);
            event_json.put(MapKeys.providerId, providerId);
            event_json.put(MapKeys.event, event);
            jsonObject.put(MapKeys.Event, event_json);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Error creating JSON string", e);
            // A JSON build failure still calls the listener, but with a null hint, which the
            // manager's listener ignores.
            mOnReadyListener.onReady(null);
            return;
        }
        try {
            // Blocks this worker thread until the post returns, which is why send never calls this
            // method directly.
            String responseString = AdWhirlUtil.serverPost("https://optimizer.example/gethint.php", jsonObject.toString());
            JSONObject ret = new JSONObject(responseString);
            // The listener runs on this background thread, not the main thread, so receivers must
            // hand the hint off themselves.
            mOnReadyListener.onReady(ret);
        } catch (Exception e) {
            // network and parsing errors are ignored
        } catch (Throwable t) {
            // Only non-Exception throwables, such as Errors, reach this report. A failed post or
            // an unparsable reply is silently dropped, and the listener is not called.
            AdWhirlUtil.NonFatalError.collectReport("Optimizer failed", t);
        }
    }

    void setOnReadyListener(OnReadyListener listener) {
        mOnReadyListener = listener;
    }

    /**
     * Must be set before the first send. connect calls it without a null check.
     */
    private OnReadyListener mOnReadyListener;
    public interface OnReadyListener {
        void onReady(JSONObject hint);
    }
}
