/*
 * Shows the personal center as a local HTML page inside a NonLeakingWebView built in code and
 * driven by the inherited webAppInterface. onCreateView inflates the layout, then initViews
 * attaches the web view and points the interface at the asset page, and only then does updateView
 * ask the interface to refresh. onResume and onPause pair analytics page start and end with the
 * page's show and hide events. An optional outside handler, set by the host, receives message ids
 * relayed through sendOutsideMessage.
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
import android.widget.FrameLayout;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.FragmentWebViewLeakFree;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.NonLeakingWebView;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.umeng.analytics.MobclickAgent;

public class PersonalCenterFragment extends FragmentWebViewLeakFree
{
	private static final String TAG = PersonalCenterFragment.class.getSimpleName();
	
	private static final String TAG_CH = "personal_center_channel_fragment";
	
	private WebView webView = null;
	/**
	 * Relays only msg.what to the outside handler; the message's data bundle and arguments are
	 * dropped.
	 */
	private Handler insideHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			sendOutsideMessage(msg.what);
		}
	};
	
	private Handler outsideHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.personal_center_channel_fragment, container, false);

		initViews(rootView);
		
		updateView();
		
		return rootView;
	}

	private void loadData()
	{

	}

	private void initViews(View rootView)
	{
		// Built in code rather than in the layout; if the container id is absent, the web view
		// stays unattached but is still handed to the interface.
		webView = new NonLeakingWebView(getActivity());
		
		FrameLayout webViewContainer = (FrameLayout) rootView.findViewById(R.id.webview_container);
		if (null != webViewContainer)
		{
			webViewContainer.addView(webView);
		}
		
		// Reuses an interface already set on the inherited field, creating one only when none
		// exists.
		if (null == webAppInterface)
		{
			webAppInterface = new WebAppInterface(getActivity());
		}
		webAppInterface.setWebView(webView);
		
		webAppInterface.setUrl("file:///android_asset/default_pages/bookshelf/user_center.html");
	}

	private void updateView()
	{
		if (null != webAppInterface)
		{
			webAppInterface.updateWebView();
		}
	}
	
	public void triggerEventOfPageShow()
	{
		if (null != webAppInterface)
		{
			webAppInterface.triggerEventOfPageShow();
		}
	}

	public void triggerEventOfPageHide()
	{
		if (null != webAppInterface)
		{
			webAppInterface.triggerEventOfPageHide();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Analytics page start here is balanced by page end in onPause under the same TAG_CH key.
		MobclickAgent.onPageStart(TAG_CH);
		
		triggerEventOfPageShow();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG_CH);
		
		triggerEventOfPageHide();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * 发送给外层的窗口一个UI消息
	 * 
	 * @param id
	 */
	private boolean sendOutsideMessage(int id)
	{
		// Returns false when no outside handler is set; otherwise copies only the id into a fresh
		// message from that handler and returns true.
		boolean ret = true;
		
		if (null == getOutsideHandler())
		{
			ret = false;
		}
		else
		{
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = id;
			getOutsideHandler().sendMessage(msg);
		}
		
		return ret;
	}

	public Handler getOutsideHandler()
	{
		return outsideHandler;
	}

	public void setOutsideHandler(Handler outsideHandler)
	{
		this.outsideHandler = outsideHandler;
	}

}
