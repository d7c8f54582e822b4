/*
 * Plays the "video_url" extra full screen with the platform media player through CustomVideoView.
 * A spinner shows until the player is prepared; then the exit-button controller is anchored and
 * playback starts. Completion sends the success stat and finishes. An error is mapped to a user
 * toast and a developer code, sent to Umeng and StatisticsManager on the UI thread, and the
 * activity finishes. The lifecycle methods pause, resume and stop the view. There is no
 * playing-stat checker and no buffering listener.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

@SuppressWarnings({"unused", "CanBeFinal"})
public class FullScreenVideoActivityWithSystemMediaPlayer extends FragmentActivity {
    private static final String TAG_CH = "视频全屏页";

    private String videoUrl = null;
    private CustomMediaController mediaController = null;
    private CustomVideoView videoView = null;
    private ProgressBar progressBar = null;

    // One random id per activity instance, attached to every stat of this play session.
    private String sessionIdForPlay = UUID.randomUUID().toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set up before setContentView, because features must be requested before
        // content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.full_screen_video_activity);

        // load the video url
        loadData();

        // init views
        initViews();
    }

    private void loadData() {
        // get the video url passed in
        Intent intent = getIntent();
        // The intent must carry extras; if the key is missing, videoUrl is null.
        videoUrl = intent.getExtras().getString("video_url");
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        progressBar = (ProgressBar) findViewById(R.id.video_loading_progress);
        mediaController = new CustomMediaController(this);
        videoView = (CustomVideoView) findViewById(R.id.video_view);
        videoView.setMediaController(mediaController);
        // Stores the display's pixel size on the view, for example 1080 and 1920 on a 1080 x 1920
        // portrait screen.
        videoView.WIDTH = dm.widthPixels;
        videoView.HEIGHT = dm.heightPixels;

        videoView.setVideoPath(videoUrl);
        videoView.requestFocus();
        // The spinner is hidden and playback starts only here, once the player is prepared. The
        // controller is anchored at the same time, so the exit button appears with it.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (mediaController != null) {
                    mediaController.setAnchorView(videoView);
                }

                if (videoView != null) {
                    videoView.start();
                }

                StatisticsManager.sendStaticsForVideoPlayerPrepared(videoUrl, sessionIdForPlay);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                StatisticsManager.sendStaticsForVideoPlaySucc(videoUrl, sessionIdForPlay);
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                StringBuilder sbForUser = new StringBuilder();

                StringBuilder sbForDeveloper = new StringBuilder();
                sbForUser.append("视频播放错误");
                String seperator = "__";
                    // The player reports I/O, malformed, unsupported and timeout errors in extra,
                    // under MEDIA_ERROR_UNKNOWN, so that code is the one named and reported.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra != 0) {
                        what = extra;
                    }
                    // For example, what = MEDIA_ERROR_UNKNOWN (1) with extra = MEDIA_ERROR_IO
                    // (-1004) becomes -1004 and yields "MEDIA_ERROR_IO__-1004". With extra = 0,
                    // what stays 1 and falls to default, giving "MEDIA_ERROR_UNKNOWN__1".
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            sbForUser.append("(MediaPlayer异常, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_SERVER_DIED")
                                    .append(seperator).append(what);
                            break;
                        default:
                            sbForUser.append("(未知错误, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_UNKNOWN")
                                    .append(seperator).append(what);
                            break;
                        case MediaPlayer.MEDIA_ERROR_IO:
                            sbForUser.append("(文件或网络IO异常, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_IO")
                                    .append(seperator).append(what);
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            sbForUser.append("(视频流格式异常, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_MALFORMED")
                                    .append(seperator).append(what);
                            break;
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            sbForUser.append("(播放进度异常, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK")
                                    .append(seperator).append(what);
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            sbForUser.append("(操作超时, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_TIMED_OUT")
                                    .append(seperator).append(what);
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            sbForUser.append("(不支持的视频格式, 错误码")
                                    .append(what).append(")");
                            sbForDeveloper.append("MEDIA_ERROR_UNSUPPORTED")
                                    .append(seperator).append(what);
                            break;

                    }
                final String errorDetailForUser = sbForUser.toString();
                final String errorDetailForDeveloper = sbForDeveloper.toString();

                //send the errorDetail to umeng
                MobclickAgent.reportError(FullScreenVideoActivityWithSystemMediaPlayer.this, errorDetailForDeveloper);

                //launch send errorDetail to statistics server
                StatisticsManager.sendStaticsForVideoPlayFail(videoUrl, errorDetailForDeveloper, sessionIdForPlay);

                //show the error msg to user
                Toast.makeText(FullScreenVideoActivityWithSystemMediaPlayer.this, errorDetailForUser, Toast.LENGTH_LONG).show();
                // finish() only schedules the teardown; the return below still tells the player
                // the error was handled.
                finish();

                // true: handled here, so the player does not call the completion listener as well.
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null) {
            // pause keeps the view's current position while the activity is in the background.
            videoView.pause();
        }

        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (videoView != null) {
            // This runs on the first resume as well as after the view was stopped in onStop.
            videoView.resume();
        }

        MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        // stopPlayback releases the player; onResume opens the video again with resume.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onStop();
    }

    // media controller with an exit button for fullscreen play.
    private class CustomMediaController extends MediaController {
        /**
         * Holds the most recently added exit button; it stays null until setAnchorView runs.
         */
        private TextView fullScreenText = null;
        private Context context;

        public CustomMediaController(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void setAnchorView(View view) {
            // Each call builds and adds a new exit TextView, and fullScreenText keeps the latest
            // one.
            super.setAnchorView(view);

            fullScreenText = new TextView(context);
            fullScreenText.setText("退出");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            fullScreenText.setPadding(20, 20, 20, 20);
            int color = context.getResources().getColor(R.color.english_common_blue);
            fullScreenText.setTextColor(color);
            addView(fullScreenText, lp);

            fullScreenText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This finishes the outer activity, not only the controller.
                    finish();
                }
            });
        }

        public void setFullScreenText(String text) {
            // Does nothing until setAnchorView has created the button.
            if (fullScreenText != null) {
                fullScreenText.setText(text);
            }
        }


    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// The stop stat is sent before super handles the key; every key, back included, still
    		// reaches super.
    		StatisticsManager.sendStaticsForUserStopVideoPlay(videoUrl, sessionIdForPlay);
        }

        return super.onKeyDown(keyCode, event);
	}
}
