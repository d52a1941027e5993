package com.braneria.sdk.core.jsinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.AdView;
import com.braneria.sdk.core.AdWebView;
import com.braneria.sdk.core.DeviceInfo;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.UiThreadHandler;
import com.braneria.sdk.core.mraid.AdDimension;
import com.braneria.sdk.core.mraid.AdPosition;
import com.braneria.sdk.core.mraid.CalendarEventIntent;
import com.braneria.sdk.core.mraid.JsCalendarEvent;
import com.braneria.sdk.core.mraid.JsResizeProperty;
import com.braneria.sdk.utils.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class MraidCommandInterface {

  public static enum MraidAdState {
    DEFAULT, LOADING, HIDDEN, RESIZED, EXPANDED;
  }

  public static enum Feature {
    SMS("sms"), TEL("tel"), CALENDAR("calendar"), STORE_PICTURE("storePicture"), INLINE_VIDEO("inlineVideo");

    final String name;

    private Feature(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /** This tells us whether the ad has converted to a RESIZED or EXPANDED ad state. */
  private MraidAdState adState = MraidAdState.DEFAULT;

  private AdModel adModel;

  private boolean orientationLocked;

  /** This is the host activity's requested orientation before the ad changed it. */
  private Integer originalOrientation;

  /** This is the absolute on-screen position of the ad. */
  private AdPosition adDefaultPosition;

  /** The root view is the element used as a root of the web view. */
  private View rootView;

  /** This is the original main content view of the parent activity (ie. the current activity). */
  private ViewGroup mainContentView;

  /** This is the view group that contains and owns this ad. */
  private ViewGroup webViewContainer;

  /** This is the view group that contains and owns this ad. */
  private AdView webViewParent;

  /** This is the root view layout params so we can re-construct this at a later time. */
  private ViewGroup.LayoutParams rootViewLayoutParams;

  /** This is the layout used to keep the space where the web view is currently located. */
  private FrameLayout placeHolder;

  /** This is the layout holding the main content view and the web view while the ad is resized. */
  private FrameLayout resizePlaceHolder;

  /** This is the layout we used to replace the web view when it is launched as a resized PIP view. */
  public FrameLayout webViewPlaceHolder;

  /** This is the index of the web view used to preserve its relative position to its parent view. */
  private int webViewIndex;

  /** This is the index of the place holder used to preserve the relative position of the root view. */
  private int placeholderViewIndex;

  public MraidCommandInterface(AdModel adModel) {
    this.adModel = adModel;
  }

  @JavascriptInterface
  public void close() {

    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        if (adState == MraidAdState.RESIZED) {
          Log.e("Are we undo resize here?");
          undoResize();
          adState = MraidAdState.DEFAULT;

        } else if (adState == MraidAdState.EXPANDED) {
          undoExpand();
          adState = MraidAdState.DEFAULT;

        } else if (adState == MraidAdState.DEFAULT) {
          adState = MraidAdState.HIDDEN;
        }

        synchronized (MraidCommandInterface.this) {
          adDefaultPosition = null;
        }
        restoreOrientation();
      }
    });

  }

  @JavascriptInterface
  public void collapse() {
    // the "expanded" state can go to default state, so collapse action is the
    // same as close in this current implementation.
    close();
  }

  @JavascriptInterface
  public void createCalendarEvent(final String json) {
    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        try {
          JsCalendarEvent.CalendarEventParser calendarEventParser = new JsCalendarEvent.CalendarEventParser();

          JsCalendarEvent calendarEvent = calendarEventParser.parse(new JSONObject(json));

          CalendarEventIntent.Creator intentCreator = new CalendarEventIntent.Creator();

          Intent intent = intentCreator.create(calendarEvent);

          adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
          adModel.fireMraidError(e.getMessage(), "createCalendarEvent");
          Log.e("MRAID-2.0: parse calendar exception " + e.getMessage());
        }
      }
    });
  }

  /**
   * Expand the current ad.
   */
  @JavascriptInterface
  public void expand() {
    expand(null);
  }

  /**
   * Expand the current ad.
   * 
   * @param dimensionString
   *          This is the dimension to expand.
   */
  @JavascriptInterface
  public void expand(final String dimensionString) {

    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        try {
          lazyInitAdPosition();

          if (adState != MraidAdState.EXPANDED) {
            if (adState == MraidAdState.RESIZED) {
              undoResize();
            }

            if (dimensionString != null) {
              AdDimension.Parser adDimensionParser = new AdDimension.Parser();

              AdDimension adDimension = adDimensionParser.parse(new JSONObject(dimensionString));

              doExpand(adDimension);

            } else {
              doExpand(new AdDimension(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            adState = MraidAdState.EXPANDED;
            adModel.setExpanded(true);
          }

        } catch (Exception e) {
          adModel.fireMraidError(e.getMessage(), "expand");
          Log.e("MRAID-2.0: expanded ad failed " + e.getMessage());
        }

      }
    });

  }

  @JavascriptInterface
  public synchronized String getCurrentPosition() {
    AdPosition adPosition = getCurrentAdPosition();

    return new JSONObject(getScaledPosition(adPosition).toMap()).toString();
  }

  /**
   * This returns the default on-screen position of the ad. This method is synchronized so that nothing else accesses
   * the
   * adView position while the other thread is modifying it.
   */
  @JavascriptInterface
  public synchronized String getDefaultPosition() {
    lazyInitAdPosition();

    return new JSONObject(getScaledPosition(adDefaultPosition).toMap()).toString();
  }

  /**
   * This returns the maximum size used to expand this ad.
   */
  @JavascriptInterface
  public String getMaxSize() {

    AdDimension result = getMaxSizeHelper();

    return new JSONObject(getScaledDimension(result).toMap()).toString();
  }

  @JavascriptInterface
  public String getScreenSize() {
    AdDimension result = getScreenSizeHelper();

    return new JSONObject(getScaledDimension(result).toMap()).toString();
  }

  @JavascriptInterface
  public String getVersion() {
    return "2.0";
  }

  @JavascriptInterface
  public void lockOrientation() {
    DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
    Activity activity = (Activity) adModel.getActivityContext();

    if (activity != null) {
      saveOrientation(activity);
      activity.setRequestedOrientation(controller.getScreenOrientation(activity));
    }
  }

  @JavascriptInterface
  public void playVideo(final String uri) {

    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(uri), "video/*");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
          adModel.fireMraidError(e.getMessage(), "playVideo");
        }

      }

    });
  }

  @JavascriptInterface
  public void requestOrientation(final String requestedOrientation) {
    if (requestedOrientation.equals("portrait") || requestedOrientation.equals("landscape")
        || requestedOrientation.equals("none")) {
      Activity activity = (Activity) adModel.getActivityContext();

      if (activity != null) {
        saveOrientation(activity);
        if (requestedOrientation.equals("portrait")) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (requestedOrientation.equals("landscape")) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
      }
    }

  }

  @JavascriptInterface
  public void resize(final String resizeProperty) {

    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        try {
          lazyInitAdPosition();

          if (adState != MraidAdState.EXPANDED) {
            JsResizeProperty.Parser resizeParser = new JsResizeProperty.Parser();

            JsResizeProperty resizeObject = resizeParser.parse(new JSONObject(resizeProperty));

            AdPosition currentPosition = (adState == MraidAdState.RESIZED) ? adDefaultPosition : getCurrentAdPosition();

            if (adState == MraidAdState.DEFAULT) {
              wrapAdViewWithFrameLayout();
            }

            adState = MraidAdState.RESIZED;
            doResize(currentPosition, resizeObject);
          }
        } catch (Exception e) {
          adModel.fireMraidError(e.getMessage(), "resize");
          Log.e("MRAID-2.0: resize failed + " + e.getMessage());
        }
      }

    });

  }

  /** This starts a thread that loads the image and then asks the user whether to save it. */
  @JavascriptInterface
  public void storePicture(final String uri) {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        try {
          final Bitmap bitmap;
          if (isLocalImageFile(uri)) {
            bitmap = BitmapFactory.decodeFile(uri);
          } else {
            // from internet
            InputStream in = new URL(uri).openStream();
            try {
              bitmap = BitmapFactory.decodeStream(in);
            } finally {
              in.close();
            }

          }

          if (bitmap == null) {
            throw new IOException("Unable to decode image " + uri);
          }

          // we should now have the bitmap..
          saveOrCancel(uri, bitmap);

        } catch (Exception e) {
          adModel.fireMraidError(e.getMessage(), "storePicture");
          Log.e("MRAID-2.0: storePicture(" + uri + ") failed due to exception: " + e.getMessage());
        }
      }
    };

    Thread t = new Thread(runnable);
    t.start();

  }

  @JavascriptInterface
  public boolean supports(String feature) {
    DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());

    if (feature.equals(Feature.SMS.toString())) {
      return controller.hasSmsSupport();

    } else if (feature.equals(Feature.TEL.toString())) {
      return controller.hasTelSupport();

    } else if (feature.equals(Feature.CALENDAR.toString())) {
      return controller.hasCalendarSupport();

    } else if (feature.equals(Feature.INLINE_VIDEO.toString())) {
      return controller.hasHtml5VideoSupport();

    } else if (feature.equals(Feature.STORE_PICTURE.toString())) {
      return controller.hasStorePictureSupport();

    }

    return false;
  }

  // convert from pixel to dip
  public int toDip(int pixel) {
    DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
    float pixels = (float) pixel;
    float densityDpi = (float) controller.getUpdatedDisplayMetrics().densityDpi;

    float value = pixels * DisplayMetrics.DENSITY_DEFAULT / densityDpi;

    return (int) Math.floor(value);
  }

  public int toPixel(int dip) {
    return 0;
  }

  @JavascriptInterface
  public void toast(final String msg) {
    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        Toast.makeText(adModel.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
      }
    });

  }

  // | ---------------------------------------------------------------
  // | PRIVATE HELPER METHODS
  // | ---------------------------------------------------------------

  /**
   * This method copies or transfers the file from the input stream to the output stream.
   * 
   * @param in
   *          This is the input stream.
   * @param out
   *          This is the destination output stream.
   */
  private void copyStream(InputStream in, OutputStream out) {
    try {
      byte[] buffer = new byte[512];

      int read = -1;

      while ((read = in.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, read);
      }

    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  private void saveOrientation(Activity activity) {
    if (originalOrientation == null) {
      originalOrientation = activity.getRequestedOrientation();
    }
  }

  private void restoreOrientation() {
    Activity activity = (Activity) adModel.getActivityContext();
    if (activity != null && originalOrientation != null) {
      activity.setRequestedOrientation(originalOrientation);
    }
    originalOrientation = null;
  }

  /**
   * This method creates the fading transition animation.
   * 
   * @return AnimationSet This returns the composite animation.
   */
  private AnimationSet createFadeInAnimation() {

    Animation a = new AlphaAnimation(0.00f, 1.00f);
    a.setInterpolator(new DecelerateInterpolator());
    a.setDuration(3000);

    AnimationSet composite = new AnimationSet(false);
    composite.addAnimation(a);

    return composite;
  }

  private AnimationSet createTranslateScaleAnimation(View rootView) {

    int width = rootView.getWidth();
    int height = rootView.getHeight();

    Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, width / 2, Animation.ABSOLUTE, 0, // from -> to x-offset
        Animation.ABSOLUTE, height / 2, Animation.ABSOLUTE, 0); // from -> to y-offset
    translateAnimation.setDuration(500);

    Animation scaleAnimation = new ScaleAnimation(0.00f, 1.00f, 0.00f, 1.00f);
    scaleAnimation.setDuration(500);
    scaleAnimation.setFillBefore(false);

    AnimationSet composite = new AnimationSet(false);
    composite.addAnimation(translateAnimation);
    composite.addAnimation(scaleAnimation);

    return composite;
  }

  /**
   * This method does nothing unless it is called from the UI thread.
   * 
   * @param dimension
   *          This is the expand dimension.
   */
  private void doExpand(AdDimension dimension) {

    if (ThreadUtil.isUiThread()) {

      AdWebView webView = adModel.getWebView();

      ViewGroup parentLayout = (ViewGroup) webView.getRootView().findViewById(android.R.id.content);
      // this is normally the first child layout.
      rootView = parentLayout.getChildAt(0);
      rootViewLayoutParams = rootView.getLayoutParams();

      webViewParent = (AdView) webView.getParent();

      if (webViewParent == null) {
        // there's an error in the state of this web view object.
        rootView = null;
        webViewParent = null;

      } else {
        // now that we have root view, we should allocate a space for the
        // currently relative ad view.
        placeHolder = new FrameLayout(webView.getContext());

        // figure out the relative position of this web-view in its parent view;
        // if it is not found, the place holder goes to the end.
        int viewHierarchyCount = webViewParent.getChildCount();
        int finalViewIndex = viewHierarchyCount;

        for (int i = 0; i < viewHierarchyCount; i++) {
          View childView = webViewParent.getChildAt(i);

          if (childView == webView) {
            finalViewIndex = i;
            break;
          }
        }

        placeholderViewIndex = finalViewIndex; // this is the final place holder
                                               // view

        // add the placeholder to the same relative index of its parent
        webViewParent.addView(placeHolder, placeholderViewIndex, new ViewGroup.LayoutParams(webView.getWidth(), webView
            .getHeight()));

        //
        // now that we have this information, we should calculate exactly the
        // destination bounds for the new view, and be able to build a
        // combination translate and scale animation to get there
        // ensure the value is within the screen range
        //
        AdDimension dim = getCorrectExpandDimension(dimension);

        int defaultWidth = dim.getWidth();
        int defaultHeight = dim.getHeight();

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(defaultWidth, defaultHeight);

        // build the animation
        AnimationSet expandAnimation = createTranslateScaleAnimation(rootView);

        // Once we have this composite animation object, we will now remove the
        // web view from
        // parent layout, add it as a top-most layout to the root view, and then
        // run
        // and animation.
        parentLayout.removeViewAt(0); // remove the current view.

        webViewParent.removeView(webView);

        // now this view with be inside the parent layout at the very top.
        parentLayout.addView(webView, 0, layoutParam);

        // start animation
        webView.startAnimation(expandAnimation);

        // fire event notification that the ad did expand.
        adModel.fireAdExpansion();
      }

    }

  }

  /**
   * This method performs the resize action. Note that this method assumes the web view is already reparented.
   * 
   * @param resizeObject
   *          The JsResize object describing the identity of the resize action.
   */
  private void doResize(AdPosition adPosition, JsResizeProperty resizeObject) {

    if (ThreadUtil.isUiThread()) {

      AdWebView webView = adModel.getWebView();

      // start animation of that brings container from its default ad-view
      // to the location and size specified by the resizeObject.
      // note that all the computations here are done in pixel. the conversion
      // to pixel should have already taken place by now.
      FrameLayout parent = (FrameLayout) webView.getParent();
      DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());

      float density = controller.getDensity();

      int x = adPosition.getX();
      int y = adPosition.getY();
      int dx = (int) Math.floor(resizeObject.getOffsetX() * density);
      int dy = (int) Math.floor(resizeObject.getOffsetY() * density);
      int w = (int) Math.floor(resizeObject.getWidth() * density);
      int h = (int) Math.floor(resizeObject.getHeight() * density);

      // This is the new layout parameter.
      FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(w, h);
      layoutParam.leftMargin = x + dx;
      layoutParam.topMargin = y + dy;

      AdPosition newPos = new AdPosition(layoutParam.leftMargin, layoutParam.topMargin, w, h);

      adModel.fireAdResize(newPos);

      parent.removeView(webView);

      parent.addView(webView, layoutParam);
      webView.setAnimation(createFadeInAnimation());

      parent.requestLayout();
      parent.invalidate();
    }

  }

  private AdDimension getCorrectExpandDimension(AdDimension dimension) {

    DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
    float density = controller.getDensity();

    // convert all this information to pixel
    int webViewWidth = (int) Math.ceil(dimension.getWidth() * density);
    int webViewHeight = (int) Math.ceil(dimension.getHeight() * density);

    // Compare the dimension position with the max size helper so we know what is the most we can do.
    AdDimension maxSize = getMaxSizeHelper();

    int defaultWidth = (dimension.getWidth() <= 0 || webViewWidth > maxSize.getWidth()) ? RelativeLayout.LayoutParams.MATCH_PARENT
        : webViewWidth;

    int defaultHeight = (dimension.getHeight() <= 0 || webViewHeight > maxSize.getHeight()) ? RelativeLayout.LayoutParams.MATCH_PARENT
        : webViewHeight;

    return new AdDimension(defaultWidth, defaultHeight);
  }

  /**
   * This simply returns the position of the current view. The unit is in pixel.
   */
  private AdPosition getCurrentAdPosition() {
    AdPosition renderedAdPosition;
    AdWebView webView = adModel.getWebView();
    DeviceInfo deviceInfoController = DeviceInfo.getDeviceInfoController(webView.getContext());

    try {
      View mainContentView = webView.getRootView().findViewById(android.R.id.content);
      Activity context = (Activity) mainContentView.getContext();
      int defaultLeft = getLeftMargin(webView);

      int defaultTop;
      if (deviceInfoController.isCurrentlyFullscreen(context)) {
        defaultTop = getTopMargin(webView);

      } else {
        // subtract the status bar + title bar.
        defaultTop = getTopMargin(webView) - deviceInfoController.getTitleAndStatusBarHeight(context);
      }

      renderedAdPosition = new AdPosition(defaultLeft, defaultTop, webView.getWidth(), webView.getHeight());

    } catch (Exception e) {
      // we failed to get the activity's content view. This can happen if this ad is not an activity view.

      renderedAdPosition = new AdPosition(0, 0, webView.getWidth(), webView.getHeight());
    }

    return renderedAdPosition;
  }

  private int getLeftMargin(View view) {
    return (view.getParent() == view.getRootView()) ? view.getLeft() : getLeftMargin((View) view.getParent())
        + view.getLeft();
  }

  /**
   * Important: this method should only be executed on the main thread.
   * The unit of the max size is in pixel.
   */
  private AdDimension getMaxSizeHelper() {

    DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());

    try {
      WebView webView = adModel.getWebView();

      View mainContentView = webView.getRootView().findViewById(android.R.id.content);

      Activity context = (Activity) mainContentView.getContext();

      int maxWidth;
      int maxHeight;

      if (controller.isCurrentlyFullscreen(context)) {
        // easy to figure out max width and height
        maxWidth = controller.getWidthPixels();
        maxHeight = controller.getHeightPixels();

      } else {
        // leave out the status bar and title bar.
        maxWidth = controller.getWidthPixels();
        maxHeight = controller.getHeightPixels() - controller.getTitleAndStatusBarHeight(context);
      }

      Log.e("getMaxSizeHelper: w=" + maxWidth + ", h=" + maxHeight);

      return new AdDimension(maxWidth, maxHeight);

    } catch (Exception e) {
      return new AdDimension(controller.getWidthPixels(), controller.getHeightPixels());
    }

  }

  /**
   * We will use this helper method to convert from a given size to a scaled size in DPI.
   */
  private AdDimension getScaledDimension(AdDimension dimension) {

    DeviceInfo deviceInfoController = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
    float density = deviceInfoController.getDensity();

    int w = (int) Math.ceil(((float) dimension.getWidth()) / density);
    int h = (int) Math.ceil(((float) dimension.getHeight()) / density);

    return new AdDimension(w, h);
  }

  private AdPosition getScaledPosition(AdPosition adPosition) {

    DeviceInfo deviceInfoController = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
    float density = deviceInfoController.getDensity();

    int left = (int) Math.ceil(((float) adPosition.getX()) / density);
    int top = (int) Math.ceil(((float) adPosition.getY()) / density);

    int w = (int) Math.ceil(((float) adPosition.getWidth()) / density);
    int h = (int) Math.ceil(((float) adPosition.getHeight()) / density);

    return new AdPosition(left, top, w, h);

  }

  /**
   * The unit of the screen size is in pixel.
   */
  private AdDimension getScreenSizeHelper() {
    DeviceInfo controller = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());

    int maxWidth = controller.getWidthPixels();
    int maxHeight = controller.getHeightPixels();

    return new AdDimension(maxWidth, maxHeight);
  }

  private int getTopMargin(View view) {
    return (view.getParent() == view.getRootView()) ? view.getTop() : getTopMargin((View) view.getParent())
        + view.getTop();
  }

  /**
   * We use this to check if a given path is an existing local image file, judged by its extension.
   * 
   * @param path
   *          The local image file path.
   * @return True if the path point to a supported local image; false otherwise.
   * 
   */
  private boolean isLocalImageFile(String path) {
    File file = new File(path);

    if (file.exists()) {
      // compare the filename with the extension supported by android, not case sensitive
      final String filename = file.getName().toLowerCase();

      for (String extension : IMAGE_EXTENSIONS) {
        if (filename.endsWith(extension)) {
          return true;
        }

      }
    }

    return false;
  }

  /** This is the list of image extension supported for this mobile */
  private final String[] IMAGE_EXTENSIONS = { "jpg", "png", "gif", "jpeg" };

  /**
   * Computes the default position of the ad once, if it has not been set yet.
   */
  private void lazyInitAdPosition() {
    AdWebView webView = adModel.getWebView();

    if (adDefaultPosition == null) {

      try {
        DeviceInfo deviceInfoController = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
        View mainContentView = webView.getRootView().findViewById(android.R.id.content);
        Activity context = (Activity) mainContentView.getContext();

        int defaultLeft = getLeftMargin(webView);
        int defaultTop;

        if (deviceInfoController.isCurrentlyFullscreen(context)) {
          defaultTop = getTopMargin(webView);

        } else {
          // subtract the status bar + title bar.
          defaultTop = getTopMargin(webView) - deviceInfoController.getTitleAndStatusBarHeight(context);
        }

        adDefaultPosition = new AdPosition(defaultLeft, defaultTop, webView.getWidth(), webView.getHeight());

      } catch (Exception e) {
        // we failed to get the activity's content view. This can happen if this ad is not an activity view.
        adDefaultPosition = new AdPosition(0, 0, webView.getWidth(), webView.getHeight());
      }

    }

  }

  /**
   * This method will prompt the user so he can save or abort the save picture request.
   * This is run at the ui thread
   * 
   * @param uri
   *          This is the resource name of the bitmap.
   */
  private void saveOrCancel(final String uri, final Bitmap bitmap) {

    UiThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        final Context context = adModel.getActivityContext();

        if (context != null) {

          TextView tvLink = new TextView(context);

          String question = "Do you want to save the following image " + uri + " to your gallery?";

          SpannableString spannable = new SpannableString(question);

          Linkify.addLinks(spannable, Linkify.WEB_URLS);

          tvLink.setText(spannable);

          // also set a touch-move method to that text
          tvLink.setMovementMethod(LinkMovementMethod.getInstance());
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setView(tvLink);

          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

              // insert into database
              String url = MediaStore.Images.Media.insertImage(adModel.getApplicationContext().getContentResolver(),
                  bitmap, "noname", "noname");

              if (url != null) {
                // the image was saved; let the media scanner pick it up.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory())));

                // notify that the image was saved
                adModel.fireImageSaved();
              }
              // clean up the resource
              bitmap.recycle();
            }
          });

          builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // clean up the resource
              bitmap.recycle();

              // fire an mraidError save to gallery
              adModel.fireMraidError("User cancelled store picture", "storePicture");
            }
          });

          builder.create().show();
        }
      }
    });

  }

  /**
   * This method must only be called from a UI-Thread. Hard coded to only work with main thread.
   */
  private void undoExpand() {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

      // ensure that we have already expanded before undoing this.
      if (webViewParent != null) {
        AdWebView webView = adModel.getWebView();

        ViewGroup parentLayout = (ViewGroup) webView.getRootView().findViewById(android.R.id.content);

        // remove the web view
        parentLayout.removeViewAt(0); // this is the current location of the view.
        webViewParent.removeView(placeHolder);

        // replace place holder with the web view at its default size.
        webViewParent.addView(webView, placeholderViewIndex, new ViewGroup.LayoutParams(adDefaultPosition.getWidth(),
            adDefaultPosition.getHeight()));

        // add back the root view
        parentLayout.addView(rootView, rootViewLayoutParams);

        rootView = null;
        webViewParent = null;
        adModel.setExpanded(false);

        adModel.fireAdCollapse();
      }
    }

  }

  private void undoResize() {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      WebView webView = adModel.getWebView();
      ViewGroup parentLayout = (ViewGroup) webView.getRootView().findViewById(android.R.id.content);

      parentLayout.removeView(resizePlaceHolder);
      resizePlaceHolder.removeView(webView);
      resizePlaceHolder.removeView(mainContentView);

      webViewContainer.removeView(webViewPlaceHolder);

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adDefaultPosition.getWidth(),
          adDefaultPosition.getHeight());
      webViewContainer.addView(webView, webViewIndex, layoutParams);

      parentLayout.addView(mainContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      parentLayout.requestLayout();
      parentLayout.invalidate();

      resizePlaceHolder = null;
      webViewPlaceHolder = null;

      adModel.fireAdCollapse();
    }
  }

  /**
   * This method moves the main content view and the web view into a new frame layout, so that the web view can be
   * positioned freely on top of the content. A place holder keeps the web view's space in its original container.
   */
  private void wrapAdViewWithFrameLayout() {
    AdWebView webView = adModel.getWebView();

    ViewGroup parentLayout = (ViewGroup) webView.getRootView().findViewById(android.R.id.content);

    // this is normally the original main content view of the parent activity (ie. the current activity)
    mainContentView = (ViewGroup) parentLayout.getChildAt(0);

    webViewContainer = (ViewGroup) webView.getParent();

    int viewGroupCount = webViewContainer.getChildCount();

    // find the index of the web view in its container
    for (int i = 0; i < viewGroupCount; i++) {
      if (webViewContainer.getChildAt(i) == webView) {
        webViewIndex = i;
        break;
      }
    }

    DeviceInfo deviceInfoController = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
    Activity context = (Activity) parentLayout.getContext();

    // the margins must be computed while the web view is still attached.
    int defaultLeft = getLeftMargin(webView);
    int defaultTop;

    if (deviceInfoController.isCurrentlyFullscreen(context)) {
      defaultTop = getTopMargin(webView);

    } else {
      // subtract the status bar + title bar.
      defaultTop = getTopMargin(webView) - deviceInfoController.getTitleAndStatusBarHeight(context);
    }

    int width = webView.getWidth();
    int height = webView.getHeight();

    parentLayout.removeView(mainContentView);
    webViewContainer.removeView(webView);

    webViewPlaceHolder = new FrameLayout(webView.getContext());

    webViewContainer.addView(webViewPlaceHolder, webViewIndex, new FrameLayout.LayoutParams(width, height));

    resizePlaceHolder = new FrameLayout(webView.getContext());
    resizePlaceHolder.addView(mainContentView);

    // build our new layout view
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(webView.getWidth(), webView.getHeight());

    layoutParams.leftMargin = defaultLeft;
    layoutParams.topMargin = defaultTop;

    // add the web view based on the absolute coordinate that was
    // previously determined.
    resizePlaceHolder.addView(webView,
        layoutParams);

    webView.startAnimation(createFadeInAnimation());

    parentLayout.addView(resizePlaceHolder);
    parentLayout.requestLayout();
    parentLayout.invalidate();

  }
}
