/*
 * Builds a click-to-action from a URL by checking its prefix in a fixed order, so the first
 * matching prefix wins. A URL with no known prefix gets ClickToDefault, and so does one whose
 * specific constructor throws ParseActionException. If ClickToDefault throws too, make returns
 * null.
 */
package com.braneria.sdk.core.cta;

public class ClickToActionFactory {

	private static final String TAG_CALENDAR = "calendar:";
	private static final String TAG_CALL = "tel:";
	private static final String TAG_CONTACT = "contact:";
	private static final String TAG_EMAIL = "mailto:";
	private static final String TAG_SMS = "sms:";
	private static final String TAG_FACEBOOK = "facebook:";
	private static final String TAG_TWITTER = "twitter:";
	
	public static AbstractClickToAction make(String url) {

		AbstractClickToAction action = null;

		try {
			if (url.startsWith(TAG_CALENDAR)) {
				action = new ClickToCalendar(url);
			} else if (url.startsWith(TAG_CALL)) {
				action = new ClickToCall(url);
			} else if (url.startsWith(TAG_CONTACT)) {
				action = new ClickToContact(url);
			} else if (url.startsWith(TAG_EMAIL)) {
				action = new ClickToEmail(url);
			} else if (url.startsWith(TAG_SMS)) {
				action = new ClickToSms(url);
			} else if (url.startsWith(TAG_FACEBOOK)) {
				action = new ClickToFacebook(url);
			} else if (url.startsWith(TAG_TWITTER)) {
				action = new ClickToTwitter(url);
			} else {
				action = new ClickToDefault(url);
			}
		} catch (ParseActionException e) {
			// Fallback after a failed specific parse; it gets the same URL.
			try {
				action = new ClickToDefault(url);		
			} catch (ParseActionException e2) {
				// No action could be built; null is returned
			}
		}

		return action;
	}
}
