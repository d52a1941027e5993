package com.quameto.android.solitaires;

import androidx.annotation.Keep;

/**
 * The stats AppDashboardStatsDataProvider hands to a dashboard app; Gson names the JSON keys after
 * the fields.
 */
@Keep
class AppDashboardStatsData {
	int totalPlayed;
	int totalSolved;
	int rating;
	int ratingTrend;
}
