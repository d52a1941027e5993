// Stand-in for the contents of a Play Games saved game.
package com.google.android.gms.games.snapshot;

/** Stand-in for the contents of a Play Games saved game: bytes read and replaced whole. */
public class SnapshotContents {

	private byte[] data;

	SnapshotContents(byte[] data) {
		this.data = data;
	}

	public byte[] readFully() {
		return data.clone();
	}

	public boolean writeBytes(byte[] content) {
		data = content.clone();
		return true;
	}
}
