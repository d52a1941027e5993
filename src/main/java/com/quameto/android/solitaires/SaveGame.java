package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The high scores and game counts, kept also in the signed-in player's Play Games saved game, so
 * that they follow the player to another device: loaded, merged with the local ones (the best of
 * each) and written back. With no player signed in there is nothing to load or write, and the
 * task given to loadFromSnapshotAsyncThen runs at once.
 */
class SaveGame {

	private static final SaveGame instance = new SaveGame();
	private static final String SNAPSHOT_NAME = "HiScores";

	private SnapshotsClient client;
	private JSONObject cloudScores;
	private boolean cloudOutdated;

	static SaveGame getInstance() {
		return instance;
	}

	void init() {
		Context ctx = CardGameApplication.getAppContext();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
		client = account == null ? null : Games.getSnapshotsClient(ctx, account);
		cloudScores = null;
	}

	void loadFromSnapshotAsyncThen(Runnable then) {
		if (client == null) {
			then.run();
			return;
		}
		SnapshotsClient snapshots = client;
		snapshots.open(SNAPSHOT_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
			.addOnCompleteListener(task -> {
				Snapshot snapshot = null;
				try {
					snapshot = task.getResult().getData();
					byte[] data = snapshot.getSnapshotContents().readFully();
					cloudScores = new JSONObject(data.length == 0 ? "{}" : new String(data, StandardCharsets.UTF_8));
				} catch (Throwable t) {
					AdWhirlUtil.NonFatalError.collectReport("Snapshot load failed", t);
				}
				if (snapshot != null) {
					snapshots.discardAndClose(snapshot);
				}
				then.run();
			});
	}

	private static List<String> scoreKeys() {
		List<String> keys = new ArrayList<>();
		for (String type : new String[] { "Standard", "Vegas", "Simple" }) {
			for (int by = 1; by <= 4; by++) {
				keys.add("klondikeHiScore" + type + "By" + by);
				keys.add("klondikeHiScore" + type + "By" + by + "Timed");
			}
		}
		keys.add("klondikePlayed");
		keys.add("klondikeWon");
		keys.add("klondikemultiWin");
		return keys;
	}

	/** Keeps the best of the local and the loaded value of each score, on both sides. */
	void syncHiScores() {
		if (cloudScores == null) {
			return;
		}
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
		try {
			for (String key : scoreKeys()) {
				int local = prefs.getInt(key, Integer.MIN_VALUE);
				int best = Math.max(local, cloudScores.optInt(key, Integer.MIN_VALUE));
				if (best != local) {
					editor.putInt(key, best);
				}
				if (best != Integer.MIN_VALUE) {
					if (best != cloudScores.optInt(key, Integer.MIN_VALUE)) {
						cloudOutdated = true;
					}
					cloudScores.put(key, best);
				}
			}
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		editor.apply();
	}

	void writeSnapshot() {
		writeSnapshot(false);
	}

	/**
	 * Writes the local scores to the saved game: after a load only when they differ from the loaded
	 * ones, or always when forced (after the scores were reset).
	 */
	void writeSnapshot(boolean force) {
		if (client == null || (cloudScores == null && !force)) {
			return;
		}
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		JSONObject scores = new JSONObject();
		try {
			for (String key : scoreKeys()) {
				if (prefs.contains(key)) {
					scores.put(key, prefs.getInt(key, Integer.MIN_VALUE));
				}
			}
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
			return;
		}
		if (!force && !cloudOutdated && scores.toString().equals(cloudScores.toString())) {
			return;
		}
		cloudOutdated = false;
		cloudScores = scores;
		byte[] data = scores.toString().getBytes(StandardCharsets.UTF_8);
		SnapshotsClient snapshots = client;
		snapshots.open(SNAPSHOT_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
			.addOnSuccessListener(result -> {
				Snapshot snapshot = result.getData();
				snapshot.getSnapshotContents().writeBytes(data);
				snapshots.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
			});
	}
}
