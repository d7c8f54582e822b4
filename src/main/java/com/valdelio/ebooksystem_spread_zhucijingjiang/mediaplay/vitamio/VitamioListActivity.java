/*
 * Plays one stream from the "url" intent extra with Vitamio, counts the screen in Umeng analytics,
 * and stops playback when the activity is destroyed.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.vitamio;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

/**
 * Plays the "url" extra in a Vitamio VideoView with a media controller. Without a url only a
 * toast is shown.
 */
public class VitamioListActivity extends Activity {
	private static final String TAG = VitamioListActivity.class.getSimpleName();
	private static final String TAG_CH = "Vitamio播放页";
	
	private VideoView videoView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vitamio_list_activity);
		
		String url = getIntent().getStringExtra("url");
		// Without a url the activity stays open on its layout and videoView stays null, which
		// onDestroy checks.
		if (url == null || url.equals("")) {
			Toast.makeText(this, "未找到视频地址", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The view is looked up only after the url check, so a missing url never touches the
		// player.
		videoView = (VideoView) findViewById(R.id.vitamio_list_video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(url));
		videoView.requestFocus();
		videoView.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Playback is stopped before super.onDestroy, so the player is released while the view
		// still exists; the null check covers the no-url path.
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		super.onDestroy();
	}
}
