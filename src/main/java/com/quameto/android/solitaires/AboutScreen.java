/*
 * Shows a bundled HTML start page in a WebView and turns clicks on its placeholder links into
 * actions: opening external pages in a browser, starting the Help activity, or closing this screen
 * so the caller resumes.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutScreen
	extends Activity
{
	
	/**
	 * Needed because inside the anonymous WebViewClient below, `this` refers to the client, not to
	 * the activity.
	 */
	private AboutScreen _activity;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		_activity=this;
		
		setContentView(R.layout.help);
		WebView web = (WebView) findViewById(R.id.view);
		// Color 0 is fully transparent, so the layout's background shows through the page.
		web.setBackgroundColor(0);
		web.getSettings().setSupportZoom(false);
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);

		web.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true at the end tells the WebView the link was handled here; any URL
				// not matched returns false and loads normally.
				if(url.equals("http://x/quameto")){
					Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.solitaire-vendor.example/"));
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					           Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
					           Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}else if(url.equals("http://x/home")){
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.solitaire-vendor.example/mobile/android/arena/")));
				}else if(url.equals("http://x/devel")){
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.solitaire-vendor.example/software-development/")));
				}else if(url.equals("http://x/rules")){
                    Intent rulesIntent = new Intent(_activity, Help.class);
					startActivity(rulesIntent);
				}else if(url.equals("http://x/play")){
					// Finishing returns to whichever activity started this one.
					finish();
				}else{
					return false;
				}
				return true;
			}
		});

		web.loadUrl("file:///android_asset/startup.htm");
	}
}
