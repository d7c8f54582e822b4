/*
 * Displays the text from the host activity's "message" extra and reports its own page visits to
 * analytics. The view is inflated, then the extra is read, then the text view is found and filled,
 * so the text is already in place when the view is returned.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.umeng.analytics.MobclickAgent;

public class NetworkStatusFragment extends Fragment {
	private final String TAG = "NetworkStatusFragment";
	
	private final String TAG_CH = "network_status_fragment";
	
	private String message = null;
	private TextView messageTextView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.network_status_fragment,
				container, false);
		
		loadData();
		
		initViews(rootView);
		
		return rootView;
	}
	
	/**
	 * Returns false only when the activity has no intent; a missing extra simply leaves message
	 * null.
	 */
	private boolean loadData() {
		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		if (intent == null) return false;
		
		message = intent.getStringExtra("message");
		
		return true;
	}
	
	private void initViews(View rootView) {
		messageTextView = (TextView) rootView.findViewById(R.id.message_text);
		
		updateView();
	}
	
	private void updateView() {
		// A null or empty message leaves whatever text the layout defines.
		if (message != null && !message.equals("") && messageTextView != null) {
			messageTextView.setText(message);
		}
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
	}
}
