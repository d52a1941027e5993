package com.adwhirl;

import static org.junit.Assert.assertEquals;

import com.adwhirl.util.MyHandler;
import com.quameto.android.solitaires.CardGameApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * How the interstitial placement picks its next network, and how its scheduler holds work while
 * the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

	@Test
	public void rationsAreServedInTurnAndTheHintSteersThem() throws Exception {
		AdPlacementInfo placement = CardGameApplication.getAdWhirlManager().adPlacementInfo("Interstitial");
		List<Integer> failed = new ArrayList<>();
		assertEquals(1, placement.getNextRation(failed::add).type);
		assertEquals(22, placement.getNextRation(failed::add).type);
		assertEquals(1, placement.getNextRation(failed::add).type);

		// The optimizer asks for Facebook next, then turns AdMob off: AdMob is skipped and reported.
		placement.parseHint(new JSONObject("{\"providerId\":22}"));
		assertEquals(22, placement.getNextRation(failed::add).type);
		placement.parseHint(new JSONObject("{\"disabled\":[1]}"));
		for (int i = 0; i < 3; i++) {
			assertEquals(22, placement.getNextRation(failed::add).type);
		}
		assertEquals(List.of(1, 1), failed);
	}

	@Test
	public void pausedSchedulerRunsDueTasksOnResumeUnlessRemoved() {
		MyHandler handler = new MyHandler();
		List<String> ran = new ArrayList<>();
		Runnable a = () -> ran.add("a");
		Runnable b = () -> ran.add("b");
		handler.postDelayed(a, 1000);
		handler.postDelayed(b, 2000);
		handler.pause();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(List.of(), ran);

		handler.removeCallbacks(b);
		handler.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("a"), ran);
	}

	@Test
	public void aTaskDeferredWhilePausedWaitsWhenPausedAgainBeforeItRuns() {
		MyHandler handler = new MyHandler();
		List<String> ran = new ArrayList<>();
		handler.postDelayed(() -> ran.add("a"), 1000);
		handler.pause();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		// back in the background right after coming back: the task still waits
		handler.resume();
		handler.pause();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(), ran);

		handler.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("a"), ran);
	}
}
