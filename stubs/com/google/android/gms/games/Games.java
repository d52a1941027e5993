// Stand-in for the Play Games client library (not rebuilt): scope, achievements, leaderboards, saved games.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play Games client library (not served): the games scope and the clients whose
 * screens Play Games shows; each hands back the intent of its screen, which only Play Games would
 * answer.
 */
public final class Games {

	public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

	public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
		return new LeaderboardsClient();
	}

	public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
		return new SnapshotsClient();
	}

	public static final class AchievementsClient {
		public Task<Intent> getAchievementsIntent() {
			return new Task<>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), null);
		}
	}

	public static final class LeaderboardsClient {
		public Task<Intent> getAllLeaderboardsIntent() {
			return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"), null);
		}
	}
}
