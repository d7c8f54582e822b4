// Stand-in for the Vitamio SDK's io.vov.vitamio.MediaPlayer: wraps the android.media.MediaPlayer
// that io.vov.vitamio.widget.VideoView plays with, and holds the listener types and codes the
// app uses.
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {

    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    /** Download rate changed; extra is the rate in kb/s. */
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -5;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    private final android.media.MediaPlayer player;
    // A new Android player plays at normal speed.
    private float speed = 1.0f;

    /**
     * Vitamio's MediaPlayer is built from a Context and decodes with its own native libraries;
     * this one only drives the Android player handed in.
     */
    public MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    /**
     * Sets the playback speed (1.0f is normal). Asking for the current speed changes nothing.
     */
    public void setPlaybackSpeed(float speed) {
        if (speed == this.speed) {
            return;
        }
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        this.speed = speed;
    }
}
