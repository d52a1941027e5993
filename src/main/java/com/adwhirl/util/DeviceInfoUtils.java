/*
 * Helpers that turn device and install data into a short hashed identifier, test network
 * connectivity, and post work to the main thread. getDeviceId reads the telephony id and an
 * install id stored in per-app preferences, hashes them, and returns a hex prefix. The
 * connectivity checks use ConnectivityManager. The main-thread helpers share one lazily created
 * Handler.
 */
package com.adwhirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.adwhirl.AdWhirlManager;
import com.quameto.android.solitaires.CardGameApplication;

import java.security.MessageDigest;

public class DeviceInfoUtils {
	public static String ensureString(String S){
		if (null==S || S.length()==0)
			S="";
		return S;
	}

	/**
	 * Adding 0x100 makes Integer.toHexString always return three digits, and substring(1) drops
	 * the leading 1. For example, byte 0x0A gives 0x10A, then "10a", then "0a"; byte -1 masks to
	 * 255, giving 0x1FF, then "1ff", then "ff".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer retString = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			retString.append(Integer.toHexString(0x0100 + (bytes[i] & 0x00FF)).substring(1));
		}
		return retString.toString();
	}

	/**
	 * Hashes the install id, then the telephony id, then one zero byte with MD5. Returns the first
	 * 12 hex characters in upper case, or null if hashing fails. A missing id, an id that cannot
	 * be read, and the all-zero id all hash as an empty string.
	 */
	public static String getDeviceId(Context ctx) {
		String IMEI = ensureString(null);

		String md5Str=null;

		try {
			TelephonyManager telephonyManager = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
			if (null!=telephonyManager)
				IMEI = ensureString(telephonyManager.getDeviceId());
			if (IMEI.equals("000000000000000"))
				IMEI=ensureString(null);
		} catch (Exception e) {
			// Do nothing.  Keep ID as EMPTY
		}
		
		String adwhirlId = CardGameApplication.getAppConfig().getAdwhirlID();	    
	    // The preferences file is named by the configured ad id; the "DeviceID" entry defaults to
	    // empty.
	    SharedPreferences prefs = ctx.getSharedPreferences(adwhirlId, Context.MODE_PRIVATE);
	    String			installId	= prefs.getString("DeviceID", "");
		
		byte[] md5=null;
		try {
			MessageDigest hash = MessageDigest.getInstance("MD5");   
			hash.update(installId.getBytes());
			hash.update(IMEI.getBytes());
			hash.update((byte)0);
			md5 = hash.digest();
		}catch(Exception e){
			
		}
		if (null!=md5)
		{
				try{
					// The 16-byte digest gives 32 hex characters, and only the first 12 (6 bytes)
					// are kept.
					md5Str=toHexString(md5).substring(0,12).toUpperCase();
				}catch(Exception e){
					
				}
			
		}
		
		return md5Str;
	}
	
	/**
	 * True as soon as any active network is reported, even one that is not yet connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// checks for an active network and returns true if there is one.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info == null) return false;
		
		return true;
	}

	/**
	 * Returns true for a connected Wi-Fi network, then a connected mobile network, then a
	 * connected active network, testing them in that order.
	 */
	public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;

        }

        return false;
    }

	public static boolean isOnline() {
		Context context = AdWhirlManager.getAppContext();
		// Returns false while the application context has not been set.
		return context != null && hasConnection(context);
	}

	private static Handler mainThreadHandler;

	/**
	 * Synchronized so that concurrent first callers share a single handler bound to the main
	 * looper.
	 */
	public static synchronized Handler getMainThreadHandler() {
		if (mainThreadHandler == null) mainThreadHandler = new Handler(Looper.getMainLooper());
		return mainThreadHandler;
	}

	public static void executeOnMainLoop(Runnable runnable) {
		// Posting always defers the runnable, even when the caller is already on the main thread.
		getMainThreadHandler().post(runnable);
	}

	/** Reports, without throwing, a call made off the main thread. */
	public static void assertUIThread() {
		AdWhirlUtil.NonFatalError.checkAndReportIf(Looper.myLooper() != Looper.getMainLooper(), "assertUIThread failed");
	}
}
