/*
 * Turns a calendar URL into an insert-event request: the properties parsed from the URL give the
 * time zone, the all-day flag, the start and end dates, title, notes, location and link. perform
 * starts an ACTION_EDIT intent for the event type with those values and reports a launch failure
 * to the ad model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ClickToCalendar extends AbstractClickToAction {
	
	/**
	 * Shared by every instance; the constructor sets its time zone each time, so the last
	 * constructed instance's zone applies to all later parsing.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm");

	private final PropertiesMap properties;
	private final TimeZone timeZone;
	private final boolean allDayEvent;
	
	private final String startDate;
	private String endDate;

	private long beginTime;
	private long endTime;

	public ClickToCalendar(String url) throws ParseActionException {
		super(url);

		properties = parseProperties(url);
		
		// An empty timeZone value falls back to the device default zone.
		if (!properties.get("timeZone").isEmpty()) {
			timeZone = TimeZone.getTimeZone(properties.get("timeZone"));
		} else {
			timeZone = TimeZone.getDefault();
		}
		
		DATE_FORMATTER.setTimeZone(timeZone);
		
		if (properties.containsKey("allDay")) {
			allDayEvent = properties.get("allDay").equals("true");
		} else {
			allDayEvent = false;
		}

		startDate = properties.get("startDate");
		Calendar cal = Calendar.getInstance();
		// beginTime is set to now before parsing, so a bad startDate leaves the current time in
		// place.
		beginTime = cal.getTimeInMillis();
		try {
			cal.setTime(DATE_FORMATTER.parse(startDate));
			beginTime = cal.getTimeInMillis();
		} catch (ParseException e) {
			Log.e(ClickToCalendar.class.getSimpleName() + " throws " + e.getMessage() + " while parsing beginDate, so we use current date time instead.");
		}

		// For all-day events endDate stays null and endTime stays 0. A bad endDate also leaves
		// endTime at 0.
		if (!allDayEvent) {
			endDate = properties.get("endDate");
			try {
				cal.setTime(DATE_FORMATTER.parse(endDate));
				endTime = cal.getTimeInMillis();
			} catch (ParseException e) {
				Log.e(ClickToCalendar.class.getSimpleName() + " throws " + e.getMessage() + " while parsing endDate, so we use current date time instead.");
			}
		}
	}

	public long getBeginTime() {
		return beginTime;
	}

	public String getDescription() {
		return properties.get("notes");
	}

	public String getEndDate() {
		return endDate;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getEventUrl() {
		return properties.get("url");
	}

	public String getLocation() {
		return properties.get("location");
	}

	public String getStartDate() {
		return startDate;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public String getTitle() {
		return properties.get("title");
	}

	public boolean isAllDayEvent() {
		return allDayEvent;
	}
	
	@Override
	public void perform(AdModel adModel) {

		Intent intent = new Intent(Intent.ACTION_EDIT);
		// With no parsed properties nothing is launched.
		if (!properties.isEmpty()) {
			intent.setType("vnd.android.cursor.item/event");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("beginTime", beginTime);
			intent.putExtra("title", getTitle());
			// The event link and the notes are joined with a newline into one description.
			intent.putExtra("description", getEventUrl() + "\n" + getDescription());
			intent.putExtra("eventLocation", getLocation());
			intent.putExtra("allDay", allDayEvent);

			// An end time is sent only for timed events whose end date parsed.
			if (!allDayEvent && endTime != 0) {
				intent.putExtra("endTime", endTime);
			}

			try {
				adModel.getApplicationContext().startActivity(intent);
			} catch (Exception e) {
				Log.e(ClickToCalendar.class.getSimpleName() + " throws: " + e.getMessage());
				adModel.onClickthroughFailure();
			}
		}
	}
}
