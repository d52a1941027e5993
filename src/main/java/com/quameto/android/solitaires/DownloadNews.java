/*
 * Background task that fetches news items and stores them in the default shared preferences.
 * onPreExecute runs first on the UI thread and gathers the locale, the last news timestamp, the
 * hashed device id and the app prefix. doInBackground sends these as query parameters, reads the
 * first line of the response, and saves each news object under its id. It also records the last id
 * as the new timestamp and the fetch time. Any failure sets error, and nothing is returned to
 * onPostExecute.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.adwhirl.util.DeviceInfoUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNews extends AsyncTask<String, String, String> {

	Context context;
	String line;
	boolean error=false;
	String version="";
	String _deviceIDString="";
	String _prefix="";
	String timeStamp = "";
	String lang = "";
	
	public DownloadNews(Context ctx){
		context = ctx;
	}
	/**
	 * Returns the package versionCode as text, or "0" if the package cannot be found.
	 */
	public String getVersion()
	{
		int v = 0;
	    try {
	        v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	    } catch (NameNotFoundException nnfe) {
	    }
	    return "" + v;
	}
	@Override
	protected void onPreExecute() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try{
        	lang = context.getResources().getConfiguration().locale.toString();
        }catch(Exception e){}
	    timeStamp = prefs.getString(CardGameActivity.PREFIX+"LastNewsTimeStamp", "");
	    
	    _deviceIDString = null;
		try {
			_deviceIDString = DeviceInfoUtils.getDeviceId(context);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// A missing or empty id becomes "-", and doInBackground omits the did parameter when it
		// sees that value.
		if (_deviceIDString == null || _deviceIDString.equals(""))
			_deviceIDString = "-";
		_prefix = CardGameActivity.PREFIX;
	}
	@Override
	protected void onPostExecute(String result) {
	}
 
	@Override
	protected void onCancelled() {
	}
	
	@Override
	protected String doInBackground(String... f_url) {
		error = false;

		SharedPreferences		prefs	= PreferenceManager.getDefaultSharedPreferences(context);
		Editor					editor	= prefs.edit();
		version = getVersion();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("app", _prefix));
			nameValuePairs.add(new BasicNameValuePair("version", getVersion()));
			if (!_deviceIDString.equals("-"))
				nameValuePairs.add(new BasicNameValuePair("did", _deviceIDString));
			// Sent only when longer than two characters, so "en_US" is sent but "en" is not. The
			// timestamp follows the same rule.
			if (lang.length()>2)
				nameValuePairs.add(new BasicNameValuePair("lang", lang));
			if (timeStamp.length()>2)
				nameValuePairs.add(new BasicNameValuePair("ts", timeStamp));

			String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
			HttpClient httpclient = new SecuredHttpClient(context);
			HttpGet request = new HttpGet();

			// runs and tests point the "news.server" setting at a server on this machine
			URI website = new URI(System.getProperty("news.server", "https://news-server.example")+"/news?"+paramString);
			request.setURI(website);
			HttpResponse response = httpclient.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			try {
				// Only the first line is read, so the whole JSON array must arrive on one line.
				line = in.readLine();
			} finally {
				in.close();
				httpclient.getConnectionManager().shutdown();
			}
			
	   		if(!error)
	   		if(line.startsWith("[{")) {
               try {
               
           		JSONArray arr = new JSONArray(line);
           		for (int i = 0; i < arr.length(); i++) {
           		    JSONObject newsItem = arr.getJSONObject(i); 
           		    String newsId = newsItem.getString("id");
           		    String newsKey = "news_in_prefs"+newsId;
           		    // An item already stored under its id is kept, not overwritten.
           		    if(!prefs.contains(newsKey))
           		    	editor.putString(newsKey, newsItem.toString());
           			// Written for every item, so the stored timestamp ends as the id of the last
           			// array element. For ids 5 then 6, it becomes "6".
           			editor.putString(CardGameActivity.PREFIX+"LastNewsTimeStamp",newsId);

           		}   
           		// The fetch time is stored only when the whole array parses. A JSONException
           		// part-way through skips commit, so none of this run's edits are saved.
           		long time=System.currentTimeMillis();
           		editor.putLong(CardGameActivity.PREFIX+"lastNewsTime",time);
           		editor.commit();
               } catch (JSONException e) {
               }
   			}
		
		} catch(Exception e) {
			error = true;
		}   
		return null;
	}
}
