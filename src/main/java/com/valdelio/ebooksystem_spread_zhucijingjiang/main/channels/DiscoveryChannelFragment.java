/*
 * Shows the discovery channel list page in a web view. initViews() creates the inherited
 * webAppInterface once and gives it the web view, the page URL and the host's handler;
 * updateView() then has it load the page. Resume and pause report page start and end to the
 * analytics agent and tell the page it was shown or hidden.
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
 * Discovery channel fragment, showing the discovery channel list page in a web view.
 */
public class DiscoveryChannelFragment extends FragmentWebViewLeakFree {
	// ////////////////////////////////////////////////////
	//// Fields  ////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	/** Customized TAG key-name. */
	private static final String TAG_CH = "discovery_channel_fragment";
	/** Standard TAG key-name. */
	private static final String TAG = DiscoveryChannelFragment.class.getSimpleName();
	private WebView webView = null;

	// ////////////////////////////////////////////////////
	//// Handler Part  //////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The switch has only a default branch, so every message id is forwarded unchanged to
			// the outside handler.
			switch (msg.what) {
			default:
				sendOutsideMessage(msg.what);
				break;
			}
		}
	};
	/**
	 * Supplied by the host through setOutsideHandler(); while it is null, sendOutsideMessage()
	 * drops messages and returns false.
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
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.discovery_channel_fragment, container, false);
		// initViews() must run first so the interface has its web view and URL before updateView()
		// asks it to load.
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
		// The interface is made only once, so a recreated view reuses the same instance and just
		// gets the new web view.
		if (webAppInterface == null) {
			webAppInterface = new WebAppInterface(getActivity());
		}
		// This may pass null if the host has not yet called setOutsideHandler(); a later call
		// there updates the interface.
		webAppInterface.setOutsideHandler(outsideHandler);
		webAppInterface.setWebView(webView);
		webAppInterface.setUrl("http://www.learnsite.example/index.php?c=discovery_ctrl&m=channel_list");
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
		// onPageStart here pairs with onPageEnd in onPause under the same TAG_CH name, bracketing
		// the time this channel is visible.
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
		// obtainMessage() takes a message from the shared pool already targeted at that handler;
		// sendMessage() queues it on that handler's thread.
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
