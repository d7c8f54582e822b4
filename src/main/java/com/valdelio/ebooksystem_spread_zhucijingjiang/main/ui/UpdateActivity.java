/*
 * Tells the user whether a newer app version exists. onCreate reads the installed version name,
 * binds the back and upgrade views to this activity's onClick, and starts checkUpdateRunnable on a
 * new thread. That runnable fetches the latest version info from an address built from config
 * strings and posts the outcome to the UI thread. The UI thread then shows either a
 * network-failure text, an up-to-date text, or the change list with the upgrade button. onResume
 * and onPause report the page to MobclickAgent.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppVersionInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.ScreenDensityUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.umeng.analytics.MobclickAgent;

public class UpdateActivity extends Activity implements View.OnClickListener {

	private final String TAG = UpdateActivity.class.getSimpleName();

	private String newVersionNum;
	private String new_version_des;

	TextView status_text_view;
	TextView func_list_view;
	Button upgrade_btn;
	String curVersionName;
	TextView curVersionTV;
	/**
	 * Falls back to "1.0" when the package lookup fails. NameNotFoundException is caught here, so
	 * the catch in onCreate only sees other exceptions, where it applies the same fallback.
	 */
	private String getVersionName() throws Exception {
		String versionName="1.0";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity);
		try {
			curVersionName = getVersionName();
		} catch (Exception e) {
			Log.e("update","getVersionName error");
			curVersionName = "1.0";
		}
		
		
        status_text_view = (TextView) findViewById(R.id.upgrade_status_text);
        func_list_view = (TextView) findViewById(R.id.upgrade_func_list_text);
        upgrade_btn = (Button) findViewById(R.id.upgrade_btn);

		TextView back = (TextView) findViewById(R.id.back_text);

        back.setOnClickListener(this);
        upgrade_btn.setOnClickListener(this);


        // No reference to the thread is kept; its only way back to the views is runOnUiThread.
        new Thread(checkUpdateRunnable).start();
        
        App app = (App) getApplication();
		if (app != null) {
			app.addActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟页面统计
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 友盟页面统计
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	// Runs on a background thread; views are only touched on the UI thread
	Runnable checkUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			String host = getString(R.string.config_update_host);
			String port = getString(R.string.config_update_port);
			String urlpre = getString(R.string.config_update_urlpre);
			String action = "http://"+host+ ":" +port + urlpre;

			WebUtil wdata = new WebUtil();
			AppVersionInfo appVer = wdata.getLatestVersion(action);
			// A null result from getLatestVersion is reported as the network-failure text, and the
			// upgrade button stays hidden.
			if (appVer == null) {
				UpdateActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						status_text_view.setText("网络不给力");
						status_text_view.setVisibility(View.VISIBLE);
					}
				});
			}
			else {
				// Written on the background thread, then read by the posted runnable.
				newVersionNum = appVer.getVersionNum();
				new_version_des = appVer.getVersionDes();

				UpdateActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty version number, or the installed version's name, means no newer
						// version. Only the status text is shown, moved down 130 dp, converted to
						// pixels for this screen.
						if (newVersionNum.equals("") || curVersionName.equals(appVer.getVersionName())) {
							status_text_view.setText("已经是最新版本");
							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) status_text_view.getLayoutParams();
							int margin_top = ScreenDensityUtil.dip2px(UpdateActivity.this, 130);
							rl.setMargins(0, margin_top, 0, 0);
							status_text_view.setLayoutParams(rl);
							status_text_view.setVisibility(View.VISIBLE);
						}
						else {
							// This branch is the only one that makes the change list and upgrade
							// button visible.
							status_text_view.setText("发现新版本！");
							func_list_view.setText(new_version_des);

							status_text_view.setVisibility(View.VISIBLE);
							func_list_view.setVisibility(View.VISIBLE);
							upgrade_btn.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	};

	// Button click events callback
	@Override
	public void onClick(View v) {
		// Both registered views share this handler, dispatched by id. Back finishes the activity.
		// Upgrade opens a market: URI whose search query is "pub:" followed by the app_name
		// string.
		int btn_id = v.getId();
		
		switch (btn_id) {
		case R.id.back_text:
			finish();
			break;
		case R.id.upgrade_btn:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String appName = getString(R.string.app_name);
			intent.setData(Uri.parse("market://search?q=pub:"+appName));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
