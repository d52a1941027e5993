/*
 * Sends an SMS by opening an sms: URI with the number and body taken from the URL when perform
 * runs.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToSms extends AbstractClickToAction {
	
	/**
	 * Filled only by perform, so the getters return "" before it runs.
	 */
	private String number = "";
	private String body = "";

	public ClickToSms(String url) throws ParseActionException {
		super(url);	
	}

	public String getBody() {
		return body;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public void perform(AdModel adModel) {

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		// Example: "sms:5551234?body=Hi" splits into "sms:5551234" and "Hi"; the number is the
		// text after the first ':', giving "5551234".
		String split[] = url.split("\\?body=");

		if (split != null && split.length > 0) {
			number = split[0].substring(url.indexOf(":") + 1);

			if (split.length > 1) {
				body = split[1];
			}
		}

		intent.setData(Uri.parse("sms:" + number));
		intent.putExtra("sms_body", body);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			adModel.getApplicationContext().startActivity(intent);
		} catch (Exception e) {
			adModel.onClickthroughFailure();
		}
	}
}
