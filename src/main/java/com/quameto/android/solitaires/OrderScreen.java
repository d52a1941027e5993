/*
 * Runs a web checkout for a product inside a WebView and reports the outcome as the activity
 * result. onCreate sets RESULT_CANCELED, requests window progress and icon features, and loads the
 * cart's first page for the product id from the intent. Each navigation passes through
 * shouldOverrideUrlLoading; a link to the cart's completion page goes to processCompletedOrder,
 * which reads the order id and finishes with RESULT_FIRST_USER and an "oid" extra.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OrderScreen
	extends Activity
{
	private OrderScreen _activity; 
	Window _w;
	WebView _web;
	// runs and tests point the "cart.server" setting at a server on this machine
	final String cart=System.getProperty("cart.server", "https://www.mobihand.com");

	
	/**
	 * Returns true when it consumed the URL and finished, false to let the WebView load it.
	 * Example: "...mc3.asp?oid=1234&x=1" takes the text after "oid=" up to '&', giving 1234; with
	 * no '&' it runs to the end of the URL.
	 */
	Boolean processCompletedOrder(String url)
	{
		long orderId=0;
		
		// From here the result is RESULT_OK even when no order id is found, replacing the
		// RESULT_CANCELED set in onCreate.
		setResult(RESULT_OK);
		
		try{
			int start=url.indexOf("oid=",0);
			
			if(start>=0){
				start+="oid=".length();
				int end=url.indexOf('&',start);
				if(end<0){
					end=url.length();
				}
				String orderStr=url.substring(start,end);
				
				if(D.DEBUG)Log.d(">>","orderStr:"+orderStr);
				
				orderId=Long.parseLong(orderStr);
			}
		}catch(Exception e){
			// A non-numeric id leaves orderId at 0 and is handled like a missing one.
			if(D.DEBUG)e.printStackTrace();
		}
		
		if(orderId==0){
			return false;
		}
		
		Intent i=new Intent();
		i.putExtra("oid",orderId);
		setResult(Activity.RESULT_FIRST_USER,i);
		finish();
		return true;
	}

	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setResult(RESULT_CANCELED);
		_activity=this;
		Window w=getWindow();
		// Window features must be requested before setContentView; the platform throws otherwise.
		w.requestFeature(Window.FEATURE_PROGRESS);
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		w.requestFeature(Window.FEATURE_RIGHT_ICON);
		setContentView(R.layout.help);
		setTitle(R.string.orderArena);
		
		_web=(WebView) findViewById(R.id.view);
		
		// 40715 is used when the caller gives no product_id.
		int productId=getIntent().getIntExtra("product_id",40715);
		
		_web.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Window progress runs from 0 to 10000, so a page at 100 percent sets 10000.
				_activity.setProgress(newProgress*100);
				// The left icon shows full security once loading completes, and partial security
				// while it is in progress.
				if(newProgress==100){
			        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON,
			                Resources.getSystem().getDrawable(android.R.drawable.ic_secure));
				}else{
			        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON,
			                Resources.getSystem().getDrawable(android.R.drawable.ic_partial_secure));
				}
			}
			
			@Override
			public void onReceivedIcon(WebView view, Bitmap icon)
			{
				getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON,
						new BitmapDrawable(icon));
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				_activity.setTitle(title+": "+_web.getUrl());
			}
		});
		_web.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(D.DEBUG)Log.d(">>","URL:"+url);
				
				// Only this page ends the checkout; every other URL loads normally in the WebView.
				if(url.startsWith(cart+"/mobileCart/mc3.asp?")){
					return processCompletedOrder(url);
				}
				
				return false;
			}
		});
		
		
		setProgress(0);
		String url=String.format(cart+"/mobileCart/mc1.asp?posid=81&pid=%d", productId);
		_web.loadUrl(url);
	}
}
