// Stand-in for the description change of a Play Games saved game.
package com.google.android.gms.games.snapshot;

/** Stand-in for the description change committed with a Play Games saved game: none here. */
public class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
