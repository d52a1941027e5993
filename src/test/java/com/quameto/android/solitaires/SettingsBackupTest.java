/*
 * Drives the backup page. Backup writes the settings to a document chosen through
 * ACTION_CREATE_DOCUMENT, restore reads one chosen through ACTION_OPEN_DOCUMENT, and the defaults
 * entry wipes the settings and restarts the app. A small content provider under the docs.test
 * authority answers display-name queries on the picked URIs, while the shadow content resolver
 * supplies file bytes for reading and a stream for writing. No picker is ever shown: results go
 * straight to the page's onActivityResult with request codes 5 and 6.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/** Options > Backup and restore: klondike.prf through the document picker, and the reset. */
public class SettingsBackupTest extends SettingsTestSupport {

	/**
	 * Its last path segment, klondike.prf, is the display name Documents reports and the name a
	 * restore accepts.
	 */
	private static final Uri FILE = Uri.parse("content://docs.test/document/klondike.prf");

	/** The picker's document provider: the name of a picked file. */
	public static class Documents extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and sort, and returns one row whose display name is the
		 * URI's last path segment. A test therefore sets the file name just by the URI it picks,
		 * as with notes.txt below.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}
		/**
		 * These tests never use the remaining operations, so they return null or zero.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void documents() {
		// Registers the provider under docs.test before each test so that queries on the document
		// URIs reach it.
		Robolectric.buildContentProvider(Documents.class).create("docs.test");
	}

	private void holds(Uri uri, byte[] content) {
		// The supplier builds a new stream on each open, so the same content can be read more than
		// once.
		shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
	}

	/**
	 * Feeds a picker result with the chosen URI to the page, then idles the looper so the toast
	 * and any writes from handling it are done.
	 */
	private static void picked(SettingsActivityV2 activity, int request, Uri uri) {
		page(activity).onActivityResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theSettingsGoToKlondikePrfAndComeBackFromIt() {
		// Captures what the backup writes so the same bytes can later be offered back for the
		// restore.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		shadowOf(resolver).registerOutputStream(FILE, file);
		// One string and one int setting let the round trip check both types.
		CardGameApplication.getAppPrefsEditor().putString("cardsMovingMode", "0").putInt("klondikeWon", 3).apply();

		SettingsActivityV2 backup = openPage(R.string.pref_header_backup);
		tap(backup, "backup");
		Intent create = shadowOf(backup).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals("klondike.prf", create.getStringExtra(Intent.EXTRA_TITLE));
		// Request code 6 carries the result for the document created by the backup entry.
		picked(backup, 6, FILE);
		assertEquals(backup.getString(R.string.BackedUpOK), ShadowToast.getTextOfLatestToast());

		// Changes one setting and removes the other, so values read after the restore can only
		// come from the file.
		CardGameApplication.getAppPrefsEditor().putString("cardsMovingMode", "1").remove("klondikeWon").apply();
		holds(FILE, file.toByteArray());
		tap(backup, "restore");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(backup).getNextStartedActivity().getAction());
		// Request code 5 carries the result for the document opened by the restore entry.
		picked(backup, 5, FILE);
		assertEquals(backup.getString(R.string.RestoredOK), ShadowToast.getTextOfLatestToast());
		assertEquals("0", CardGameApplication.getAppPrefs().getString("cardsMovingMode", ""));
		assertEquals(3, CardGameApplication.getAppPrefs().getInt("klondikeWon", 0));
		// After a restore, getModifiedState is expected to return the whole value it was asked
		// about.
		assertEquals(449, CardGameApplication.getModifiedState(449));
	}

	@Test
	public void aFileWithoutTheIdAnUnreadableOneAndAnotherNameAreNotRestored() throws Exception {
		CardGameApplication.getAppPrefsEditor().putString("cardsMovingMode", "1").apply();
		SettingsActivityV2 backup = openPage(R.string.pref_header_backup);
		// A serialized map with a valid setting but without the identifying entry of a backup,
		// served under the accepted name so that only its content is wrong.
		HashMap<String, Object> foreign = new HashMap<>();
		foreign.put("cardsMovingMode", "0");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(foreign);
		}
		holds(FILE, bytes.toByteArray());
		picked(backup, 5, FILE);
		assertEquals(backup.getString(R.string.RestoreError), ShadowToast.getTextOfLatestToast());

		// The name klondike.prf (1) passes the name check just like klondike.prf, so the error
		// here comes from content that is not a serialized object.
		Uri copy = Uri.parse("content://docs.test/document/klondike.prf (1)");
		holds(copy, "not a backup".getBytes());
		picked(backup, 5, copy);
		// A count of two shows this attempt raised a new error toast, not that the earlier one was
		// read again.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(backup.getString(R.string.RestoreError), ShadowToast.getTextOfLatestToast());

		// No bytes are registered for notes.txt, and the expected toast is the wrong-file one, so
		// the name alone decides this case.
		picked(backup, 5, Uri.parse("content://docs.test/document/notes.txt"));
		assertEquals(backup.getString(R.string.wrongFileSelected), ShadowToast.getTextOfLatestToast());
		// None of the three rejected files changed the stored setting.
		assertEquals("1", CardGameApplication.getAppPrefs().getString("cardsMovingMode", ""));
	}

	@Test
	public void resetAsksThenStartsTheAppAgainWithoutSettings() {
		CardGameApplication.getAppPrefsEditor().putString("cardsMovingMode", "0").apply();
		SettingsActivityV2 backup = openPage(R.string.pref_header_backup);
		tap(backup, "defaults");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the reset and the restart it triggers have both run.
		ShadowLooper.idleMainLooper();

		// The raw preferences are read because the reset must leave no stored key, not merely a
		// default value.
		assertFalse(CardGameApplication.getAppPrefs().getRawPrefs().contains("cardsMovingMode"));
		Intent start = shadowOf(backup).getNextStartedActivity();
		assertEquals(StartupV2.class.getName(), start.getComponent().getClassName());
		// The restart is expected in a new task, with the settings activity finishing.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(backup.isFinishing());
	}

	@Test
	public void aBackupThatCannotBeWrittenOutIsReportedAsFailed() {
		// the storage is full: the file fails on closing, so the backup is not reported as done
		shadowOf(resolver).registerOutputStream(FILE, new ByteArrayOutputStream() {
			// Writes still go into memory, and only close throws, so the failure comes at the very
			// end of the backup.
			@Override public void close() throws IOException {
				throw new IOException("No space left on device");
			}
		});
		SettingsActivityV2 backup = openPage(R.string.pref_header_backup);
		// The result is fed in without tapping backup first, since the page handles the result by
		// itself.
		picked(backup, 6, FILE);
		assertEquals(backup.getString(R.string.BackUpError), ShadowToast.getTextOfLatestToast());
	}
}
