/*
 * Shows a camera preview on a SurfaceView, picking the supported preview size whose aspect ratio
 * is nearest the surface's, a matching picture size, and a view size that fits the parent. The
 * surface callbacks drive it: surfaceCreated attaches the holder and turns on auto focus when
 * supported, each surfaceChanged runs changeSurface, and surfaceDestroyed stops the preview and
 * releases the camera. The flag onConfiguringSurface and the counter callDepth are shared across
 * calls. They let a resize that changes the layout defer starting the preview to the next
 * surfaceChanged.
 */
package com.braneria.sdk.core.camera;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.braneria.sdk.core.Log;
import com.braneria.sdk.utils.FastIntMap;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Maps the display rotation constants to degrees, used by setCameraDisplayOrientation to
	 * combine with the sensor orientation.
	 */
	public static final FastIntMap DEVICE_ORIENTATION_ANGLE = new FastIntMap();
	static {
		DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_0, 0);
		DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_90, 90);
		DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_180, 180);
		DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_270, 270);
    }
	
	/**
	 * Read once in the constructor; previewSizes shrinks each time a size fails to start the
	 * preview.
	 */
	private List<Size> previewSizes;
	private List<Size> pictureSizes;

	private Size currentPreviewSize;
	private Size currentPictureSize;

	private SurfaceHolder holder;
	private Camera camera = null;
	private Activity activity;
	/**
	 * True after a call resized the layout and returned early; the next call skips recomputing
	 * sizes and just applies them and starts the preview.
	 */
	private boolean onConfiguringSurface = false;

	/**
	 * Nesting depth of surfaceChanged: 1 for a normal callback, 2 or more inside the retry made
	 * after a failed startPreview.
	 */
	private int callDepth = 0;
	private int cameraId;

	public CameraPreview(Activity activity, Camera camera, int cameraId) {
		super(activity);

		this.activity = activity;
		this.camera = camera;
		this.cameraId = cameraId;

		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Parameters params = camera.getParameters();

		previewSizes = params.getSupportedPreviewSizes();
		pictureSizes = params.getSupportedPictureSizes();
	}

	/**
	 * Stops the preview, chooses sizes and resizes the view, then applies orientation and sizes
	 * and restarts. A changed layout on an outermost call returns early and waits for the next
	 * surfaceChanged; a nested retry carries on because callDepth is above 1. A failing
	 * startPreview drops that preview size and retries with the same dimensions, so the retries
	 * end when the list is empty.
	 */
	private void changeSurface(int w, int h) {
		if (camera == null) {
			return;
		}

		// The preview is stopped before sizes and orientation are changed and is only restarted at
		// the end.
		camera.stopPreview();

		boolean isPortraitMode = isPortraitMode();
		
		if (!onConfiguringSurface) {

			currentPreviewSize = computeBestPreviewSize(isPortraitMode, w, h);
			currentPictureSize = computeBestPictureSize(currentPreviewSize);
			onConfiguringSurface = updateCameraLayoutSize(isPortraitMode, w, h, currentPreviewSize);
			
			if (onConfiguringSurface && callDepth <= 1) {
				return;
			}
		}

		// Also pushes currentPreviewSize and currentPictureSize into the parameters, so it must
		// run after they are computed.
		setCameraDisplayOrientation(camera.getParameters());
		onConfiguringSurface = false;

		try {
			camera.startPreview();
		} catch (Exception e) {
			// On some devices the configuration sizes does not work...Let's try another one!
			previewSizes.remove(currentPreviewSize);

			if (previewSizes.size() > 0) {
				surfaceChanged(null, 0, w, h);
			} else {
				Log.e("Preview gave up...!");
			}
		}
	}

	/**
	 * Returns an exact width and height match if one exists, else the picture size with the
	 * nearest width/height ratio, keeping the first on ties; null if pictureSizes is empty.
	 * Example: preview 1280x720 (1.778) picks 1920x1080 (diff 0) over 1600x1200 (diff 0.444).
	 */
	private Size computeBestPictureSize(Size preview) {

		for (Size size : pictureSizes) {
			if (size.equals(preview)) {
				return size;
			}
		}

		// Let's search the one that has the nearest aspect ratio
		float d = ((float) preview.width / (float) preview.height);
		float minDiff = Float.MAX_VALUE;
		Size best = null;

		for (Size size : pictureSizes) {
			float diff = Math.abs(d - (float) size.width / (float) size.height);

			if (diff < minDiff) {
				minDiff = diff;
				best = size;
			}
		}

		return best;
	}

	/**
	 * In portrait the surface width and height are swapped before the ratio is taken, e.g. a
	 * 720x1280 surface compares against 1280/720 = 1.778. Returns null if no preview sizes remain.
	 */
	private Size computeBestPreviewSize(boolean isPortraitMode, int w, int h) {
		int width = w;
		int height = h;
		
		if (isPortraitMode) {
			width = h;
			height = w;				
		}

		// Let's search the one that has the nearest aspect ratio
		float d = ((float) width / (float) height);
		float minDiff = Float.MAX_VALUE;
		Size best = null;

		for (Size size : previewSizes) {
			float diff = Math.abs(d - (float) size.width / (float) size.height);

			if (diff < minDiff) {
				minDiff = diff;
				best = size;
			}
		}

		return best;
	}

	private boolean isLandscapeMode() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;			
	}

	private boolean isPortraitMode() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;			
	}

	/**
	 * Back camera: (sensor - angle + 360) % 360, e.g. sensor 90 at ROTATION_90 gives 0. Front
	 * camera adds the angle then mirrors, e.g. sensor 270 at ROTATION_0 gives 270, then (360 -
	 * 270) % 360 = 90.
	 */
	private void setCameraDisplayOrientation(Parameters params) {
		
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int angle = DEVICE_ORIENTATION_ANGLE.get(rotation);

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    result = (info.orientation + angle) % 360;
		    result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
		    result = (info.orientation - angle + 360) % 360;
		}
		camera.setDisplayOrientation(result);

		params.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
		params.setPictureSize(currentPictureSize.width, currentPictureSize.height);

		camera.setParameters(params);
	}

	/**
	 * Swaps the preview size in portrait, scales it by the smaller of the two parent ratios so it
	 * fits whole, and sets the layout only if the result differs from the current size. Example:
	 * 1280x720 in portrait becomes 720x1280; parent 1080x1920 gives scale 1.5 and 1080x1920.
	 */
	private boolean updateCameraLayoutSize(boolean isPortraitMode, int parentW, int parentH, Size optimalSize) {

		float width;
		float height;
		if (isPortraitMode) {
			width =  optimalSize.height;
			height =  optimalSize.width;			
		} else {
			width =  optimalSize.width;
			height =  optimalSize.height;
		}

		// Scale the dimension to fit into the parent 
		float scale = Math.min(parentW / width, parentH / height);

		ViewGroup.LayoutParams cameraViewLayout = getLayoutParams();
		int newWidth = (int) (width * scale);
		int newHeight = (int) (height * scale);

		boolean hasChanged;
		if (newWidth != this.getWidth() || newHeight != this.getHeight()) {
			hasChanged = true;

			cameraViewLayout.height = newHeight;
			cameraViewLayout.width = newWidth;
			setLayoutParams(cameraViewLayout);
		} else {
			hasChanged = false;
		}

		return hasChanged;
	}

	/**
	 * The callback only logs the result; a RuntimeException from autoFocus is caught and logged as
	 * the camera being released already.
	 */
	public void autoFocus() {

		if (camera != null) {
			try {
				camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						Log.d("autofocus: " + success);
					}
				});
			} catch (RuntimeException e) {
				Log.d("Camera released already");
			}
		}
	}

	/**
	 * The counter is raised around changeSurface so a retry it makes from inside sees a depth
	 * above 1.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		callDepth ++;
		changeSurface(w, h);
		callDepth --;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			camera.setPreviewDisplay(holder);
			Parameters params = camera.getParameters();

			// Enable autofocus
			List<String> focusModes = params.getSupportedFocusModes();
			// Auto focus is set only if the device lists FOCUS_MODE_AUTO.
			if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
			    // autofocus mode
			    params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			    camera.setParameters(params);
			}
		} catch (IOException e) {
			// With camera set to null, later changeSurface and autoFocus calls do nothing.
			camera.release();
			camera = null;

			Log.e("Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
