package com.quameto.android.solitaires;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Remote messages from the card games server, fetched once per start on a thread of their own: a
 * review request (DrivenReviewsModel), news items kept in the preferences for NewsScreen, and
 * actions run through Utils.urlActionExecute. The id of the last message received is kept, so that
 * the server only sends newer ones.
 */
enum CommunicationTube {
	communicationTube;

	static final String MESSAGES_URL = "https://cardgames.example/messages";

	private String lastMessageId = "";

	/**
	 * The card games server's address, or the one the "cardgames.server" setting names (runs and
	 * tests point it at a server on this machine).
	 */
	static String serverUrl(String url) {
		String server = System.getProperty("cardgames.server");
		return server == null ? url : url.replace("https://cardgames.example", server);
	}

	void restoreState() {
		lastMessageId = CardGameApplication.getAppPrefs().getString("klondikeLastMessageId", "");
	}

	final Runnable getRemoteMessagesAsync = () -> new Thread(this::getRemoteMessages, "Solitaire.Messages").start();

	private void getRemoteMessages() {
		Context ctx = CardGameApplication.getAppContext();
		HttpURLConnection connection = null;
		try {
			String url = Uri.parse(serverUrl(MESSAGES_URL)).buildUpon()
				.appendQueryParameter("game", "klondike")
				.appendQueryParameter("device_id", DeviceInfoUtils.getDeviceId(ctx))
				.appendQueryParameter("ts", lastMessageId).build().toString();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				processMessages(new JSONObject(AdWhirlUtil.streamToString(connection.getInputStream())));
			}
		} catch (Throwable t) {
			// offline or no answer: the messages come with a later start
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	void processMessages(JSONObject messages) {
		// actions open screens from outside any activity: each in a task of its own
		Context ctx = new ContextWrapper(CardGameApplication.getAppContext()) {
			@Override
			public void startActivity(Intent intent) {
				super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		};
		DrivenReviewsModel.drivenReviewsModel.processReviewRequest(messages);
		SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
		JSONArray news = messages.optJSONArray("news");
		for (int i = 0; news != null && i < news.length(); i++) {
			JSONObject item = news.optJSONObject(i);
			String id = item == null ? null : item.optString("id", null);
			if (id == null) continue;
			// a news item already stored is never overwritten
			if (!CardGameApplication.getAppPrefs().contains("news_in_prefs" + id)) {
				editor.putString("news_in_prefs" + id, item.toString());
			}
			lastMessageId = id;
		}
		editor.putString("klondikeLastMessageId", lastMessageId).apply();
		JSONArray actions = messages.optJSONArray("actions");
		for (int i = 0; actions != null && i < actions.length(); i++) {
			String action = actions.optString(i);
			DeviceInfoUtils.executeOnMainLoop(() -> Utils.urlActionExecute(ctx, action));
		}
	}
}
