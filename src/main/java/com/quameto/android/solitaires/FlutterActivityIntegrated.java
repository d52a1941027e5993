/*
 * FlutterActivity whose lifecycle callbacks all run through lifecycleBlockFor. That method reports
 * any throwable and finishes the activity. onCreate fetches the Flutter engine from FlutterHelper
 * before the superclass runs. onStop finishes the activity. A static runnable set through
 * setRunOnResume is posted once, on the next resume, and then cleared.
 */
package com.quameto.android.solitaires;

import android.os.Bundle;
import android.os.Handler;

import com.adwhirl.util.AdWhirlUtil;

import io.flutter.embedding.android.FlutterActivity;

public class FlutterActivityIntegrated extends FlutterActivity {
  
  public void lifecycleBlockFor(String activityMetod, Runnable blockFor) {
    try {
      blockFor.run();
    }
    catch (Throwable th){
      AdWhirlUtil.NonFatalError.collectReport("Activity lifecycle block failed", th);

      // a failed lifecycle step leaves the activity unusable, so close it
      if (!isFinishing()) try { finish(); } catch (Throwable th3) {}
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    lifecycleBlockFor("onCreate", () -> {
      // The engine is requested before super.onCreate, so it exists by the time FlutterActivity
      // sets itself up.
      FlutterHelper.flutterHelper.getFlutterEngine(getBaseContext());
      super.onCreate(savedInstanceState);
    });
  }

  @Override
  protected void onDestroy() {
    lifecycleBlockFor("onDestroy", () -> {
      super.onDestroy();
    });
  }

  @Override
  protected void onStart() {
    lifecycleBlockFor("onStart", () -> {
      super.onStart();
    });
  }

  @Override
  protected void onRestart() {
    lifecycleBlockFor("onRestart", () -> {
      super.onRestart();
    });
  }

  @Override
  protected void onStop() {
    lifecycleBlockFor("onStop", () -> {
      super.onStop();

      // Finishing on every stop means that leaving this screen ends the activity instead of
      // keeping it in the background.
      if (!isFinishing()) finish();
    });
  }

  @Override
  protected void onPause() {
    lifecycleBlockFor("onPause", () -> {
      super.onPause();
    });
  }

  @Override
  protected void onResume() {
    lifecycleBlockFor("onResume/" + runOnResume, () -> {
      super.onResume();
      if (runOnResume != null) {
        // The runnable is posted rather than run inline, so it executes after onResume returns.
        // Clearing it makes it run only once.
        new Handler(getMainLooper()).post(runOnResume);
        runOnResume = null;
      }
    });
  }

  private static StringBuilder buf = new StringBuilder(256);
  private static Runnable runOnResume;
  /**
   * The field is static, so the runnable applies to whichever instance resumes next.
   */
  public static void setRunOnResume(Runnable _runOnResume) {
    runOnResume = _runOnResume;
  }
}
