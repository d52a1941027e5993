/*
 * Serves a read-only content query that returns klondike game statistics as one JSON string. query
 * gets the context and the named preference file, checks that the URI's first two path segments
 * match fixed values, and returns a one-row cursor whose single cell holds the JSON that
 * prepareJsonString builds from saved counters and rating values. Any other URI, or a missing
 * context, yields null.
 */
package com.quameto.android.solitaires;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

@Keep
public class AppDashboardStatsDataProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences("com.quameto.android.solitaire.klondike_preferences", Context.MODE_PRIVATE);
        if (preferences == null) {
            return null;
        }

        // The first path segment also serves as the result column name.
        final String firstSegment = uri.getPathSegments().get(0);
        if ("com.quameto.android.intercom.request".equals(firstSegment) &&
                "{9d393025-a0c2-4be8-85fa-9690f8f503ec}".equals(uri.getPathSegments().get(1))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{firstSegment});
            cursor.newRow().add(prepareJsonString(preferences));
            return cursor;
        }
        return null;
    }

    private String prepareJsonString(SharedPreferences preferences) {
        Gson gson = new Gson();
        AppDashboardStatsData data = new AppDashboardStatsData();

        // Score tracking counts as enabled when the flag was never saved.
        boolean scoreLoopDisabled = !preferences.getBoolean("scoreLoopEnabled", true);

        int klondikeWon = preferences.getInt("klondikeWon", -1);
        // With nothing stored both counters end up at -1: played defaults to 0 and has 1
        // subtracted, won defaults to -1. A stored played value of 5 becomes 4.
        int klondikePlayed = preferences.getInt("klondikePlayed", 0) - 1;

        /*
        Integer.MIN_VALUE marks the rating as undefined, e.g. when score tracking is disabled
        or no rating has been saved yet.
         */
        int rating = scoreLoopDisabled ? Integer.MIN_VALUE : preferences.getInt("rating", Integer.MIN_VALUE);
        int ratingTrend = scoreLoopDisabled ? 0 : preferences.getInt("ratingDelta", 0);

        // Played is never reported below solved: stored played 1 (0 after the subtraction) with 2
        // won gives totalPlayed 2.
        data.totalPlayed = Math.max(klondikePlayed, klondikeWon);
        data.totalSolved = klondikeWon;
        data.rating = rating;
        data.ratingTrend = ratingTrend;

        return gson.toJson(data);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The provider only answers queries: insert returns null, and delete and update report zero
     * rows.
     */
    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
