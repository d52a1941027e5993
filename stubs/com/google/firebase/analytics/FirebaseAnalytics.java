// Stand-in for Firebase Analytics (not rebuilt): it keeps the collection switch and user
// properties, and logs the events it would send while collection is on.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Events only go to the debug log, with the current user properties attached. A null property
 * value is stored and printed here, whereas Firebase Analytics removes the property when given
 * null.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;
    private final Map<String, String> userProperties = new HashMap<>();

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String SELECT_ITEM = "select_item";
        public static final String POST_SCORE = "post_score";
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_LIST_ID = "item_list_id";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
        public static final String SCORE = "score";
        public static final String LEVEL = "level";
        public static final String CHARACTER = "character";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) Log.d("FirebaseAnalytics", name + " " + params + " " + userProperties);
    }
}
