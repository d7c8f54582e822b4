/*
 * Plays the URL passed in the "video_url" intent extra full screen with the Vitamio player, and
 * reports each stage of playback to StatisticsManager under one random session id. onCreate reads
 * the URL, and initViews then wires the player listeners. When the player is prepared, a
 * background checker polls every 500 ms and sends the "is playing" stat once. onPause saves the
 * position and stops playback, and onResume seeks back and starts again. Completion, errors, stop
 * and destroy all stop the checker. Errors become a toast for the user and a developer code, which
 * a worker thread reports, and the activity then finishes.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.UUID;

@SuppressWarnings({"CanBeFinal", "unused"})
public class FullScreenVideoActivity extends FragmentActivity implements MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG_CH = "视频全屏页";
    private static final String TAG = "FullScreenVideoActivity";

    private String videoUrl = null;
    private Uri uri = null;
    // Position saved in onPause so that onResume can seek back to it. 0 means there is nothing to
    // restore.
    private long playPosition = 0;
    private CustomMediaController mediaController = null;
    private VideoView videoView = null;
    private ProgressBar progressBar = null;
    private TextView downloadRateView = null;
    private TextView loadRateView = null;

    // Counts the download-rate stats sent so far. onInfo sends at most maxStat... of them (5) per
    // activity instance; after that, rate changes only update the on-screen text.
    private int curStatNumForVideoBufferDownloadRateChange = 0;
    private int maxStatNumForVideoBufferDownloadRateChange = 5;

    // One random id per activity instance, passed with every stat so the server can group the
    // events of this play session.
    private String sessionIdForPlay = UUID.randomUUID().toString();
    // Shared by the UI thread and the checker thread: stopCheck clears it, and so does the checker
    // once it sends its stat.
    private boolean shouldCheck = true;
    // Once true it stays true, so any later checker exits on its first pass and the playing stat
    // is sent at most once per instance.
    private boolean alreadySentPlayingStat = false;
    private Thread checkThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and the no-title feature are set before setContentView, because window
        // features must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If the Vitamio libraries are not ready, onCreate returns before any view or listener
        // exists. videoView then stays null, and the lifecycle methods' null checks skip every
        // player call.
        if (!LibsChecker.checkVitamioLibs(this)) {
            return;
        }
        setContentView(R.layout.vitamio_videobuffer);

        // load the video url
        loadData();

        // init views
        initViews();

        //emit the sessionId to statistic server
        StatisticsManager.sendStaticsForUserStartVideoPlay(videoUrl, sessionIdForPlay);
    }

    private void loadData() {
        // get the video url passed in
        Intent intent = getIntent();
        // With a missing "video_url" key, videoUrl is null and not empty, so it passes the empty
        // check in initViews.
        videoUrl = intent.getExtras().getString("video_url");
    }

    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        progressBar = (ProgressBar) findViewById(R.id.probar);
        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);

        // Only the empty string takes this branch. The activity stays open with the toast, no
        // player is created, and videoView stays null.
        if ("".equals(videoUrl)) {
            Toast.makeText(FullScreenVideoActivity.this, "未找到视频地址", Toast.LENGTH_SHORT).show();
        } else {
            uri = Uri.parse(videoUrl);
            mediaController = new CustomMediaController(FullScreenVideoActivity.this);
            videoView = (VideoView) findViewById(R.id.buffer);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.setOnInfoListener(this);
            videoView.setOnBufferingUpdateListener(this);

            // prepared is ready to play, and here you can set the play speed
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    float speed = 1.0f;// normal speed is 1.0f
                    mediaPlayer.setPlaybackSpeed(speed);

                    // The controller is anchored only once the player is prepared, so its exit
                    // button is added at that point.
                    if (mediaController != null) {
                        mediaController.setAnchorView(videoView);
                    }

                    StatisticsManager.sendStaticsForVideoPlayerPrepared(videoUrl, sessionIdForPlay);
                    // onResume may already have started a checker before preparation finished;
                    // startCheck then keeps that thread instead of starting a second one.
                    startCheck();
                }
            });

            //complete is finished to play.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    StatisticsManager.sendStaticsForVideoPlaySucc(videoUrl, sessionIdForPlay);
                    // finish() only schedules the teardown, so stopCheck on the next line still
                    // runs in this callback.
                    finish();
                    stopCheck();
                }
            });

            //error for play failed.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopCheck();
                    StringBuilder sbForUser = new StringBuilder();

                    StringBuilder sbForDeveloper = new StringBuilder();
                    sbForUser.append("视频播放错误");
                    String seperator = "__";
                    // The default label comes first, but a switch still tries every named case
                    // first; only codes that match none of them fall to default. For example,
                    // MEDIA_ERROR_IO yields the developer text "MEDIA_ERROR_IO__" followed by the
                    // code.
                    switch (what) {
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
                    // The network trace and the DNS and IP lookups run on a new thread, so the UI
                    // thread can show the toast and finish at once.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //launch send errorDetail to statistics server
                            StatisticsManager.sendStaticsForVideoPlayFail(videoUrl, errorDetailForDeveloper, sessionIdForPlay);
                            String errorDetail = videoUrl.replaceAll("\\?.*$", "")
                                    + "\n"
                                    + "NetworkRequestTrace:\n"
                                    + WebUtil.getNetworkRequestTrace(videoUrl)
                                    + "\n"
                                    + "DNS: " + WebUtil.getDNS()
                                    + "\n"
                                    + "IP: " + WebUtil.getIP();

                            //send the errorDetail to umeng
                            MobclickAgent.reportError(FullScreenVideoActivity.this, errorDetail);
                        }
                    }).start();

                    //show the error msg to user
                    Toast.makeText(FullScreenVideoActivity.this, errorDetailForUser, Toast.LENGTH_LONG).show();
                    finish();

                    // true: handled here, so the player does not call the completion listener as well.
                    return true;
                }
            });

        }
    }

    // Start a Thread to check video stat after video is prepared or usr resume this app
    private void startCheck() {
        // If the guard passes, a fresh Runnable and thread are built. Any exception from creating
        // or starting the thread is printed and swallowed, so playback goes on without the playing
        // stat.
        try {
            // A checker still running (onResume's, when onPrepared follows) is kept, so only one
            // thread polls.
            if (checkThread != null && checkThread.isAlive()) {
                return;
            }
            checkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    check();
                }

                private synchronized void check() {
                    // On each pass: if the video is playing and the stat is unsent, send it once
                    // and clear the flag. Then leave if the stat is sent or checking has stopped;
                    // otherwise sleep 500 ms. An interrupt from stopCheck ends the sleep and the
                    // loop.
                    while (shouldCheck) { // 向服务器发送视频开始播放的统计信息 【只发送一次】
                        if (videoView != null && videoView.isPlaying() && !alreadySentPlayingStat) {
                            StatisticsManager.sendStaticsForVideoIsPlaying(videoUrl, sessionIdForPlay);
                            alreadySentPlayingStat = true;
                            shouldCheck = false;
                        }
                        if (alreadySentPlayingStat || !shouldCheck) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            });

            // The flag is set before start, because an earlier stopCheck or a finished checker may
            // have left it false, and the loop would then never run.
            shouldCheck = true;
            if (checkThread != null && !checkThread.isAlive()) {
                checkThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stop the check Thread of usr exit this activity
    private void stopCheck() {
        try {
            // Clearing the flag ends the loop at its next test, and the interrupt wakes the thread
            // from its sleep. Dropping the reference lets the next startCheck build a new thread.
            shouldCheck = false;
            if (checkThread != null) {
                checkThread.interrupt();
                checkThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // The player is paused and the spinner shown only if it was playing. The rate texts
            // are blanked so that old values are not shown. The buffer-start stat is sent either
            // way.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    progressBar.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);
                }
                StatisticsManager.sendStaticsForVideoBufferStart(videoUrl, sessionIdForPlay);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // On buffering end, playback is restarted and the buffering views are hidden,
                // whatever state the player was in.
                if (videoView != null) {
                    videoView.start();
                }
                progressBar.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                StatisticsManager.sendStaticsForVideoBufferEnd(videoUrl, sessionIdForPlay);
                break;

            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:

                // extra carries the rate. For example, extra = 320 shows "320kb/s  ", with two
                // trailing spaces.
                downloadRateView.setText("" + extra + "kb/s" + "  ");

                if (curStatNumForVideoBufferDownloadRateChange < maxStatNumForVideoBufferDownloadRateChange) {
                    StatisticsManager.sendStaticsForVideoBufferDownloadRateChange(videoUrl, extra, sessionIdForPlay);
                    curStatNumForVideoBufferDownloadRateChange++;
                }

                break;
        }
        // Returning true marks every info event as handled, including codes that no case matches.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is shown as is. For example, 45 shows "45%".
        loadRateView.setText(percent + "%");
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            // store the postion and stop play
            playPosition = videoView.getCurrentPosition();
            videoView.stopPlayback();
        }
        super.onPause();
        stopCheck();
        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // The seek is skipped on the first resume, when playPosition is still 0. It is reset
        // afterwards so that a saved position is used only once.
        if (playPosition > 0 && videoView != null) {
            // seekto is position, and then re-play.
            videoView.seekTo(playPosition);
            playPosition = 0;
        }
        super.onResume();
        if (videoView != null) {
            videoView.start();
        }
        // After the playing stat is sent, a checker started here exits on its first pass, because
        // alreadySentPlayingStat is already true.
        startCheck();
        MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        // onPause has normally stopped playback already, so this stop runs only if the video is
        // still playing.
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        stopCheck();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopCheck();
        super.onDestroy();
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
            // Places the exit text at the right edge of the controller's frame, centered
            // vertically.
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            fullScreenText.setPadding(20, 20, 20, 20);
            int color = context.getResources().getColor(R.color.english_common_blue);
            fullScreenText.setTextColor(color);
            addView(fullScreenText, lp);

            fullScreenText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This finishes the outer activity, not only the controller.
                    finish();
                }
            });

            // Hides the controller's file-name display.
            setFileNameVisibility(View.INVISIBLE);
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
