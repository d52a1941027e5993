/*
 * Plays a video file full screen inside an activity's root FrameLayout and restores the original
 * layout afterwards. The setup order matters: setActivity creates the AdVideoView and subscribes
 * this controller to it, then setRootLayout records the frame and its first child. play, posted to
 * the UI thread, swaps the frame's contents for the video view, a density-scaled close button and
 * a media controller. Completion, playback errors and the close button all end in closeVideo,
 * which calls onVideoExit and then restores the saved child if playback had started.
 * clearReferences drops the view, activity and layout references when the controller is done.
 */
package com.braneria.sdk.core.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.UiThreadHandler;
import com.braneria.sdk.utils.Base64;

import java.io.IOException;

public class FullscreenAdVideoController extends AdVideoController implements MediaPlayer.OnErrorListener {

	private static final String CLOSE_INDICATOR_GRAPHICS_ENCODED_STRING = "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAACiklEQVRIS72W7ZHaMBCG5Qbu6ADzH8ZOARCoAFOBSQVABUAFQAWxK8BUAIECwAP/gQ5IGiD77mk94kNnk8nczmhstNI+3g+tcNQXiZPHuV6vLq1p0who4B0DctIjoefCcRz8tooVpAFD2tnN+xitj+g5tgGfgggS0Iho0zuMxHGskiRRu91OnU4fH+66rvJ9XwVBoMIw5Dna85v2dGnAyxt5ANFiePATqxaLher3+5lxm2eATqdT1W4jwiw/CAYPM7kBwRPSzKEdDAa8+RXBR00mE9nSMT3LQMgJjR3C9S8QsS4wHUZfcmaC4GqIcCHuIqPRiD27XC5PnSuVSqrX66nxeJzpkU8dxhg5g4JBusKOeK9UKllOABkOh1wErVbrAQbIcrnkogAI6yHI2fHI5tgkvBJQnyYmqK5ulz+ABYZWq5XyPO8BZkLSNFXNZvPmQ6IokmocEGgqoBXZ/d7pdLiMTXkGg148eQaBHuGfz7mufhGoKaATTZTNsNlg+/2eVbVaTdkg0COc2+0WryiwbwK6YoYmbry5h202G1WtVnn6cDioer1uLRKsodzzWrL7YZkmCoHW6zV7AoFnjUbjZVBu6CQn8AQCz2zVeBe6lPzxCxXDfeJhyFaNEm5bMVjL21Zdn5U+YLbydklnPbC26jJhhQ6sLoiIniHOEc6TSJEWhP4mXQH7rC1Ig9BUkbi3/9RU/5At76Gpalh2TeArZ7NZ5lmRl0LXhBgyLz6EAN7JrWqDoYniHjK6/ucXnwHDVY4W/yYVBOj5fOazI+ekXC6zcWnEtAfhCgtd5QYMlThCgRQJG62Jsf6lPyemYX1XIXcYJRqe1qf0xG2Idp/YAGIr939dQW9yl/0F6RW6KsJWKyYAAAAASUVORK5CYII="; 

	/**
	 * Margin in pixels, used for the close button's top and right layout margins and, scaled by
	 * 0.75, to widen its touch area.
	 */
	private static final int CLOSE_INDICATOR_MARGIN = 20;
	
	private Activity activity;
	
	private FrameLayout frame;
	
	private View childFrame; 
	
	/**
	 * Written on the UI thread in play and read by videoStarted from the JavaScript bridge thread,
	 * hence volatile; it also gates removeVideoView, so an unstarted controller leaves the layout
	 * untouched.
	 */
	private volatile boolean videoStartedPlaying = false;
	
	public FullscreenAdVideoController(AdModel adModel) {
		super(adModel);
	}
	
	/**
	 * Requires setActivity first, because the display metrics come from the activity's window
	 * manager. The embedded image is scaled by display density, so on a density-2.0 screen each
	 * side is doubled.
	 */
	private Bitmap createCloseButtonBitmap() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		byte[] bytes = new byte[0];
		try {
			bytes = Base64.decode(CLOSE_INDICATOR_GRAPHICS_ENCODED_STRING);
		} catch (IOException e) {
			// This should never happen
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		float scaleFactor = metrics.density;
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(scaleFactor, scaleFactor);
		// Filtering is enabled so the enlarged image is smoothed rather than pixelated.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
	}
	
