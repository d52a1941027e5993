/*
 * Preference screen that turns a chosen picture into a screen-sized JPEG in app-private storage,
 * named with a "V" prefix when the target layout is portrait. Built-in drawables are decoded,
 * downsampled and resized on a worker thread, while a non-cancelable progress dialog shows and
 * Back is swallowed. A custom picture goes from the gallery picker through a crop activity sized
 * to the screen, then the cropped file is copied into the private file. While a pick or processing
 * is pending the screen is disabled, and each result path re-enables it. Choosing no background
 * clears the flag and opens the color picker.
 */
package com.quameto.android.solitaire.klondike;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.droid4you.util.cropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundSettings extends PreferenceActivity implements
		ColorPickerActivity.OnColorChangedListener {

	/**
	 * Request codes let onActivityResult tell the gallery pick apart from the crop result.
	 */
	static final int SELECT_PICTURE = 1;

	private static final int REQUEST_CODE_CROP_IMAGE = 2;

	static final int DIALOG_PROGRESS = 1;

	private Uri mImageCaptureInUri;
	private Uri mImageCaptureOutUri;
	boolean _isPortraitMode;
	Intent _data;

	/**
	 * Static, so the Back-key block covers every instance while a worker thread is processing.
	 */
	static boolean busy = false;

	/**
	 * Returns a timestamped JPEG path under the external "mypics" folder; a null or empty prefix
	 * falls back to "IMG_". The file is only created here if one with that name already existed.
	 */
	private File createNewFile(String prefix) {
		if (prefix == null || "".equalsIgnoreCase(prefix)) {
			prefix = "IMG_";
		}
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/mypics/");
		if (!directory.exists())
			if (directory.mkdir()) { // directory is created;
			}

		File file = new File(directory, prefix + System.currentTimeMillis()
				+ ".jpg");
		if (file.exists()) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	private void doCrop() {

		Intent intent = new Intent(this, CropImage.class);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String prefix = this.getIntent().getStringExtra("PREFIX");
		// Orientation preference, default "1". With "1" a portrait display is treated as
		// landscape; with "2" a landscape display is treated as portrait. Any other value keeps
		// the display's own shape. Example: 1080x1920 with "1" gives width 1920 and height 1080.
		int screenOrientation = Integer.parseInt(prefs.getString(prefix
				+ "screenOrientation", "1"));
		float screenWidth, screenHeight;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		_isPortraitMode = (screenWidth < screenHeight);
		if (_isPortraitMode && screenOrientation == 1
				|| !_isPortraitMode && screenOrientation == 2) {
			_isPortraitMode = !_isPortraitMode;
			float temp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = temp;
		}

		// Crop mode
		intent.putExtra("imageUri", mImageCaptureInUri);
		// Output size and aspect both equal the oriented screen, so the crop fills the screen
		// exactly.
		intent.putExtra("outputX", (int) (screenWidth));
		intent.putExtra("outputY", (int) (screenHeight));
		intent.putExtra("aspectX", (int) (screenWidth));
		intent.putExtra("aspectY", (int) (screenHeight));
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("scale", true);
		// The crop is written to the output URI file instead of being returned in the result
		// intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureOutUri);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	public void colorChanged(int color) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Stores the picked image URI, makes an empty target file for the crop, then starts
		// cropping.
		if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
			_data = data;
			mImageCaptureInUri = _data.getData();
			File file = createNewFile("BKGR_CROP_");
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
			mImageCaptureOutUri = Uri.fromFile(file);
			doCrop();
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			// Any result code other than OK or CANCELED from the crop activity is reported as a
			// memory failure.
			if (resultCode != Activity.RESULT_CANCELED
					&& resultCode != Activity.RESULT_OK) {
				MyBitmap.showNoMemoryAlert(this, true);
				getPreferenceScreen().setEnabled(true);
			} else if (resultCode == Activity.RESULT_OK) {
				String fileName = null;
				try {
					fileName = mImageCaptureOutUri.getPath();
				} catch (NullPointerException npe) {
					MyBitmap.showNoMemoryAlert(this, true);
					getPreferenceScreen().setEnabled(true);
					return;
				}

				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(fileName));
					FileOutputStream fos;
					// _isPortraitMode was set by doCrop, so the copy goes to the file matching the
					// orientation that was cropped.
					fos = openFileOutput((_isPortraitMode ? "V"
							: "")
							+ "customBackground.jpg", Context.MODE_PRIVATE);
					bos = new BufferedOutputStream(fos);
					byte[] b = new byte[1024];
					int count;
					// Copies in 1024-byte chunks until read returns -1.
					while ((count = bis.read(b)) != -1) {
						bos.write(b, 0, count);
					}

				} catch (IOException e) {
				} finally {
					try {
						if (bis != null)
							bis.close();

						if (bos != null)
							bos.close();
						// The temporary crop file is deleted after copying, whether or not the
						// copy succeeded.
						File file = new File(mImageCaptureOutUri.getPath());
						if (file.exists()) {
							file.delete();
						}
					} catch (IOException e) {
					}
				}
			}

			// Canceling the crop also reaches this line, so the screen is re-enabled on every crop
			// result.
			getPreferenceScreen().setEnabled(true);
		} else {
			// Covers a canceled or failed gallery pick, among other results.
			getPreferenceScreen().setEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.backprefs);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.procbackgr));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while processing runs so the activity stays open until the worker
		// thread finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && busy) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean result = false;
		String key = preference.getKey();
		if (key != null) {
			if (key.equals("backgroundCustom")) {
				// Disabled until onActivityResult runs, which blocks a second pick.
				getPreferenceScreen().setEnabled(false);
				Intent selectPicture = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				selectPicture.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(selectPicture, SELECT_PICTURE);
				result = true;
			} else if (key.equals("backgroundOn")) {
				getPreferenceScreen().setEnabled(false);
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				showDialog(DIALOG_PROGRESS);
				// Decoding and scaling run off the UI thread; the worker's finally block removes
				// the progress dialog.
				new Thread() {
					public void run() {
						processSelectedPicture(R.drawable.background);
					}
				}.start();
				// Committed at once on the UI thread, before the worker has finished.
				editor.putBoolean("backgroundOn", true);
				editor.commit();
				result = true;
			} else if (key.equals("backgroundLegOn")) {
				getPreferenceScreen().setEnabled(false);
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				showDialog(DIALOG_PROGRESS);
				new Thread() {
					public void run() {
						processSelectedPicture(R.drawable.backgroundleg);
					}
				}.start();
				editor.putBoolean("backgroundOn", true);
				editor.commit();
				result = true;
			} else if (key.equals("backgroundOff")) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();

				editor.putBoolean("backgroundOn", false);
				// The color is stored under the intent's PREFIX plus "backGroundColor", with
				// 0xFF007F00 passed as the default color.
				Intent i = new Intent(this, ColorPickerActivity.class);
				i.putExtra("prefId", this.getIntent()
						.getStringExtra("PREFIX") + "backGroundColor");
				i.putExtra("defColor", 0xFF007F00);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				editor.commit();
				result = true;
			} else {
				// Any other preference key closes the screen; a null key does nothing and returns
				// false.
				finish();

			}
		}
		return result;
	}

	/**
	 * Runs on a worker thread. A resource id of 0 selects the cropped image URI; any other value
	 * is decoded as a drawable.
	 */
	void processSelectedPicture(int backgroundResource) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		String prefix = getIntent().getStringExtra("PREFIX");
		int screenOrientation = Integer.parseInt(settings.getString(prefix
				+ "screenOrientation", "1"));

		busy = true;
		SharedPreferences.Editor editor = settings.edit();
		// Cleared first, so a failure part-way leaves the custom flag false.
		editor.putBoolean("backgroundCustom", false);
		editor.commit();

		Uri mImageCaptureUri = null;

		try {
			if (backgroundResource == 0)
				mImageCaptureUri = mImageCaptureOutUri;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float screenWidth, screenHeight;
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			_isPortraitMode = (screenWidth < screenHeight);
			if (_isPortraitMode && screenOrientation == 1
					|| !_isPortraitMode && screenOrientation == 2) {
				_isPortraitMode = !_isPortraitMode;
				float temp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = temp;
			}

			// Test picture size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the image bounds to choose a sample size before any
			// pixels are allocated.
			opts.inJustDecodeBounds = true;
			InputStream inputStream = null;
			Bitmap mBackground = null;

			if (backgroundResource == 0) {
				inputStream = getContentResolver().openInputStream(
						mImageCaptureUri);
				mBackground = BitmapFactory.decodeStream(inputStream, null,
						opts);
			} else {
				mBackground = BitmapFactory.decodeResource(getResources(),
						backgroundResource, opts);
			}
			double heightRatio = 1;
			double widthRatio = 1;
			double bitmapRatio = (float) opts.outWidth / (float) opts.outHeight;
			double screenRatio = (float) screenWidth / (float) screenHeight;
			// When the image is relatively wider than the screen, heights are compared, otherwise
			// widths. Example: a 4000x3000 image on a 1280x720 screen gives widthRatio 3.125, so
			// sampleSize is 2.
			if (screenRatio < bitmapRatio) {
				heightRatio = opts.outHeight / screenHeight;
			} else {
				widthRatio = opts.outWidth / screenWidth;
			}
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			double ratio = screenRatio < bitmapRatio ? heightRatio : widthRatio;
			// The sample size is the largest power of two no bigger than the ratio, capped at 8.
			int sampleSize = 1;
			if (ratio >= 8)
				sampleSize = 8;
			else if (ratio >= 4) {
				sampleSize = 4;
			} else if (ratio >= 2) {
				sampleSize = 2;
			}
			opts.inSampleSize = sampleSize;

			if (backgroundResource == 0) {
				// Up to ten attempts, each on a freshly opened stream because the previous decode
				// consumed it. Out-of-memory and other errors are caught; after the fourth failure
				// the config drops to RGB_565, and after the sixth the sample size doubles.
				for (int i = 0; i < 10; i++) {
					inputStream.close();
					inputStream = getContentResolver().openInputStream(
							mImageCaptureUri);
					mBackground = null;
					try {
						mBackground = BitmapFactory.decodeStream(inputStream,
								null, opts);
					} catch (Throwable oome) {
						mBackground = null;
						System.gc();
					}
					if (mBackground != null) {
						break;
					}
					if (i == 3) {
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
					} else if (i == 5) {
						opts.inSampleSize *= 2;
					}
				}
				inputStream.close();
			} else {
				mBackground = MyBitmap.decodeResource(getResources(),
						backgroundResource, opts);
				if (mBackground == null) {
					// Returning here still runs the finally block, which re-enables the screen.
					MyBitmap.showNoMemoryAlert(this, true);
					return;
				}
			}

			if (mBackground != null) {
				// Scales along the same dimension chosen for the sample size, so the image spans
				// the screen in that dimension.
				double scaleFactor = screenRatio < bitmapRatio ? screenHeight
						/ mBackground.getHeight() : screenWidth
						/ mBackground.getWidth();
				Bitmap bitmap = MyBitmap.resizeBitmap(mBackground,
						screenHeight, screenWidth, scaleFactor);
				if (bitmap == null) {
					MyBitmap.showNoMemoryAlert(this, true);
					return;
				}
				System.gc();

				try {
					if (bitmap != null) {
						try (FileOutputStream fos = openFileOutput((_isPortraitMode ? "V"
								: "")
								+ "customBackground.jpg", Context.MODE_PRIVATE)) {
							// JPEG at quality 90 into the orientation-specific private file, which
							// overwrites any earlier one.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							fos.flush();
						}
						// Set only after a successful write, for built-in drawables as well as
						// custom pictures.
						editor.putBoolean("backgroundCustom", true);
						editor.putBoolean("backgroundOn", true);
						editor.commit();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				bitmap.recycle();
				System.gc();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// The dialog and preference views must be touched on the UI thread; busy is cleared
			// there as well, so Back stays blocked until the screen is enabled again.
			this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						removeDialog(DIALOG_PROGRESS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					getPreferenceScreen().setEnabled(true);
					busy = false;
				}
			});
		}
	}
}
