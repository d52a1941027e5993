// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): the media player's error codes by name.
package com.braneria.sdk.core.video;

import android.media.MediaPlayer;

public enum MediaPlayerErrorCode {
    UNKNOWN(MediaPlayer.MEDIA_ERROR_UNKNOWN),
    SERVER_DIED(MediaPlayer.MEDIA_ERROR_SERVER_DIED),
    NOT_VALID_FOR_PROGRESSIVE_PLAYBACK(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK),
    IO(MediaPlayer.MEDIA_ERROR_IO),
    MALFORMED(MediaPlayer.MEDIA_ERROR_MALFORMED),
    UNSUPPORTED(MediaPlayer.MEDIA_ERROR_UNSUPPORTED),
    TIMED_OUT(MediaPlayer.MEDIA_ERROR_TIMED_OUT),
    UNDEFINED(0);

    private final int code;

    MediaPlayerErrorCode(int code) {
        this.code = code;
    }

    public static MediaPlayerErrorCode toEnum(int code) {
        for (MediaPlayerErrorCode value : values()) {
            if (value.code == code) return value;
        }
        return UNDEFINED;
    }
}
