/*
 * Hosts the personal center fragment in a title-less window. On first creation it adds a new
 * PersonalCenterFragment to the container and registers itself with the App object. The MENU key
 * opens another instance of this activity, and resume and pause report page and session timing to
 * the analytics agent.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.umeng.analytics.MobclickAgent;

public class PersonalCenterActivity extends FragmentActivity {
	private static final String TAG_CH = "个人中心页";
	private static final String TAG = PersonalCenterActivity.class.getSimpleName();

	/**
	 * a). Parent Fragment parts.
	 */
	private PersonalCenterFragment personalCenterChannelFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView(), or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_center_channel_activity);

		/*
		 * Added | replace Fragment logic itnerface.
		 */
		if (savedInstanceState == null) {
			// This block runs only on a fresh start: after recreation the fragment manager
			// restores the fragment itself, and adding it again would put a second copy in the
			// container.
			if (personalCenterChannelFragment == null) {
				personalCenterChannelFragment = new PersonalCenterFragment();
			}
			getSupportFragmentManager().beginTransaction().add(R.id.container, personalCenterChannelFragment).commit();
		}

		/** 通过自定义则的Application类来实现完全退出 */
		App app = (App) this.getApplication();
		if (app != null) {
			app.addActivity(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		/** 1.监听MENU键：重新打开个人中心页 */
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent it = new Intent(this, PersonalCenterActivity.class);
			// The MENU key is consumed here and never reaches the superclass.
			startActivity(it);
			result = true;
		}
		else{  /** 2.other keys */
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			}
			// Every key other than MENU, back included, falls through to the default handling.
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}
	
	/**
	 * Note: Android中为两个或多个Activity之间传递数据时，需要从一个Activity启动另一个Activity。在另一个Activity退出时，需要重写当前Activity中的onActivityResult()方法。当然，必须以startActivityForResult(Intent, int)方法从另一个Activity启动。
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH); // 统计页面
		// onResume(this) tracks session time, separate from the page tracking; onPause() closes
		// both.
		MobclickAgent.onResume(this); // 统计时长
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH); // 保证 onPageEnd 在onPause
											// 之前调用,因为 onPause 中会保存信息
		MobclickAgent.onPause(this);
	}
}
