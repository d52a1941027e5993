/*
 * A VideoView that relays its playback and touch activity to registered AdVideoListener objects.
 * The constructor makes the view its own completion and prepared listener. start, pause and seekTo
 * each call the superclass first and then send a matching notification: play, pause or time
 * update. Touch down, up, move and cancel become touch start, end, move and cancel callbacks
 * before normal touch handling runs. The listener list is created on the first addListener call,
 * so every fire method accepts a null list.
 */
package com.braneria.sdk.core.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.util.ArrayList;

public class AdVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

  /**
   * Null until the first addListener call; duplicates are kept, so a listener added twice is
   * notified twice.
   */
  private ArrayList<AdVideoListener> listeners;
  
  public AdVideoView (Context context) {
    super(context);
    // A later setOnCompletionListener or setOnPreparedListener call by someone else would replace
    // this view as the player's listener and silence the completion and prepared events.
    setOnCompletionListener(this);
    setOnPreparedListener(this);
  }
    
  public void addListener(AdVideoListener listener) {
    if(listeners == null) {
      listeners = new ArrayList<AdVideoListener>();
    }
    listeners.add(listener);
  }
  
  private void fireOnCompletionEvent() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onCompletion();
      }
    }
  }

  private void fireOnPauseEvent() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onPause();
      }
    }
  }

  private void fireOnPlayEvent() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onPlay();
      }
    }
  }

  private void fireOnPreparedEvent() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onPrepared();
      }
    }
  }
  
  private void fireOnTimeUpdate() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onTimeUpdate();
      }
    }
  }
  
  private void fireOnTouchCancel() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onTouchCancel();
      }
    }
  }
  
  private void fireOnTouchEnd() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onTouchEnd();
      }
    }
  }
  
  private void fireOnTouchMove() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onTouchMove();
      }
    }
  }
  
  private void fireOnTouchStart() {
    if(listeners != null) {
      for(AdVideoListener listener : listeners) {
        listener.onTouchStart();
      }
    }
  }
  
  public void onCompletion(MediaPlayer mp) {
    fireOnCompletionEvent();
  }

  public void onPrepared(MediaPlayer mp) {
    fireOnPreparedEvent();
  }

  /**
   * Listeners are notified first, then the superclass result is returned so default touch handling
   * still applies; actions other than the four listed fire nothing.
   */
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      fireOnTouchStart();
      break;
    case MotionEvent.ACTION_UP:
      fireOnTouchEnd();
      break;
    case MotionEvent.ACTION_MOVE:
      fireOnTouchMove();
      break;
    case MotionEvent.ACTION_CANCEL:
      fireOnTouchCancel();
      break;
    }
    return super.onTouchEvent(event);
  }

  public void pause() {
    super.pause();
    fireOnPauseEvent();
  }

  /**
   * Removes only the first matching entry, and does nothing if no listener was ever added.
   */
  public void removeListener(AdVideoListener listener) {
    if(listeners != null) {
      listeners.remove(listener);
    }
  }

  public void seekTo(int msec) {
    super.seekTo(msec);
    // Listeners are told once the seek has been requested; the call does not wait for the seek to
    // finish.
    fireOnTimeUpdate();
  }

  public void start() {
    super.start();
    // onPlay fires on every call right after super.start(), whether or not the player is prepared
    // yet.
    fireOnPlayEvent();
  }
}