	private void displayVideoCloseButton() {
		if(frame != null) {
			final ImageButton button = new ImageButton(activity);
			button.setImageBitmap(createCloseButtonBitmap());
			button.setPadding(0, 0, 0, 0);
			button.setBackgroundDrawable(null);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeVideo();
				}
			});
			// The button's hit rect is only meaningful after layout, so the touch delegate is
			// installed in a runnable posted to run after the pending layout pass.
			frame.post(new Runnable() {
				public void run() {
					Rect hitRect = new Rect();
					button.getHitRect(hitRect);
					// Grows the touchable area 15 pixels right and down (20 × 0.75, truncated by
					// the compound assignment), reaching into the button's margin.
					hitRect.right += CLOSE_INDICATOR_MARGIN * 0.75;
					hitRect.bottom += CLOSE_INDICATOR_MARGIN * 0.75;
					frame.setTouchDelegate(new TouchDelegate(hitRect, button));
				}
			});

			// Adding the gravity constants works as a combination because TOP and RIGHT use
			// separate bits.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP + Gravity.RIGHT);
			layoutParams.topMargin = CLOSE_INDICATOR_MARGIN;
			layoutParams.rightMargin = CLOSE_INDICATOR_MARGIN;
			frame.addView(button, layoutParams);
		}
	}

	/**
	 * After this call, videoView is null, so play, closeVideo and removeVideoView need setActivity
	 * and setRootLayout to be called again first.
	 */
	public void clearReferences() {
		videoView.removeListener(this);
		videoView = null;
		activity = null;
		frame = null;
		childFrame = null;
	}

	public void closeVideo() {
		onVideoExit();
		removeVideoView();
	}

	@Override
	public void onCompletion() {
		super.onCompletion();
		// Closing is posted to the UI thread; the null check skips it if clearReferences ran in
		// between.
		UiThreadHandler.post(new Runnable() {
			public void run() {
				if (videoView != null) {
					closeVideo();
				}
			}
		});
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		MediaPlayerErrorCode whatEnum = MediaPlayerErrorCode.toEnum(what);
		MediaPlayerErrorCode extraEnum = MediaPlayerErrorCode.toEnum(extra);
		Log.e("onError(): video cannot be played: what=" + whatEnum.name() + ", extra=" + extraEnum.name());
		closeVideo();
		// Returning true marks the error as handled, so VideoView neither shows its own error
		// dialog nor calls the completion listener.
		return true;
	}

	@Override
	@JavascriptInterface
	public void play(final String absolutePath) {
		// All view work is posted to the UI thread, because a JavaScript interface call arrives on
		// a different thread.
		UiThreadHandler.post(new Runnable() {
			public void run() {
				// Construct the view hierarchy
				frame.removeAllViews();
				videoView.setOnErrorListener(FullscreenAdVideoController.this);
				frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
				displayVideoCloseButton();
				MediaController mediaController = new MediaController(activity);
				videoView.setMediaController(mediaController);
				
	            videoView.setVideoURI(Uri.parse(absolutePath));
				
				// Only at debug level; the state is read right after setVideoURI, before the
				// player has prepared.
				if (Log.isLoggable(android.util.Log.DEBUG)) {
					Log.e(
							"videoView: getCurrentTime:" 			+ getCurrentTime() +
							" canPause:" 							+ canPause() +
							" canSeekBackward:" 					+ canSeekBackward() +
							" canSeekForward:" 						+ canSeekForward() +
							" getBufferPercentage:" 				+ getBufferPercentage() +
							" isPlaying:" 							+ isPlaying() +
							" getDuration:" 						+ getDuration()
					);
				}
				
	            videoView.requestFocus();
	            videoView.start();
	            // Set only after start(); until then, removeVideoView does nothing.
	            videoStartedPlaying = true;
			}
		});
	}
	
	/**
	 * When playback has started, stops it and makes the child saved by setRootLayout the frame's
	 * only view again.
	 */
	public void removeVideoView() {
		if (videoStartedPlaying) {
			videoView.stopPlayback();
			videoStartedPlaying = false;
			frame.removeAllViews();
			frame.addView(childFrame);
		}
	}

	/**
	 * Each call creates a fresh AdVideoView subscribed to this controller; it must come before
	 * play, which uses both the view and the activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		videoView = new AdVideoView(activity);
		videoView.addListener(this);
	}
	
	public void setRootLayout(FrameLayout frame) {
		this.frame = frame;
		// Only this first child is kept, so removeVideoView puts back just this one view.
		this.childFrame = frame.getChildAt(0);
	}

	@JavascriptInterface
	public boolean videoStarted() {
		return videoStartedPlaying;
	}
}
