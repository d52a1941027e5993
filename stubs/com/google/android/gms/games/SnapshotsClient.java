// Stand-in for Play Games saved games, kept in memory for the life of the process.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games saved games: named snapshots of bytes, kept for the life of the process
 * (on a device Play Games keeps them in the player's cloud folder).
 */
public class SnapshotsClient {

	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

	private static final Map<String, byte[]> saved = new HashMap<>();

	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
		synchronized (saved) {
			byte[] data = saved.get(name);
			if (data == null && !createIfNotFound) {
				return new Task<>(null, new Exception("26570: snapshot not found"));
			}
			return new Task<>(new DataOrConflict<>(new Snapshot(name, data == null ? new byte[0] : data)), null);
		}
	}

	public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		synchronized (saved) {
			saved.put(snapshot.name, snapshot.getSnapshotContents().readFully());
		}
		return new Task<>(null, null);
	}

	public Task<Void> discardAndClose(Snapshot snapshot) {
		return new Task<>(null, null);
	}

	public static class DataOrConflict<T> {
		private final T data;

		DataOrConflict(T data) {
			this.data = data;
		}

		public T getData() {
			return data;
		}
	}
}
