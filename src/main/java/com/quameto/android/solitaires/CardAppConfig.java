/*
 * Keeps five config sections (interstitial ads, multiplay, local notifications, activity,
 * features) and refreshes them from the AdWhirl manager's application JSON. loadDefaultValues
 * first saves a bundled AdWhirl config if none is stored, then fills every section from resources
 * and constants. Whenever a local "com.quameto.adwhirl.config.changed" broadcast arrives,
 * loadConfigValues replaces the sections found in the JSON. A
 * "com.quameto.solitaires.config.changed" broadcast then tells listeners to read them again
 * through the getters, which return null until defaults or a successful load have set them.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAppConfig
{
	private CardAppConfig.InterstitialAdsConfig interstitialAdsConfig;
	private CardAppConfig.CardGameActivityConfig cardGameActivityConfig;
	private CardAppConfig.FeaturesConfig featuresConfig;
	private CardAppConfig.LocalNotificationsConfig localNotificationsConfig;
	private CardAppConfig.MultiplayConfig multiplayConfig;

	public CardAppConfig()
	{
		final class ConfigBroadcastReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Reloading comes before rebroadcasting, so listeners of the second intent read
				// the updated sections.
				loadConfigValues();
				broadcastConfigChange();
			}
		}
		CardGameApplication.getLbm()
				.registerReceiver(new ConfigBroadcastReceiver(), new IntentFilter("com.quameto.adwhirl.config.changed"));
	}

	public CardAppConfig.InterstitialAdsConfig getInterstitialAdsConfig()
	{
		return interstitialAdsConfig;
	}

	public CardAppConfig.LocalNotificationsConfig getLocalNotificationsConfig()
	{
		return localNotificationsConfig;
	}

	public CardAppConfig.CardGameActivityConfig getCardGameActivityConfig()
	{
		return cardGameActivityConfig;
	}

	public CardAppConfig.FeaturesConfig getFeaturesConfig()
	{
		return featuresConfig;
	}

	public CardAppConfig.MultiplayConfig getMultiplayConfig()
	{
		return multiplayConfig;
	}

	/** Name of the AdWhirl preferences, which keep the ad config and the device id. */
	public String getAdwhirlID()
	{
		return AdWhirlManager.getAdWhirlKey();
	}

	private void broadcastConfigChange()
	{
		Log.d("CardAppConfig", "Broadcasting config change");
		Intent intent = new Intent("com.quameto.solitaires.config.changed");
		CardGameApplication.getLbm().sendBroadcast(intent);
	}

	private void loadConfigValues()
	{
		AdWhirlManager man = CardGameApplication.getAdWhirlManager();
		// Without a manager or a config JSON nothing is replaced, but the receiver still
		// broadcasts afterwards.
		if(man == null)
		{
			Log.e("CardAppConfig", "loadConfigValues. Adwhirl Manager is NULL");
			return;
		}

		try
		{
			String appJSON = man.getApplicationConfigJSON();
			if(appJSON == null)
			{
				Log.d("CardAppConfig", "loadConfigValues. application config is null");
				return;
			}

			// A section is replaced only when its key is present, and each section is built in a
			// local first, so one whose parsing throws keeps its previous object. A throw also
			// skips every section after it, because the catch ends the method. featuresConfig
			// ignores the JSON and is rebuilt on every pass that gets this far.
			JSONObject jsonObject = new JSONObject(appJSON);
			if(jsonObject.has("interstitial_ads"))
			{
				CardAppConfig.InterstitialAdsConfig ic = new CardAppConfig.InterstitialAdsConfig();
				ic.loadFromJSONObject(jsonObject);
				interstitialAdsConfig = ic;
			}
			if(jsonObject.has("Multiplay"))
			{
				CardAppConfig.MultiplayConfig ic = new CardAppConfig.MultiplayConfig();
				ic.loadFromJSONObject(jsonObject);
				multiplayConfig = ic;
			}
			if(jsonObject.has("LocalNotifications"))
			{
				CardAppConfig.LocalNotificationsConfig ic = new CardAppConfig.LocalNotificationsConfig();
				ic.loadFromJSONObject(jsonObject);
				localNotificationsConfig = ic;
			}
			if(jsonObject.has("CardGameActivity"))
			{
				CardAppConfig.CardGameActivityConfig ic = new CardAppConfig.CardGameActivityConfig();
				ic.loadFromJSONObject(jsonObject);
				cardGameActivityConfig = ic;
			}
			CardAppConfig.FeaturesConfig ic = new CardAppConfig.FeaturesConfig();
			ic.loadFromJSONObject(jsonObject);
			featuresConfig = ic;
		}
		catch(Throwable t)
		{
			AdWhirlUtil.NonFatalError.collectReport("loadConfigValues in troubles", t);
		}
	}

	void loadDefaultValues()
	{
		// The bundled AdWhirl config is saved before the sections are built from defaults.
		adwhirlCheckConfig();
		(interstitialAdsConfig = new InterstitialAdsConfig()).loadDefaults();
		(multiplayConfig = new MultiplayConfig()).loadDefaults();
		(localNotificationsConfig = new LocalNotificationsConfig()).loadDefaults();
		(cardGameActivityConfig = new CardGameActivityConfig()).loadDefaults();
		(featuresConfig = new FeaturesConfig()).loadDefaults();
	}

	private void adwhirlCheckConfig()
	{
		SharedPreferences prefs = AdWhirlManager.getPrefs();
		// Runs only when no "config" is saved yet, so a stored config is not overwritten here.
		if(!prefs.contains("config"))
		{
			Context cntx = CardGameApplication.getAppContext();
			String admobID = cntx.getString(R.string.ID_ADMOB);
			String admobNID = cntx.getString(R.string.NID_ADMOB);
			String admobIadNID = cntx.getString(R.string.NID_ADMOB_IAD);
			String FbID = cntx.getString(R.string.ID_FB);
			String FbNID = cntx.getString(R.string.NID_FB);

			String rawJSON = cntx.getString(R.string.rawConfig);

			// Each $NAME$ placeholder in the resource template is replaced by the matching string
			// resource. The patterns end in \$, so $NID_ADMOB$ does not match inside
			// $NID_ADMOB_IAD$. The values are regex replacement strings, in which $ and \ have
			// special meaning.
			rawJSON = rawJSON.replaceAll("\\$ID_ADMOB\\$", admobID);
			rawJSON = rawJSON.replaceAll("\\$NID_ADMOB\\$", admobNID);
			rawJSON = rawJSON.replaceAll("\\$NID_ADMOB_IAD\\$", admobIadNID);
			rawJSON = rawJSON.replaceAll("\\$ID_FB\\$", FbID);
			rawJSON = rawJSON.replaceAll("\\$NID_FB\\$", FbNID);

			// apply() writes asynchronously, and the config is stored with version 480.
			prefs.edit().putString("config", rawJSON).putInt("configversion", 480).apply();
		}
	}

	static class FeaturesConfig
	{
		public boolean gPlusEnabled;

		void loadFromJSONObject(JSONObject jsonObject)
		{
			loadDefaults();
		}

		void loadDefaults(){
			// True when any of the three flags on D is set; the JSON is not read.
			gPlusEnabled = D.klondikeGame || D.freecellGame || D.pyramidGame;
		}
	}
	static class CardGameActivityConfig
	{
		void loadFromJSONObject(JSONObject jsonObject) throws JSONException
		{
			JSONObject mainSubObject = jsonObject.getJSONObject("CardGameActivity");
			// The value is read but not stored. A missing or non-boolean key makes getBoolean
			// throw, which ends loadConfigValues before featuresConfig is rebuilt.
			mainSubObject.getBoolean("AdvertisementBanners");
		}
		void loadDefaults(){
		}
	}

	static class MultiplayConfig
	{
		public boolean enabled;

		void loadFromJSONObject(JSONObject jsonObject) throws JSONException
		{
			JSONObject mainSubObject = jsonObject.getJSONObject("Multiplay");
			// Enabled is required, and a missing key throws JSONException.
			enabled = mainSubObject.getBoolean("Enabled");
		}

		void loadDefaults(){
			// Boolean.parseBoolean gives true only for "true" in any letter case.
			enabled = Boolean.parseBoolean(CardGameApplication.getAppContext().getString(R.string.multiplayEnabled));
		}
	}

	static class LocalNotificationsConfig
	{
		public boolean enabled;
		public int daysOfInactivity;

		void loadFromJSONObject(JSONObject jsonObject) throws JSONException
		{
			JSONObject mainSubObject = jsonObject.getJSONObject("LocalNotifications");
			// Both keys are required; the defaults are enabled and seven days.
			enabled = mainSubObject.getBoolean("EnableNotifications");
			daysOfInactivity = mainSubObject.getInt("DaysOfInactivity");
		}

		void loadDefaults(){
			enabled = true;
			daysOfInactivity = 7;
		}
	}
	static class InterstitialAdsConfig
	{
		/**
		 * Stays true unless interstitial_ads_enabled says otherwise; the int periods start at 0.
		 */
		public boolean interstitialAdsEnabled = true;
		public int onStartAppPeriod;
		public int onNewGamePeriod;
		public int onWinGamePeriod;
		public int onChangeAppearancePeriod;
		public int onShowSolutionPeriod;
		public int mutePeriodTime;

		void loadFromJSONObject(JSONObject jsonObject) throws JSONException
		{
			JSONObject iAdsObject = jsonObject.getJSONObject("interstitial_ads");
			String keyName = "on_start_app";
			// Every key is optional, and an absent one leaves its field unchanged. Keys that are
			// read without being stored, such as on_closed_options, still throw if their value
			// cannot be converted to the expected type.
			if(iAdsObject.has(keyName))
			{
				onStartAppPeriod = iAdsObject.getInt(keyName);
			}

			keyName = "on_new_game";
			if(iAdsObject.has(keyName))
			{
				onNewGamePeriod = iAdsObject.getInt(keyName);
			}

			keyName = "on_win_game";
			if(iAdsObject.has(keyName))
			{
				onWinGamePeriod = iAdsObject.getInt(keyName);
			}

			keyName = "on_closed_options";
			if(iAdsObject.has(keyName))
			{
				iAdsObject.getInt(keyName);
			}

			keyName = "on_changed_appearance";
			if(iAdsObject.has(keyName))
			{
				onChangeAppearancePeriod = iAdsObject.getInt(keyName);
			}

			keyName = "on_show_solution";
			if(iAdsObject.has(keyName))
			{
				onShowSolutionPeriod = iAdsObject.getInt(keyName);
			}

			keyName = "on_share_result";
			if(iAdsObject.has(keyName))
			{
				iAdsObject.getInt(keyName);
			}

			keyName = "multiplay.on_finish";
			if(iAdsObject.has(keyName))
			{
				iAdsObject.getInt(keyName);
			}

			keyName = "mute_period";
			if(iAdsObject.has(keyName))
			{
				mutePeriodTime = iAdsObject.getInt(keyName);
			}

			keyName = "video_enabled";
			if(iAdsObject.has(keyName))
			{
				iAdsObject.getBoolean(keyName);
			}

			keyName = "interstitial_ads_enabled";
			if(iAdsObject.has(keyName))
			{
				interstitialAdsEnabled = iAdsObject.getBoolean(keyName);
			}
		}

		void loadDefaults()
		{
			Context cntx = CardGameApplication.getAppContext();
			// The resource must be a JSON object holding an interstitial_ads object, since
			// loadFromJSONObject reads that key. On failure, fields parsed before the throw keep
			// their values.
			String jsonString = cntx.getString(R.string.InterstitialAdsDefaultJSON);
			try
			{
				loadFromJSONObject(new JSONObject(jsonString));
			}
			catch(Throwable t)
			{
				AdWhirlUtil.NonFatalError.collectReport("loadDefaults. Failed to parse default JSON", t);
			}
		}
	}
}
