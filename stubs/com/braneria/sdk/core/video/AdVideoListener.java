// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): events of an ad's video.
package com.braneria.sdk.core.video;

public interface AdVideoListener {
    void onCompletion();

    void onPause();

    void onPlay();

    void onPrepared();

    void onTimeUpdate();

    void onTouchCancel();

    void onTouchEnd();

    void onTouchMove();

    void onTouchStart();
}
