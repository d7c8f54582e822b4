/*
 * Shows a web page in a WebView built in code and connects it to the inherited webAppInterface,
 * which receives the launch extras and updates the view. Creation runs in two steps: onCreate
 * hands the host activity's intent extras to the interface, then onCreateView builds the WebView,
 * wires the handler and asks the interface to update. Resume and pause raise page show and hide
 * events on the interface. Handler messages either report a finished upload to the page through
 * JavaScript or are copied to the host's handler. Photo results from the host end in a JavaScript
 * call that carries the image as base64.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("NewApi")
public class CommonWebPageFragment extends FragmentWebViewLeakFree {
	protected String TAG = CommonWebPageFragment.class.getSimpleName();
	
	protected String TAG_CH = "common_web_page_fragment";
	
	/**
	 * Set from the auto_refresh extra. When true, every resume updates the page again, on top of
	 * the update done in onCreateView.
	 */
	protected boolean shouldAutoRefresh = false;
	
	protected WebView webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.common_web_page_fragment, container, false);
		
		doCreateView(rootView);
			
		return rootView;
	}
	
	protected void doCreate(Bundle savedInstanceState) {
		
		loadData();
	}
	
	/**
	 * If there is no intent or no extras, auto-refresh stays off and the interface gets no data.
	 */
	protected void loadData(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				final String KEY_AUTO_REFRESH = "auto_refresh";
				if (bundle.containsKey(KEY_AUTO_REFRESH)) {
					shouldAutoRefresh = bundle.getBoolean(KEY_AUTO_REFRESH);
				}
				
				if (webAppInterface == null) {
					webAppInterface = new WebAppInterface(getActivity());
				}
				webAppInterface.loadData(bundle);
			}
		}
	}
	
	public void setUrl(String url) {
		if (webAppInterface == null) {
			webAppInterface = new WebAppInterface(getActivity());
		}
		webAppInterface.setUrl(url);
		webAppInterface.updateWebView();
	}
	
	/**
	 * Any exception, for example from a null activity, is caught, and nothing is loaded.
	 */
	protected void loadData() {
		try {
			Activity activity = getActivity();
			Intent intent = activity.getIntent();
			
			loadData(intent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void doCreateView(View rootView) {
		try {
			initViews(rootView);
			
			updateView();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	protected void initViews(View rootView) {
		// The WebView is built in code for the activity and placed in webview_container. If the
		// layout has no such container, the view is created but never added.
		webView = new NonLeakingWebView(getActivity());
		
		FrameLayout container = (FrameLayout) rootView.findViewById(R.id.webview_container);
        if (container != null) {
        	container.addView(webView);
        }
        
        if (webAppInterface == null) {
        	webAppInterface = new WebAppInterface(getActivity());
        }
        // Both are set before doCreateView calls updateView, so the interface has a view and a
        // handler when it updates.
        webAppInterface.setOutsideHandler(insideHandler);
        webAppInterface.setWebView(webView);
	}
	
	protected void updateView() {
		if (webAppInterface != null) {
			webAppInterface.updateWebView();
		}
	}
	
	@Override
	public void onBackKeyPressed() {
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfSamaBackPress();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onPageStart(TAG_CH);
		
		if (shouldAutoRefresh) {
			updateView();
		}
		
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfPageShow();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG_CH);
		
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfPageHide();
		}
	}
	
	@Override
    public void onAttach(final Activity ac) {
        super.onAttach(ac);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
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
    	
    	// Child views are removed before destroy. The field is cleared in finally, so the null
    	// checks in later callbacks skip the view even if destroy throws.
    	try {
    		if (webView != null) {
				webView.removeAllViews();
				webView.destroy();
			}
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
			webView = null;
		}
    }
    
    protected Handler outsideHandler = null;
    
    /**
     * Handles only UPLOAD_DONE itself; every other message is passed on to the host's handler.
     */
    protected Handler insideHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case QAManager.UPLOAD_DONE: // image upload finished
			{
				if (webView != null) {
					Bundle bundle = msg.getData();
					String pageName = bundle.getString("call_id"); 
					int errorCode = bundle.getInt("error_code");
					String errorMessage = bundle.getString("error_message");
					
					// Both string arguments are escaped so that quotes or line breaks in the call
					// id or message cannot end the JavaScript string literal. errorCode is an int
					// and needs no escaping.
					String js = "javascript:onUploadImageFinish('" + escapeJsString(pageName) + "','" + errorCode + "','" + escapeJsString(errorMessage) + "')";
					webView.loadUrl(js);
				}
			}
			break;
			default:
				sendOutsideMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * With crop support, camera and album results first start a crop, and only the crop result is
	 * finished. Without crop support, camera and album results are finished directly. Exceptions,
	 * such as a null data intent on the album path, are caught.
	 */
	public void onPhotoOperationResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;
		
		try {
			QAManager theQAManager = QAManager.getInstance(getActivity());
			if (QAManager.supportCrop) {
				if (requestCode == QAManager.TAKE_PHOTO) { // 相机返回
					theQAManager.cropImage(null);
				} else if (requestCode == QAManager.SELECT_PHOTO) { // 相册返回
					Uri albumUri = data.getData();
					theQAManager.cropImage(albumUri);
					
				} else if (requestCode == QAManager.CROP_PHOTO) { // 截图返回
					finishPhotoOperation(requestCode, resultCode, data);
				}
			} else { // 不支持裁图
				if (requestCode == QAManager.TAKE_PHOTO || 
						requestCode == QAManager.SELECT_PHOTO) { // 相机或相册返回
					finishPhotoOperation(requestCode, resultCode, data);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the chosen file's path, base64-encodes the file and passes it to the page's
	 * onGetImageFinish with error code 0, labelled image/png whatever the file type. If the path
	 * lookup fails, only a toast is shown and the page gets no call.
	 */
	private void finishPhotoOperation(int requestCode, int resultCode, Intent data) throws Exception {
		QAManager theQAManager = QAManager.getInstance(getActivity());
		boolean ret = theQAManager.getPhotoPath(requestCode, data);
		if (!ret) {
			Toast.makeText(getActivity(), "处理图片文件出错", Toast.LENGTH_LONG).show();
			
		} else {
			Log.d(TAG, "最终选择的图片=" + theQAManager.getPicPath());
			String res = theQAManager.encodeBase64File(theQAManager.getPicPath());
			
			String errorCode = "0";
			String errorMessage = "";
			
			if (webView != null) {
				String js = "javascript:onGetImageFinish('" + escapeJsString(theQAManager.getPageName()) + "','" + errorCode + "','" + escapeJsString(errorMessage) + "','data:image/png;base64," + escapeJsString(res) + "')";
				webView.loadUrl(js);
			}
		}
	}
	
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '.' || c == '_' || c == '-' || c == '+' || c == '/' || c == '=') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns false and drops the message when no outside handler is set.
	 */
	private boolean sendOutsideMessage(Message message) {
        boolean ret = false;
        do {
            if (getOutsideHandler() == null) {
                ret = false;
                break;
            }

            // A message that is being dispatched cannot be sent again, so a new one is obtained.
            // Only what and the data bundle are copied; arg1, arg2 and obj are not carried over.
            Message msg = getOutsideHandler().obtainMessage();
            msg.what = message.what;
            msg.setData(message.getData());

            getOutsideHandler().sendMessage(msg);
            ret = true;

        } while (false);

        return ret;
    }

    public Handler getOutsideHandler() {
        return outsideHandler;
    }

    public void setOutsideHandler(Handler outsideHandler) {
        this.outsideHandler = outsideHandler;
    }
}
