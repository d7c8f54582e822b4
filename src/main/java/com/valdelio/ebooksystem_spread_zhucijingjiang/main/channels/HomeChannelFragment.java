/*
 * Shows the home page in a web view. initViews() creates the inherited webAppInterface only if
 * none exists, then hands it the web view, the index page URL and the host's handler; updateView()
 * asks it to load. Resume and pause log page start and end with the analytics agent and notify the
 * page that it became visible or hidden.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.FragmentWebViewLeakFree;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.umeng.analytics.MobclickAgent;

/**
 * Home channel fragment, showing the home page in a web view.
 */
public class HomeChannelFragment extends FragmentWebViewLeakFree {
	// ////////////////////////////////////////////////////
	//// Fields  ////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	/** Customized TAG key-name. */
	private static final String TAG_CH = "home_channel_fragment";
	/** Standard TAG key-name. */
	private static final String TAG = HomeChannelFragment.class.getSimpleName();
	private WebView webView = null;

	// ////////////////////////////////////////////////////
	//// Handler Part  //////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a default branch exists, so each incoming message id is passed on as-is to the
			// host through sendOutsideMessage().
			switch (msg.what) {
			default:
				sendOutsideMessage(msg.what);
				break;
			}
		}
	};
	/**
	 * Null until the host calls setOutsideHandler(); until then sendOutsideMessage() returns false
	 * without sending.
	 */
	private Handler outsideHandler = null;

	// ////////////////////////////////////////////////////
	//// Override  //////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Init local variables.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here (false) since the fragment manager places it in the
		// container.
		View rootView = inflater.inflate(
				R.layout.home_channel_fragment, container, false);
		// Order matters: updateView() relies on the web view and URL set by initViews().
		initViews(rootView);
		updateView();
		return rootView;
	}

	// ////////////////////////////////////////////////////
	//// Common Functions  //////////////////////////////////////////
	// ////////////////////////////////////////////////////
	private void loadData() {
	}

	private void initViews(View rootView) {
		webView = (WebView) rootView.findViewById(R.id.webview);
		// Creating the interface only when absent keeps one instance across view recreation; it
		// just receives the new web view.
		if (webAppInterface == null) {
			webAppInterface = new WebAppInterface(getActivity());
		}
		// Null is passed if the host has not set a handler yet; setOutsideHandler() forwards a
		// later one to the interface.
		webAppInterface.setOutsideHandler(outsideHandler);
		webAppInterface.setWebView(webView);
		webAppInterface.setUrl("http://www.learnsite.example/index.php?c=discovery_ctrl&m=index");
	}

	private void updateView() {
		if (webAppInterface != null) {
			webAppInterface.updateWebView();
		}
	}
	public void triggerEventOfPageShow(){/*special for webview be displayed*/
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfPageShow();
		}
	}
	public void triggerEventOfPageHide(){/*special for webview be hidden*/
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfPageHide();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same TAG_CH, marking the span while this
		// channel is visible.
		MobclickAgent.onPageStart(TAG_CH); // 统计页面
		triggerEventOfPageShow();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
		triggerEventOfPageHide();
	}

	@Override
	public void onAttach(Activity ac) {
		super.onAttach(ac);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// //////////////////////////////////////////////////////
	//// Communication with father-Activity.             ////
	//// 1). sendOutsideMessage(),                       ////
	//// 2). setOutsideHandler(),                        ////
	// //////////////////////////////////////////////////////
	private boolean sendOutsideMessage(int msgType) {
		if (getOutsideHandler() == null) {
			return false;
		}
		// The message comes from that handler's pool with the target already set, and is queued
		// for its thread.
		Message msg = getOutsideHandler().obtainMessage();
		msg.what = msgType;
		getOutsideHandler().sendMessage(msg);
		return true;
	}

	/**
	 * @return the outsideHandler
	 */
	public Handler getOutsideHandler() {
		return outsideHandler;
	}

	/**
	 * @param outsideHandler
	 *            the outsideHandler to set
	 */
	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;

		// If the web interface does not exist yet, only the field is stored; initViews() hands it
		// to the interface.
		if (webAppInterface != null) {
			webAppInterface.setOutsideHandler(this.outsideHandler);
		}
	}

}
