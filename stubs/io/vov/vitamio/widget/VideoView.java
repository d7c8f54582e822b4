// Stand-in for the Vitamio SDK's io.vov.vitamio.widget.VideoView: a FrameLayout around an
// android.widget.VideoView that does the playback. It is a wrapper rather than a subclass because
// Vitamio's position methods take and return long.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends FrameLayout {

    // Android reports bandwidth (extra in kb/s) with this info code.
    private static final int ANDROID_MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    private final PlayerView playerView;

    private MediaPlayer.OnPreparedListener onPreparedListener = null;
    private MediaPlayer.OnCompletionListener onCompletionListener = null;
    private MediaPlayer.OnErrorListener onErrorListener = null;
    private MediaPlayer.OnInfoListener onInfoListener = null;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = null;

    // Wrapper of the Android player the listeners last heard from.
    private android.media.MediaPlayer androidPlayer = null;
    private MediaPlayer player = null;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        playerView = new PlayerView(context);
        addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        playerView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                playerView.bufferPercentage = 0;
                // Android's VideoView has no setter for buffering updates, unlike Vitamio's, so
                // the listener is set on the prepared player directly.
                mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                        playerView.bufferPercentage = percent;
                        if (onBufferingUpdateListener != null) {
                            onBufferingUpdateListener.onBufferingUpdate(wrap(mp), percent);
                        }
                    }
                });
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(wrap(mp));
                }
            }
        });
        playerView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(wrap(mp));
                }
            }
        });
        playerView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                if (onErrorListener == null) {
                    return false;
                }
                return onErrorListener.onError(wrap(mp), errorCode(what, extra), extra);
            }
        });
        playerView.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                if (onInfoListener == null) {
                    return false;
                }
                if (what == ANDROID_MEDIA_INFO_NETWORK_BANDWIDTH) {
                    what = MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED;
                }
                return onInfoListener.onInfo(wrap(mp), what, extra);
            }
        });
    }

    public void setVideoURI(Uri uri) {
        playerView.setVideoURI(uri);
    }

    public void setMediaController(MediaController controller) {
        playerView.setMediaController(controller);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void start() {
        playerView.start();
    }

    public void pause() {
        playerView.pause();
    }

    public boolean isPlaying() {
        return playerView.isPlaying();
    }

    public void stopPlayback() {
        playerView.stopPlayback();
    }

    public long getCurrentPosition() {
        // Android gives the position as int milliseconds, widened here to the long that Vitamio
        // returns.
        return playerView.getCurrentPosition();
    }

    public void seekTo(long msec) {
        // Narrowed to the int that Android's seekTo takes, whereas Vitamio's seekTo takes the long
        // as is.
        playerView.seekTo((int) msec);
    }

    private MediaPlayer wrap(android.media.MediaPlayer mp) {
        if (player == null || androidPlayer != mp) {
            androidPlayer = mp;
            player = new MediaPlayer(mp);
        }
        return player;
    }

    /**
     * Android reports most failures as MEDIA_ERROR_UNKNOWN with the cause in extra; the cause is
     * passed on as the error code, as the app's error texts expect.
     */
    private static int errorCode(int what, int extra) {
        if (what != android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            return what;
        }
        switch (extra) {
            case android.media.MediaPlayer.MEDIA_ERROR_IO:
                return MediaPlayer.MEDIA_ERROR_IO;
            case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                return MediaPlayer.MEDIA_ERROR_MALFORMED;
            case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
            case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return MediaPlayer.MEDIA_ERROR_TIMED_OUT;
            default:
                return what;
        }
    }

    /**
     * The Android view that plays. The buffering listener set on the player in onPrepared replaces
     * the view's own, so the percentage the controller shows is kept here.
     */
    private static class PlayerView extends android.widget.VideoView {

        int bufferPercentage = 0;

        PlayerView(Context context) {
            super(context);
        }

        @Override
        public int getBufferPercentage() {
            return bufferPercentage;
        }
    }
}
