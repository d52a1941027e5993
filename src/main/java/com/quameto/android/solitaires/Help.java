/*
 * Shows bundled HTML help pages in a WebView with a progress spinner in the title bar. onCreate
 * requests the progress feature before setContentView, which that call order needs, and turns the
 * spinner on. Each onResume attaches a client that hands links containing "quameto" to an outside
 * viewer, loads the locale's index page from assets and turns the spinner off.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameto.android.solitaire.klondike.R;

/**
 * Help activity.
 * 
 *
 */
public class Help extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.help);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		WebView wv = (WebView)findViewById(R.id.view);
		// A new client is attached on every resume, before the page load that it governs.
		wv.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Links whose address contains "quameto" open in an outside viewer; all other
					// links stay inside this WebView.
					if(url.contains("quameto"))
					{
						Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(url));  
						it.addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP 
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								);  
						startActivity(it);
						return true;
					}
					return false;
				}
			}
		);
		// The asset folder name comes from a string resource, so each translation loads its own
		// help pages.
		wv.loadUrl("file:///android_asset/"+getString(R.string.ISOLocaleName)+"/index.htm");
		wv.getSettings().setLightTouchEnabled(true);
		if(!wv.hasFocus())
			wv.requestFocus();
		// Hidden right after the load is started, not when the page finishes.
		setProgressBarIndeterminateVisibility(false);
	}
}
