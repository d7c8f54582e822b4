/*
 * Hosts a WebView page and exposes this fragment to its JavaScript as "bridgeAndroid", so the page
 * can call into native code. The page URL and its GET and POST argument strings come from the host
 * activity's intent extras. Loading is held back until KnowledgeManager reports its data ready:
 * either at once through a zero-delay post, or after initKnowledgeData sends message 3 to the
 * handler. Both routes end in updateView. The bridge methods forward downloads, progress queries,
 * data lookups and update checks to a lazily fetched KnowledgeManager. They also open other
 * activities for pages, web links and video.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateAgent;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

public class TestForDownloadFragment extends Fragment {
	private final String TAG = TestForDownloadFragment.class.getSimpleName();
	private final String TAG_CH = "test_for_download_fragment";
	
	/**
	 * Private message code that triggers updateView. It sits far from the codes 1 to 3 that
	 * initKnowledgeData posts, so the two never clash.
	 */
	private static final int MESSAGE_ID_FOR_GOTO_MAIN_PAGE = 9999;
	
	private KnowledgeManager knowledgeManager;
	
	private String url;
	private String getArgs;
	private String postArgs;
	
	private WebView webView;
	
	public TestForDownloadFragment() {
		knowledgeManager = null;
		url = null;
		getArgs = null;
		postArgs = null;
		webView = null;
	}
	
	/**
	 * 假如数据初始化还未完成的话，等待之
	 */
	private Handler handler = new Handler() {
	         
		@Override  
        public void handleMessage(Message msg) {  
             switch (msg.what) { 
             // Codes 1 and 2 are only logged with their optional "msg" string. Code 3 is logged
             // and then queues the page-load message.
             case 1: 
             case 2:
             case 3:
            	 String log = "";
            	 Bundle bundle = msg.getData();
            	 if(bundle != null) {
            		 log = bundle.getString("msg");
            	 }
            	 Log.d(TAG, "received message " + msg.what + ": " + log);
            	 if(msg.what == 3) {
            		 handler.sendEmptyMessage(MESSAGE_ID_FOR_GOTO_MAIN_PAGE);
            	 }
                 break;
               
             case MESSAGE_ID_FOR_GOTO_MAIN_PAGE:
            	 updateView();
            	 
            	break;
            	
             default: 
            	 
            	 break;
             }  
        }  
   };  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If getInstance returns null, no message is ever sent and the page never loads.
		KnowledgeManager theKnowledgeManager = KnowledgeManager.getInstance(getActivity());
		if(theKnowledgeManager != null) {
			if(theKnowledgeManager.knowledgeDataInited(getActivity())) {
				// Posting, even with no delay, runs the load on a later loop pass and not inside
				// onCreate. By then onCreateView has usually set webView and url. updateView still
				// skips quietly if either is null.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(MESSAGE_ID_FOR_GOTO_MAIN_PAGE);
					}
				}, 0);
			} else {
				theKnowledgeManager.initKnowledgeData(getActivity(), handler);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.test_for_download_fragment, container, false);
		// loadData runs before initViews, but the URL is only loaded later from the handler. Both
		// must be done before that message arrives.
		loadData();
		initViews(rootView);
		
		return rootView;
	}
	
	private void loadData() {
		// All arguments come from the host activity's intent, so every instance of this fragment
		// in one activity shows the same URL.
		Intent intent = getActivity().getIntent();
		if(intent != null) {
			url = intent.getStringExtra("url");
			getArgs = intent.getStringExtra("get_args");
			postArgs = intent.getStringExtra("post_args");
		}
	}
	
	private void initViews(View rootView) {
		webView = (WebView)rootView.findViewById(R.id.common_webview);
		// A colour of 0 is fully transparent, so the layout behind the WebView shows through.
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "bridgeAndroid");
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
	        public boolean onJsAlert(WebView view, String url, String msg,
	                final android.webkit.JsResult result)
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) {
	                	 dialog.cancel();
	                 }
	            });
	            builder.setMessage(msg);
	            AlertDialog alert = builder.create();
                alert.show(); 
	            result.cancel();
	            
	            return true;
	        }
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				boolean out = false;
				// The confirm text must read "title##content##ok##cancel". For example,
				// "Quit##Sure?##Yes##No" splits into 4 parts and gives a titled dialog. With fewer
				// than 4 parts, false is returned and the WebView's default confirm is used; extra
				// parts are ignored.
				String[] split = message.split("##");
				if(split.length >= 4) {
					String title = split[0];
					String content = split[1];
					String okText = split[2];
					String cancelText = split[3];
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setTitle(title)
					.setMessage(content)
					.setPositiveButton(okText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});
	                // Returning true consumes every key, including Back, so the dialog closes only
	                // through its two buttons. Each button resolves the JS result exactly once.
	                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {  
	                    
	                    
	                    @Override  
	                    public boolean onKey(DialogInterface dialogInterface, int keyCode,  
	                            KeyEvent event) {  
	                       Log.v(TAG, "keyCode==" + keyCode + "event=" + event);  
	                       return true;  
	                    }  
	                });  
					AlertDialog dialog = builder.create();
					dialog.show();
					
					out = true;
				}
				
				return out;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished: " + url);
			}
			public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
				Log.d("page-error", description);
			}
		});
	}
	
	private void updateView() {
		Log.d(TAG, "pagePath: " + url);
		// An empty or missing "url" extra leaves the WebView blank, with no error shown.
		if(url != null && !url.equals("") && webView != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH); //统计页面
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH); 
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if(webView != null) {
			// Lets the page stop its own work through its global app object before the fragment
			// goes away.
			webView.loadUrl("javascript:app.stop();");
		}
		super.onDestroy();
	}
	
	/**
	 * Bridge methods are called from the WebView's JavaScript thread, not the UI thread. They
	 * return the intent strings unchanged, which may be null.
	 */
	@JavascriptInterface
	public String getGetData() {
		return getArgs;
	}

	@JavascriptInterface
	public String getPostData() {
		return postArgs;
	}
	
	@JavascriptInterface
	public void showWebUrl(String strUrl) {
		gotoWebActivity(strUrl);
	}
	
	@JavascriptInterface
	public String getNetworkType() {
		int netType = DeviceUtil.getNetworkType(getActivity());
		// The integer network type is sent to JavaScript as a decimal string.
		return "" + netType;
	}
	
	@JavascriptInterface
	public void pageError(String strMsg) {
		if(strMsg == null) {
			return;
		}
		Toast.makeText(getActivity(), strMsg, Toast.LENGTH_LONG).show();
		MobclickAgent.reportError(getActivity(), strMsg);
	}
	
	@JavascriptInterface
	public void goBack() {
		// A JS finish() and goBack() both close the whole host activity with a custom exit
		// animation.
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.activity_finish_out);  
	}
	
	@JavascriptInterface
	public void finish() {
		goBack();
	}
	
	@JavascriptInterface public String canFixedHeightBoxScroll() {
		// Reports "1" on API 14 and above, otherwise "0".
		boolean out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		return out ? "1" : "0";
	}
	
	@JavascriptInterface
	public void playVideo(String url) {
		if(url != null && !url.equals("")) {
			Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("video_url", url);
			intent.putExtras(bundle);
            startActivity(intent);          
		}
	}
	
	@JavascriptInterface
	public void toast(String msg, String liveTimeType) {
		// Only the exact string "long" selects a long toast. null or any other value gives a short
		// one, and a null message shows nothing.
		int duration = liveTimeType != null && liveTimeType.equals("long") ? 
				Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		if(msg != null) {
			Toast.makeText(getActivity(), msg, duration).show();
		}
	}
	
	/**
	 * Static, so the count is shared by every instance and only numbers download attempts in the
	 * log.
	 */
	static int count = 0;
	@JavascriptInterface
	public String tryDownloadNodeById(String nodeID, String packageName) {
		// "1" means the download request was handed to KnowledgeManager, not that it finished. "0"
		// means no manager instance was available.
		String out = "0";
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();
		if(theKnowledgeManager != null) {
			count ++;
			Log.d(TAG, "====>try download " + count);
			theKnowledgeManager.startDownload(getActivity(), nodeID, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
			out = "1";
		}
		
		return out;
	}
	
	@JavascriptInterface
	public String getDownloadProgress(String id) {
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();
		if(theKnowledgeManager == null) {
			return "";
		}
		
		// An empty string signals that no manager was available; otherwise the manager's own
		// progress string is passed through.
		return theKnowledgeManager.getDownloadProgress(getActivity(), id);
	}
	
	@JavascriptInterface
	public String checkUpdate() {
		// The no-argument form exists for pages that call checkUpdate() without an id; it forwards
		// null.
		return checkUpdate(null);
	}
	
	@JavascriptInterface
	public String checkUpdate(String id) {
		String out = "";
		
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();
		if(theKnowledgeManager == null) {
			out = "0";
		} else {
			theKnowledgeManager.checkDataUpdate(getActivity(), null, id);
			out = "1";
		}
		
		return out;
	}
	
	@JavascriptInterface
	public String getDataByIdAndQueryId(String nodeID, String queryID) {
		// Returns "" when there is no manager, so JavaScript always gets a string from this call.
		String out = "";
		
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();
		if(theKnowledgeManager != null) {
			out = theKnowledgeManager.getDataByIdAndQueryId(getActivity(), nodeID, queryID);
		}
		
		return out;
	}
	
	@JavascriptInterface
	public void showPageById(String id, String getArgs, String postArgs) {
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();
		if(theKnowledgeManager != null) {
			String path = theKnowledgeManager.getDataPathById(getActivity(), id);
			if(path == null) {
				Log.d(TAG, "找不到对应HTML：" + id);
				Toast.makeText(getActivity(), "找不到页面:(", Toast.LENGTH_SHORT).show();
			} else {
				String url = path;
				// Appends the suffix only when it is missing. "/data/abc" becomes
				// "/data/abc/index.html", while "/data/abc/index.html" stays as it is.
				final String suffix = "/index.html";
				if(!url.endsWith(suffix)) {
				   url = url + suffix;
			    }
				// The extras use the same "url", "get_args" and "post_args" keys that loadData
				// reads.
				Intent intent = new Intent(getActivity(), TestForDownloadActivity.class);
				intent.putExtra("page_id", id);
				intent.putExtra("get_args", getArgs);
				intent.putExtra("post_args", postArgs);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
	}
	
	@JavascriptInterface
	public void checkAppUpdate() {
		Context context = getActivity();
		// The auto-popup flag is set just before update, and only when DeviceUtil allows it;
		// otherwise the call does nothing.
		if(DeviceUtil.canUseSamaUpdate(context)) {
			UpdateAgent.setUpdateAutoPopup(true);
			UpdateAgent.update(context);
		}
	}
	
	private void gotoWebActivity(String strUrl) {
		// Null or empty links are dropped without any message to the page.
		if(strUrl != null && !strUrl.equals("")) {
			Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", strUrl);
			intent.putExtras(bundle);
            startActivity(intent);          
		}
	}
	
	private KnowledgeManager getKnowledgeManager() {
		// Caches the first non-null instance. A null result is not cached, so the next call tries
		// getInstance again.
		if(knowledgeManager == null) {
			knowledgeManager = KnowledgeManager.getInstance(getActivity());
		}
		
		return knowledgeManager;
	}
}
