/*
 * Tests the reminder cycle through Robolectric's alarm and notification services: pausing the game
 * arms an RTC alarm, firing that alarm posts notification id 1, and that notification's content
 * and delete intents drive what follows. The first test follows a tap through the startup screen
 * back into the game. The second walks a swipe, a boot broadcast with an overdue saved time, a
 * package-replaced broadcast and the config switch, in that order, each step relying on the alarm
 * or notification the step before left. remindersOnAgain restores the shared config flag the
 * second test clears.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Reminders: armed when the game goes to the background, posted by the alarm; a tap, a swipe, a reboot, an update. */
public class NotificationPublisherTest extends TableTestSupport {

	/**
	 * A week in milliseconds: 7 × 86,400,000 = 604,800,000.
	 */
	private static final long WEEK = 7 * 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void remindersOnAgain() {
		// The config is app-wide static state; left off, any test run afterwards would find no
		// alarm armed on pause.
		CardGameApplication.getAppConfig().getLocalNotificationsConfig().enabled = true;
	}

	/** The alarm goes off; returns the notification it posts. */
	private Notification fire() {
		// Idling the main looper lets the broadcast the alarm delivers run and post before the
		// notification is read; if nothing was posted under id 1, null comes back.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		return shadowOf(notifications).getNotification(1);
	}

	private void assertArmedAt(long from, long delay) {
		// The app reads the clock somewhere between `from` and now, so the trigger must lie in
		// [from + delay, now + delay]; e.g. paused at t with a week's delay, it falls between t +
		// WEEK and the current time + WEEK.
		long at = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(at >= from + delay && at <= System.currentTimeMillis() + delay);
	}

	@Test
	public void aGameLeftForAWeekIsRemindedAndATapReturnsToIt() throws Exception {
		start(KlondikeActivity.class);
		long paused = System.currentTimeMillis();
		controller.pause();
		// RTC rather than RTC_WAKEUP: the reminder does not wake a sleeping device.
		assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
		assertArmedAt(paused, WEEK);

		Notification reminder = fire();
		assertEquals("com.quameto.solitaire.notification.channel", reminder.getChannelId());
		Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
		// The -1 default makes a missing extra fail the assertion below.
		int index = tap.getIntExtra("Index", -1);
		// a standard game just dealt: try Vegas scoring, or the cards are on the table
		assertTrue(index == 3 || index == 5);
		assertEquals(app.getString(index == 3 ? R.string.tryVegas : R.string.cardsOnTable),
				reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Robolectric.buildActivity(StartupV2.class, tap).setup();
		Intent next = null;
		// Starting the game is asynchronous, so this polls up to 200 × 50 ms = 10 s, idling the
		// looper each round and skipping started activities that are not the game.
		for (int i = 0; i < 200 && (next == null || !next.getComponent().getClassName().equals(KlondikeActivity.class.getName())); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			next = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(KlondikeActivity.class.getName(), next.getComponent().getClassName());
		// Index 3 opens the game with the Vegas option; index 5 opens it with an empty option.
		assertEquals(index == 3 ? "Vegas" : "", next.getStringExtra("Option"));
	}

	@Test
	public void aSwipeOrARebootArmsItAgainAnUpdateTakesItAwayTheConfigTurnsItOff() throws Exception {
		start(KlondikeActivity.class);
		controller.pause();
		Notification reminder = fire();

		long swiped = System.currentTimeMillis();
		// The delete intent is what a swipe sends; it re-arms the reminder a week from the swipe.
		reminder.deleteIntent.send();
		ShadowLooper.idleMainLooper();
		assertArmedAt(swiped, WEEK);

		// the reminder's time passed while the device was off: it comes 5 s after the start
		prefs().edit().putLong("NotificationTime", swiped - 1000).commit();
		long booted = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertArmedAt(booted, 5000);

		// The boot alarm posts a reminder again, so the update below has one to remove.
		assertNotNull(fire());
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		ShadowLooper.idleMainLooper();
		// The package-replaced broadcast takes notification 1 away.
		assertNull(shadowOf(notifications).getNotification(1));

		controller.resume().pause();
		// While the config is on, a resume and pause arm a fresh alarm; once it is off, the same
		// cycle leaves no alarm at all, not even this one.
		assertNotNull(alarms.peekNextScheduledAlarm());
		CardGameApplication.getAppConfig().getLocalNotificationsConfig().enabled = false;
		controller.resume().pause();
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
