/*
 * Shows the main menu by placing MainMenuFragment in the common_web_page_activity layout, and
 * reports the screen to Umeng analytics as one page.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Hosts the menu screen, MainMenuFragment.
 */
public class MainMenuActivity extends FragmentActivity {
	private static final String TAG = MainMenuActivity.class.getSimpleName();
	/**
	 * Page name under which MobclickAgent records this screen; onPageStart and onPageEnd must
	 * receive the same name.
	 */
	private static final String TAG_CH = "主菜单页";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web_page_activity);
		// The fragment is added only on first creation; after a restore the manager re-adds it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, new MainMenuFragment())
				.commit();
		}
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
		// Mirrors onResume: the page started there is ended here each time the screen leaves the
		// foreground.
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}
}
