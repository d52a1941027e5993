/*
 * Runs the banner rotation of one placement inside a FrameLayout, using the view's post queue.
 * rotate picks a ration, builds its adapter by reflection and calls handle. The adapter answers
 * either through onAdReady, which shows the banner via ViewAdRunnable and schedules the next
 * rotation, or through rollover, which tries the next ration. A failure counter makes a full round
 * of failures wait one cycle instead of retrying at once.
 */
package com.adwhirl;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adwhirl.adapters.AdWhirlAdapter;
import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.adapters.FaceBookAdapter;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;

import java.lang.ref.WeakReference;

/**
 * Banner area of a placement: it asks the placement's rations in turn for a banner, shows the one
 * that arrives, and asks again every extra.cycleTime seconds.
 */
public class AdWhirlLayout extends FrameLayout {
    private static final String TAG = "Ads::AdWhirlLayout";

    /** Banner size index: 0 320x50, 1 468x50, 2 728x90 (by the screen width). */
    public static int AD_size;

    public final WeakReference<Activity> activityReference;
    public Extra extra;
    public AdWhirlInterface adWhirlInterface;

    private final AdPlacementInfo placement;
    private AdWhirlAdapter shownAdapter;
    /**
     * Failures since the last shown banner or the last wait, compared against the ration count in
     * rollover.
     */
    private int failuresInRow;

    public interface AdWhirlInterface {
        void onBannerShown(AdWhirlLayout layout);
    }

    private final Runnable nextBanner = this::rotate;

    public AdWhirlLayout(Activity activity, AdWhirlManager manager, String placementName) {
        super(activity);
        activityReference = new WeakReference<>(activity);
        placement = manager.adPlacementInfo(placementName);
        extra = placement != null ? placement.getExtra() : new Extra();
        float widthDp = activity.getResources().getConfiguration().screenWidthDp;
        // This field is static, so the last layout built sets it for all layouts; e.g. a 500 dp
        // wide screen gives 1.
        AD_size = widthDp >= 728 ? 2 : widthDp >= 468 ? 1 : 0;
        // Without a placement nothing is ever posted, so rotate never runs with a null placement.
        if (placement != null) post(nextBanner);
    }

    private void rotate() {
        // The fail callback does nothing, so disabled rations passed over in the lap are not
        // counted as failures here.
        Ration ration = placement.getNextRation(type -> { });
        // Only type 22 has a banner adapter; any other type is logged and counts as a failure.
        String name = ration.type == 22 ? FaceBookAdapter.class.getName() : null;
        if (name == null) {
            AdapterLog.e(TAG, "no banner adapter for ration type " + ration.type);
            rollover();
            return;
        }
        try {
            AdWhirlAdapter adapter = Class.forName(name).asSubclass(AdWhirlAdapter.class)
                    .getConstructor(AdWhirlLayout.class, Ration.class).newInstance(this, ration);
            adapter.handle();
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Unable to create banner adapter " + name, t);
            rollover();
        }
    }

    /** Tries the next ration; after a failure of every ration, waits for the next cycle. */
    public void rollover() {
        // Cancels any pending rotation so that at most one is queued at a time.
        removeCallbacks(nextBanner);
        // E.g. with 3 rations, the first two failures retry at once, and the third resets the
        // counter and waits cycleTime (30 s by default) before the next lap.
        if (++failuresInRow < placement.getRationsList().size()) {
            post(nextBanner);
        } else {
            failuresInRow = 0;
            postDelayed(nextBanner, extra.cycleTime * 1000L);
        }
    }

    public void onAdReady(AdWhirlAdapter adapter, ViewAdRunnable viewAdRunnable) {
        failuresInRow = 0;
        // The old adapter is told its view is going away; the same adapter showing again is not
        // told.
        if (shownAdapter != null && shownAdapter != adapter) shownAdapter.didRemoveView();
        shownAdapter = adapter;
        post(viewAdRunnable);
        removeCallbacks(nextBanner);
        postDelayed(nextBanner, extra.cycleTime * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextBanner);
        super.onDetachedFromWindow();
    }

    /** Shows a banner view centred, at its size in dp. */
    public static class ViewAdRunnable implements Runnable {
        private final WeakReference<AdWhirlLayout> layoutReference;
        private final ViewGroup adView;
        private final int widthDp;
        private final int heightDp;

        public ViewAdRunnable(AdWhirlLayout layout, ViewGroup adView, int widthDp, int heightDp) {
            layoutReference = new WeakReference<>(layout);
            this.adView = adView;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }

        @Override
        public void run() {
            AdWhirlLayout layout = layoutReference.get();
            if (layout == null) return;
            layout.removeAllViews();
            // A view can have only one parent, so it is detached from any earlier parent before
            // being added.
            if (adView.getParent() instanceof ViewGroup) ((ViewGroup) adView.getParent()).removeView(adView);
            layout.addView(adView, new FrameLayout.LayoutParams(px(layout, widthDp), px(layout, heightDp), Gravity.CENTER));
            layout.setVisibility(View.VISIBLE);
            if (layout.adWhirlInterface != null) layout.adWhirlInterface.onBannerShown(layout);
        }

        private static int px(AdWhirlLayout layout, int dp) {
            // Converts dp to pixels by the display density, e.g. 50 dp at density 2.0 gives 100.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, layout.getResources().getDisplayMetrics());
        }
    }
}
