package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Statistics and rating of the player, kept in the default preferences: "rating" (an Elo-style
 * rating against the deals played), "ratingDelta" (the change the last game brought) and
 * "statGameInProgress". They are read lazily, and read again after setStateNotInitialized, which
 * the settings call once they have cleared or restored the preferences.
 */
public class SolitaireStat {
    private static final int INITIAL_RATING = 1500;
    /** Rating of a deal, and the most one game can change the player's rating. */
    private static final float DEAL_RATING = 1500f;
    private static final float K_FACTOR = 32f;

    private final SharedPreferences prefs;
    private boolean initialized;
    private boolean gameInProgress;
    private int rating;

    SolitaireStat(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void ensureInitialized() {
        if (initialized) return;
        gameInProgress = prefs.getBoolean("statGameInProgress", false);
        rating = prefs.getInt("rating", INITIAL_RATING);
        initialized = true;
    }

    public synchronized void setStateNotInitialized() {
        initialized = false;
    }

    public synchronized boolean isGameInProgress() {
        ensureInitialized();
        return gameInProgress;
    }

    /** The rating change if the game in progress were lost now; 0 with no game in progress. */
    public synchronized float getDeltaIfLost() {
        ensureInitialized();
        return gameInProgress ? -K_FACTOR * expectedScore() : 0f;
    }

    /** The game calls this when a deal starts. */
    public synchronized void onGameStarted() {
        ensureInitialized();
        gameInProgress = true;
        prefs.edit().putBoolean("statGameInProgress", true).apply();
    }

    /** The game calls this when the game in progress is won, or given up for a new deal. */
    public synchronized void onGameFinished(boolean won) {
        ensureInitialized();
        if (!gameInProgress) return;
        int delta = Math.round(K_FACTOR * ((won ? 1f : 0f) - expectedScore()));
        rating += delta;
        gameInProgress = false;
        prefs.edit().putBoolean("statGameInProgress", false).putInt("rating", rating).putInt("ratingDelta", delta).apply();
    }

    private float expectedScore() {
        return 1f / (1f + (float) Math.pow(10, (DEAL_RATING - rating) / 400f));
    }
}
