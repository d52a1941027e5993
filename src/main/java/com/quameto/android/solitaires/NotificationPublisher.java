/*
 * Schedules and posts one local reminder notification for the solitaire app, using AlarmManager
 * and SharedPreferences. The stored "NotificationTime" is the wall-clock trigger time.
 * scheduleNotification picks message text from saved game state, builds the Notification, wraps it
 * in a broadcast back to this receiver, and sets an RTC alarm for that time. When the alarm fires,
 * onReceive posts the carried notification under id 1. Dismissing it sends a restart broadcast,
 * which stores a new time from "Delay" and reschedules. After boot, an overdue stored time is
 * moved five seconds ahead before rescheduling.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayList;
import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver {	
    private static final CharSequence NOTIFICATION_CHANNEL_NAME = "klondike";

	/**
	 * Message string resources indexed 0 to 7. calculateContent uses the same index into options,
	 * so both arrays must keep the same length and order.
	 */
	private final int[] messages = new int[]{R.string.vegasOffer,   R.string.vegasContinue, 
			                                 R.string.vegasRecoup,  R.string.tryVegas, 
			                                 R.string.newHiScore,   R.string.cardsOnTable, 
			                                 R.string.continueGame, R.string.tryMultiplay};
	/**
	 * Tags passed to the launched activity as "Option". Indexes with an empty string have no tag.
	 */
	private final String[] options = new String[]{"VegasOffer", "", "", "Vegas", "", "", "", "Multiplay"};
	/**
	 * Only the boolean constructor sets this. When true, the multiplay message at index 7 becomes
	 * a candidate in Klondike mode.
	 */
	private boolean mMultiplayEnabled = false;
	
	public NotificationPublisher() {	
	}
	
	public NotificationPublisher(boolean multiplayEnabled) { 
		mMultiplayEnabled = multiplayEnabled; 
	}
	
	/**
	 * Stores an absolute wall-clock time, which scheduleNotification reads as the RTC trigger time.
	 * A negative delay leaves the stored "Delay" unchanged.
	 */
	public void storeNotificationTime(long notificationTime, long delay) {
		// Both keys go through one editor, so the single apply() below commits them together.
		SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();	
    	
    	if (delay >= 0)
    		editor.putLong("Delay", delay);
    	
    	editor.putLong("NotificationTime", notificationTime).apply();    	
	}

	/**
	 * Passes a negative delay, so the stored "Delay" is kept.
	 */
	public void storeNotificationTime(long notificationTime) {
		storeNotificationTime(notificationTime, -1);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CardGameApplication.SolitairePreferences preferences = CardGameApplication.getAppPrefs();
        long notificationTime;
		// A null action is mapped to an empty string so the switch on a String cannot throw.
		// Unknown actions match no case and do nothing.
		switch(action != null ? action : "") {
			case Intent.ACTION_BOOT_COMPLETED:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    if (preferences.getBoolean("localNotificationsConfig", false)) {
						notificationTime = preferences.getLong("NotificationTime", 0);
						long currTime = System.currentTimeMillis();
						// Zero means no time was ever stored, and it is passed on unchanged. For
						// example, a time 1000 ms in the past is replaced by now + 5000.
						if (notificationTime < currTime && notificationTime != 0) {
							// Start notification 5 sec. later
							notificationTime = currTime + 5000;
							storeNotificationTime(notificationTime);
						}
						scheduleNotification(context, false);
					}
				}
				break;
            // Only the shown notification with id 1 is removed here; no alarm is set or cancelled.
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Any failure while cancelling is swallowed
                try {
                    cancelCurrentNotification(context);
                } catch (Throwable ignored) {
                }

				break;
			case "com.quameto.restartNotification":
				// Reached from the notification's delete intent: the next reminder is set to the
				// stored delay from now, defaulting to 14 days.
				notificationTime = preferences.getLong("Delay", 14 * DateUtils.DAY_IN_MILLIS) + System.currentTimeMillis();				
				storeNotificationTime(notificationTime);

				// Setting an alarm with an equal PendingIntent replaces the earlier alarm, so only
				// one reminder stays pending.
				cancelCurrentNotification(context);
				scheduleNotification(context, false);
				break;
			// Alarm delivery. The prebuilt Notification arrives as a Parcelable extra and is
			// posted unchanged; a missing manager or extra ends silently.
			case "com.quameto.solitaire.notification":
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager == null)
					return;

				Notification notification = intent.getParcelableExtra("notification");
				if (notification == null)
					return;
				
				// Defaults to 0 if absent. scheduleNotification always supplies 1, which is the id
				// cancelCurrentNotification removes.
				int id = intent.getIntExtra("notification-id", 0);
				notificationManager.notify(id, notification);
				break;
		}
	}
	
	/**
	 * The cancel path builds the same intent without extras; it still matches the scheduled
	 * PendingIntent because intent matching ignores extras, and request code 0 is shared.
	 */
	public void scheduleNotification(Context context, boolean cancel) {       
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.setAction("com.quameto.solitaire.notification");
        if (!cancel) {
            // Text is chosen when the alarm is set, not when it fires, so it reflects game state
            // at scheduling time.
            NotificationParams notifiParams = calculateContent(context);
            notificationIntent.putExtra("notification-id", 1);
            // getNotification returns null when there is no NotificationManager; onReceive then
            // drops the alarm without posting.
            notificationIntent.putExtra("notification", getNotification(context, notifiParams));
        }

        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with request code
        // 0, so the latest notification is delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        	return;
        
        if (cancel) 
        	alarmManager.cancel(pendingIntent);
        else {
            CardGameApplication.SolitairePreferences appPrefs = CardGameApplication.getAppPrefs(); 
        	// RTC, not RTC_WAKEUP, so the alarm does not wake a sleeping device. A missing time
        	// reads as 0.
        	alarmManager.set(AlarmManager.RTC, appPrefs.getLong("NotificationTime", 0), pendingIntent);
        }
    }	
	
	public void cancelCurrentNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        	return;

        try {
        	// Id 1 matches the id put on the alarm intent in scheduleNotification.
        	notificationManager.cancel(1);
        } catch(Exception e) {
        	e.printStackTrace();
        }		
	}

    private NotificationParams calculateContent(Context context) {
    	CardGameApplication.SolitairePreferences appPrefs = CardGameApplication.getAppPrefs();
    	// Candidate message indexes; one of them is chosen uniformly at random.
    	ArrayList<Integer> contentIndexes = new ArrayList<>(4);
    	int index;
    	
    	// Parameters for content calculation
    	// Vegas mode is EnableVegas
        boolean enableVegas  = appPrefs.getBoolean("Vegas", false);    
        // Klondike mode is EnableClassics
        boolean enableClassics  = appPrefs.getBoolean("Klondike", false);       
        boolean isGameFinished   = appPrefs.getBoolean("GameFinished", false);
        int hiScore         = appPrefs.getInt("HiScore", 0);
        int bankValue       = appPrefs.getInt("BankValue", 0);
        int moves           = appPrefs.getInt("Moves", 0);

        // For example, Klondike with Vegas on, bank 50, 12 moves and multiplay off gives
        // candidates [0, 1, 6], each with probability 1/3.
        if(enableClassics) {                
        	if (mMultiplayEnabled)
        		contentIndexes.add(7);
        	
        	if(enableVegas) {
                contentIndexes.add(0);
                if(bankValue > 0) 
                	contentIndexes.add(1);
                else 
                	contentIndexes.add(2);
            }
            else 
            	contentIndexes.add(3);
        }
        else if(hiScore > 0) 
        	contentIndexes.add(4);
        
        // One of 5 or 6 is always added, so the list is never empty and nextInt always gets a
        // positive bound.
        if(isGameFinished || moves == 0) 
        	contentIndexes.add(5);
        else
            contentIndexes.add(6);

        index = contentIndexes.get(new Random().nextInt(contentIndexes.size()));
        
        // Message 4 is a format string that takes the high score as its argument.
        if(index == 4) {
        	String text = context.getString(messages[4], hiScore);
        	return new NotificationParams(4, text, options[4]);
        } 
        else
        	return new NotificationParams(index, context.getString(messages[index]), options[index]);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification getNotification(Context context, NotificationParams params) {
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        	return null;				
        
        String channelId = "com.quameto.solitaire.notification.channel";
    
        // Runs on each build. Registering an existing channel id again keeps the user's settings
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            // Register the channel with the system
        	notificationManager.createNotificationChannel(channel);
		}
    	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);		        
        // Tapping opens StartupV2 with the chosen option and index so it can react to the
        // reminder.
        Intent intent = new Intent(context, StartupV2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("StartFromNotification", true);
        intent.putExtra("Option", params.option);
        intent.putExtra("Index", params.index);
               
        Intent restartNotificationIntent = new Intent(context, NotificationPublisher.class);
        restartNotificationIntent.setAction("com.quameto.restartNotification");


        // FLAG_ONE_SHOT lets the tap intent be used only once.
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        // FLAG_CANCEL_CURRENT replaces any previous delete broadcast with this one.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, restartNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		builder.setContentText(params.text);
		builder.setSmallIcon(R.drawable.notifiicon);
		builder.setContentIntent(activity);
		builder.setDeleteIntent(broadcast);
		// Auto-cancel removes the notification on tap without sending the delete intent, so the
		// restart broadcast runs only on dismissal.
		builder.setAutoCancel(true);

		return builder.build();
	}
    
    /**
     * Immutable carrier for the chosen index, its resolved text and its option tag.
     */
    private static class NotificationParams {
    	public final int index;
    	public final String text;
		public final String option;

		NotificationParams(int i, String t, String o) {
    		index = i;
    		text = t;
    		option = o;
    	}    		
    }
}
