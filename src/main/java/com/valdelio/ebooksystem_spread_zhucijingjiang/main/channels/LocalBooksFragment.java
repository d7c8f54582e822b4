/*
 * Shows the local bookshelf in a web view once the knowledge data is ready. onCreate() either
 * schedules a page load right away, when the data is already initialized, or starts initialization
 * with insideHandler as the listener. insideHandler is the hub: it logs init messages, turns
 * message 3 into a page-load request, runs updateView() for that request, and forwards every other
 * id to the host's outside handler. The web interface is given insideHandler too, so its messages
 * pass through the same switch.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.FragmentWebViewLeakFree;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.NonLeakingWebView;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 本地书架片段
 */
public class LocalBooksFragment extends FragmentWebViewLeakFree {
	// ////////////////////////////////////////////////////
	//// Fields  ////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	/** Standard TAG key-name. */
	private final String TAG = LocalBooksFragment.class.getSimpleName();
	/** Customized TAG key-name. */
	private final String TAG_CH = "local_stuffs_fragment";

	private WebView webView = null;

	// ////////////////////////////////////////////////////
	//// Handler Part  //////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	
	/**
	 * The inside Handler of LocalBooks, which will deal with:
	 * 1). some Message from child component,
	 * 2). or the Message to load web page.
	 */
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ids 1 to 3 come from knowledge-data initialization; 1 and 2 are only logged, and 3
			// queues a page load rather than loading inline.
			switch (msg.what) {
			// Messages about the knowledge data initialization.
			case 1:
			case 2:
			case 3:{
				String messageStr = "";
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// getString() returns null when the bundle has no "msg" entry, so the log may
					// show null instead of the empty default.
					messageStr = bundle.getString("msg");
				}
				Log.d(TAG, "received message " + msg.what + ": " + messageStr);
				
				switch (msg.what) {
				case 1:
					break;
				case 2:
					break;
				case 3:
					// Going through the handler instead of calling updateView() directly defers
					// the load to a later turn of the main loop.
					insideHandler.sendEmptyMessage(MESSAGE_ID_FOR_LOAD_WEB_PAGE);
					break;
				default:
					break;
				}
				break;
			}
			case MESSAGE_ID_FOR_LOAD_WEB_PAGE:
				updateView();
				break;
			default:
				sendOutsideMessage(msg.what);
				break;
			}
		}
	};
	
		/**
		 * Internal id for a page-load request, set well apart from the init ids 1 to 3 so the
		 * switch keeps them separate.
		 */
		private static final int MESSAGE_ID_FOR_LOAD_WEB_PAGE = 9999;
		
		/** This Outside Handler is parent Handler container, sended to the parent container. */
		private Handler outsideHandler = null;
		
	// ////////////////////////////////////////////////////
	//// Override  //////////////////////////////////////////////
	// ////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For init to init all the knowledge database data at first.
		{
			KnowledgeManager theKnowledgeManager = KnowledgeManager.getInstance(getActivity());
			if (theKnowledgeManager != null) {
				// With data ready, a zero-delay post still runs after the current main-thread
				// work, so the fragment finishes creating before the load request is sent.
				if (theKnowledgeManager.knowledgeDataInited(getActivity()) == true) { // 数据已初始化，直接展示书籍
					new Handler().postDelayed(new Runnable() { /** 不立即加载，让 UI 先显示出来 */
								@Override
								public void run() {
									insideHandler.sendEmptyMessage(MESSAGE_ID_FOR_LOAD_WEB_PAGE);
								}
							}, 0);
				} else {
					// insideHandler receives the init progress messages handled in the switch
					// above.
					theKnowledgeManager.initKnowledgeData(getActivity(), insideHandler);
				}
			}
		}
		// Init local variables.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.local_books_channel_fragment, container, false);
		initViews(rootView);
		updateView();
		return rootView;
	}

	// ////////////////////////////////////////////////////
	//// Common Functions  //////////////////////////////////////////
	// ////////////////////////////////////////////////////
	private void loadData() {
		Bundle bundle = getArguments();
		if (webAppInterface == null) {
			webAppInterface = new WebAppInterface(getActivity());
			// The progress dialog is turned off for this channel; initViews() has the same guard
			// and setup.
			webAppInterface.setProgressDialogEnabled(false);
		}
		
		// getArguments() is null when the fragment was created without arguments; the bundle is
		// passed on as is.
		webAppInterface.loadData(bundle);
	}

	private void initViews(View rootView) {
		// The web view is built in code and added to the container rather than inflated; if the
		// container is missing it is still handed to the interface but never attached.
		webView = new NonLeakingWebView(getActivity());
		FrameLayout webViewContainer = (FrameLayout) rootView
				.findViewById(R.id.webview_container);
		if(webViewContainer != null){
			webViewContainer.addView(webView);
		}
		
		if (webAppInterface == null) {
			webAppInterface = new WebAppInterface(getActivity());
			webAppInterface.setProgressDialogEnabled(false);
		}
		// Unlike the other channels, the interface gets insideHandler, so its messages reach the
		// host only through the default branch of the switch.
		webAppInterface.setOutsideHandler(insideHandler);
		webAppInterface.setWebView(webView);
	}

	public void updateView() {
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
		// Only the field is stored; the interface keeps insideHandler, which looks up this handler
		// each time it forwards a message.
		this.outsideHandler = outsideHandler;
	}

}
