// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): an MRAID calendar event.
package com.braneria.sdk.core.mraid;

import com.braneria.sdk.utils.DateTimeParser;

import org.json.JSONObject;

import java.util.Date;

public class JsCalendarEvent {
    String description;
    String location;
    String summary;
    Date start;
    Date end;

    public static class CalendarEventParser {
        public JsCalendarEvent parse(JSONObject json) throws Exception {
            JsCalendarEvent event = new JsCalendarEvent();
            event.description = json.optString("description");
            event.location = json.optString("location");
            event.summary = json.optString("summary");
            DateTimeParser parser = new DateTimeParser();
            event.start = parser.parse(json.getString("start"));
            if (json.has("end")) event.end = parser.parse(json.getString("end"));
            return event;
        }
    }
}
