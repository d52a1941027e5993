/*
 * Parses properties from a Facebook URL and exposes them through getters. perform does not use
 * them: it opens the raw URL with ACTION_VIEW in a new task and reports any launch failure to the
 * ad model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToFacebook extends AbstractClickToAction {

	private PropertiesMap properties;
	
	public ClickToFacebook(String url) throws ParseActionException {
		super(url);

		properties = parseProperties(url);
	}

	public String getImageUrl() {
		return properties.get("imageurl");
	}

	public String getOtherUrl() {
		return properties.get("url");
	}

	public String getPostText() {
		return properties.get("text");
	}

	public String getSavedImageUrl() {
		return properties.get("savedImage");
	}

	@Override
	public void perform(AdModel adModel) {

		try {
			// The whole URL, scheme included, is what gets viewed.
			Uri uri = Uri.parse(url);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			adModel.getApplicationContext().startActivity(browserIntent);

		} catch (Exception e) {
			Log.e(ClickToFacebook.class.getSimpleName() + " throws: " + e.getMessage());
			adModel.onClickthroughFailure();
		}
	}
}
