/*
 * Shows a network status page by hosting one NetworkStatusFragment, which reads its text from this
 * activity's intent, and reports page visits to analytics. Any touch that no view consumes closes
 * the page.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.umeng.analytics.MobclickAgent;

public class NetworkStatusActivity extends FragmentActivity {
	private static final String TAG = NetworkStatusActivity.class.getSimpleName();
    private static final String TAG_CH = "网络状态页";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_status_activity);
		// After a restore, the fragment manager re-adds the saved fragment, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, new NetworkStatusFragment())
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
		MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
	       finish();
	       return true;
	}
}
