// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): the calendar's insert screen for an event.
package com.braneria.sdk.core.mraid;

import android.content.Intent;

public class CalendarEventIntent {
    public static class Creator {
        public Intent create(JsCalendarEvent event) {
            Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("title", event.summary)
                    .putExtra("description", event.description)
                    .putExtra("eventLocation", event.location)
                    .putExtra("beginTime", event.start.getTime());
            if (event.end != null) intent.putExtra("endTime", event.end.getTime());
            return intent;
        }
    }
}
