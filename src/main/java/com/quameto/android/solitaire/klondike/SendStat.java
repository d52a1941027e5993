/*
 * Collects a finished deal's settings and an encoded solution, posts them as a form to a
 * statistics endpoint on a background thread, and exposes the JSON reply through public string
 * fields. send fills the underscore fields, derives the app version code and a hashed device id,
 * and starts a thread that runs encodeAndConnect. That method resets the result fields to "0",
 * performs the POST, and parses min-moves, solved, attempted and solution. It records any error
 * text in connectionError, clears inProgress and calls the listener. setOnReadyListener must be
 * called before send, because the listener is invoked without a null check, and it runs on the
 * worker thread.
 */
package com.quameto.android.solitaire.klondike;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendStat {
	/**
	 * Called once per request, after the result fields and connectionError have their final
	 * values.
	 */
	public interface OnReadyListener {
		public abstract void onReady();
	}

	private JSONObject jObject;
	protected OnReadyListener mOnReadyListener;
	/**
	 * Used as the shared-preferences file name when getDeviceId looks up the stored DeviceID.
	 */
	String adwhirlId = "";

	String _code_version = "";
	String _deviceIDString = "";
	String _prefix = "";
	String _stage = "";
	String _vegas = "";
	String _dealBy = "";
	String _moves = "";
	String _preset = "";
	String _store = "";
	String _ua = "";
	/**
	 * Sent as the "version" form field. It is separate from code_version, which holds the app's
	 * versionCode.
	 */
	String _protocolVersion = "4";

	ByteBuffer _solution;
	/**
	 * True from the start of send until encodeAndConnect finishes, whether it succeeds or fails.
	 * It is a plain field written from the worker thread.
	 */
	public boolean inProgress;
	public String minMoves = "";
	public String solved = "";
	public String attempts = "";
	public String solution = "";
	public String connectionError = "";

	Context context;

	/**
	 * Joins the response lines with no separators between them, and closes the stream even if
	 * reading fails.
	 */
	private String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

	private void encodeAndConnect() {
		inProgress = true;

		// Resets the results so that callers see "0", not values left over from an earlier
		// request, when this one fails.
		solution = "0";
		attempts = "0";
		solved = "0";
		minMoves = "0";

		String message = null;
		try {
			if (_solution != null) {
				// array() returns the whole backing array, so the encoding ignores the buffer's
				// position and limit. If encoding throws, message stays null and the solution
				// field is left out of the form.
				message = Base64.encodeBytes(_solution.array(), 18);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		if (message != null) {
			nameValuePairs.add(new BasicNameValuePair("solution", message));
		}
		nameValuePairs.add(new BasicNameValuePair("game", _prefix));
		nameValuePairs.add(new BasicNameValuePair("code_version",
				_code_version));
		nameValuePairs.add(new BasicNameValuePair("stage", _stage));
		nameValuePairs.add(new BasicNameValuePair("version", _protocolVersion));
		nameValuePairs.add(new BasicNameValuePair("id", _deviceIDString));
		nameValuePairs.add(new BasicNameValuePair("vegas", _vegas));
		// A move count of 0 leaves the moves field out entirely.
		if (!_moves.equals("0")) {
			nameValuePairs.add(new BasicNameValuePair("moves", _moves));
		}
		nameValuePairs.add(new BasicNameValuePair("dealby", _dealBy));
		nameValuePairs.add(new BasicNameValuePair("preset", _preset));
		nameValuePairs.add(new BasicNameValuePair("store", _store));

		HttpClient httpclient = new DefaultHttpClient();
		try {
			connectionError = "";
			HttpPost httppost = new HttpPost(
					"http://stats.example/stat");
			httppost.setHeader("User-Agent", _ua);
			httppost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);

			String str = convertStreamToString(response.getEntity()
					.getContent());

			jObject = new JSONObject(str);

			// getString throws when a key is absent. That is caught below as a general error,
			// leaving the fields at "0" or only partly filled.
			minMoves = jObject.getString("min-moves");
			solved = jObject.getString("solved");
			attempts = jObject.getString("attempted");
			solution = jObject.getString("solution");
		} catch (UnknownHostException e) {
			// UnknownHostException is caught before Exception because it is a subtype of it.
			// OutOfMemoryError is an Error, so it needs a clause of its own.
			connectionError = context.getString(R.string.httpConnError);
		} catch (Exception e) {
			connectionError = context.getString(R.string.httpError)
					+ e.getLocalizedMessage();
		} catch (OutOfMemoryError e) {
			connectionError = context.getString(R.string.httpLowMemError)
					+ e.toString();
		} finally {
			// Releases the client's connections whatever the outcome.
			httpclient.getConnectionManager().shutdown();
		}
		inProgress = false;
		mOnReadyListener.onReady();
	}

	public String ensureString(String s) {
		return (s == null || s.length() == 0) ? "" : s;
	}

	/**
	 * Hashes the stored DeviceID preference together with the telephony device id and a trailing
	 * zero byte using MD5. It keeps 12 of the 32 hex digits and upper-cases them, and returns null
	 * if hashing fails. Any exception from the telephony lookup is swallowed, leaving that part
	 * empty.
	 */
	public String getDeviceId(Context context) throws IOException {
		String tmpString = ensureString(null);
		String IMEI = ensureString(null);
		byte[] md5 = null;
		String result = null;
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				tmpString = ensureString(manager.getDeviceId());
			}

			if (tmpString.equals("000000000000000")) {
				tmpString = ensureString(IMEI);
			}
		} catch (Exception E) {
		}

		String DeviceID;
		final SharedPreferences preferences = context.getSharedPreferences(
				adwhirlId, Context.MODE_PRIVATE);
		DeviceID = preferences.getString("DeviceID", "");

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(DeviceID.getBytes());
			digest.update(tmpString.getBytes());
			digest.update((byte) (0));
			md5 = digest.digest();
		} catch (Exception E) {
			md5 = null;
		}

		if (md5 != null) {
			try {
				result = toHexString(md5).substring(0, 12).toUpperCase();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Returns the app's versionCode as a decimal string, or "0" if the package lookup fails. It
	 * needs context, which send sets first.
	 */
	public String getVersion() {
		int version;
		try {
			PackageInfo pinfo;
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pinfo.versionCode;
		} catch (NameNotFoundException e) {
			version = 0;
		}
		return version + "";
	}

	/**
	 * Numbers become decimal strings and booleans become "1" or "0". For example, vegas true with
	 * moves 0 sends vegas=1 and no moves field. The call returns at once while the request runs on
	 * its own thread.
	 */
	public void send(Context context, final String ua, final String prefix,
			final long preset, final String stage, final boolean vegas,
			final int dealBy, final int moves, final boolean store,
			final ByteBuffer solution, String sdkid) {

		inProgress = true;

		this.context = context;

		_code_version = getVersion();

		_deviceIDString = null;
		try {
			_deviceIDString = getDeviceId(context);
		} catch (IOException e) {
			e.printStackTrace();
		}

		adwhirlId = adwhirlId;

		// Falls back to "-" so the id field is never empty.
		if (_deviceIDString == null || _deviceIDString.equals("")) {
			_deviceIDString = "-";
		}
		_prefix = prefix;
		_stage = stage;
		_dealBy = dealBy + "";
		_vegas = vegas ? "1" : "0";
		_moves = moves + "";
		_solution = solution;
		_preset = preset + "";
		// Appending "" turns a null ua into the text "null" rather than a null header value.
		_ua = ua + "";
		_store = store ? "1" : "0";

		Thread thread = new Thread() {
			public void run() {
				encodeAndConnect();
			}
		};
		thread.start();
	}

	public void setOnReadyListener(OnReadyListener listener) {
		mOnReadyListener = listener;
	}

	public String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. So byte
			// 0x0A becomes "0a", not "a".
			sb.append(Integer.toHexString((b[i] & 0xFF) + 0x100).substring(1));
		}
		return sb.toString();
	}

}
