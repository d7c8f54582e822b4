/*
 * Hosts an arbitrary URL in a NonLeakingWebView through the inherited webAppInterface and bridges
 * messages between the page and the host. initViews registers insideHandler as the interface's
 * outside handler, so upload results come back here and are turned into JavaScript callbacks.
 * Other messages are relayed with their data to this fragment's own outside handler. Photo results
 * flow through QAManager and end as a base64 image passed to the page. Lifecycle methods send page
 * show, hide and back-press events to the page, optionally refresh on resume, and destroy the web
 * view on teardown; members are protected so subclasses can reuse them.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels;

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
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.FragmentWebViewLeakFree;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.NonLeakingWebView;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.umeng.analytics.MobclickAgent;

public class UrlFragment extends FragmentWebViewLeakFree
{
	protected String TAG = UrlFragment.class.getSimpleName();
	
	protected String TAG_CH = "main_fragment_bak";
	
	/**
	 * When true, every onResume refreshes the page before the show event; false keeps the page
	 * already loaded.
	 */
	protected boolean shouldAutoRefresh = false;

	protected WebView webView = null;
	private String url = "";
	
	protected Handler insideHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{			
			switch (msg.what)
			{	
			// Skipped when webView is null, that is, before initViews or after onDestroy. Text
			// values are escaped, while error_code is an int and goes in as digits. For call_id
			// a'b, code 0 and an empty message, the page runs onUploadImageFinish('a\'b','0','').
			case QAManager.UPLOAD_DONE:
				if (null != webView)
				{
					Bundle bundle = msg.getData();

					String call_id = bundle.getString("call_id");
					int error_code = bundle.getInt("error_code");
					String error_message = bundle.getString("error_message");

					String strJsFunction = "javascript:onUploadImageFinish('" + escapeJsString(call_id) + "','" + error_code + "','" + escapeJsString(error_message) + "')";
					webView.loadUrl(strJsFunction);
				}
				
				break;

			default:
				// Other ids pass on together with their data bundle.
				sendOutsideMessage(msg);
				
				break;
			}
		}
	};
	
	protected Handler outsideHandler = null;

	// the fragment manager makes a restored fragment with this constructor
	public UrlFragment()
	{
	}

	/**
	 * The url is applied only once initViews hands it to the interface.
	 */
	public UrlFragment(String url)
	{
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.main_fragment_bak, container, false);

		doCreateView(rootView);

		return rootView;
	}
	
	/**
	 * Works before or after the view exists: creates the interface if needed and asks it to
	 * refresh at once with the new address.
	 */
	public void setUrl(String url)
	{
		this.url = url;
		
		if (null == webAppInterface)
		{
			webAppInterface = new WebAppInterface(getActivity());
		}
		
		webAppInterface.setUrl(url);
		webAppInterface.updateWebView();
	}
	
	protected void doCreateView(View rootView)
	{
		// Any failure while building or first loading the page is printed, and onCreateView still
		// returns the inflated view.
		try
		{
			initViews(rootView);
			updateView();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	protected void initViews(View rootView)
	{		
		// updateView is called only after this method has given the interface its handler, web
		// view and url.
		webView = new NonLeakingWebView(getActivity());
		
		FrameLayout webViewContainer = (FrameLayout) rootView.findViewById(R.id.webview_container);
		if (null != webViewContainer)
		{
			webViewContainer.addView(webView);
		}
		
		if (null == webAppInterface)
		{
			webAppInterface = new WebAppInterface(getActivity());
		}
		
		// The insideHandler can be filed at the webAppInterface level. Thus, the receiving function can
		// send message to this entity directly.
		webAppInterface.setOutsideHandler(insideHandler);
		
		webAppInterface.setWebView(webView);
		webAppInterface.setUrl(url);
	}

	protected void updateView()
	{
		if (null != webAppInterface)
		{
			webAppInterface.updateWebView();
		}
	}

	@Override
	public void onBackKeyPressed()
	{
		if (null != webAppInterface)
		{
			// Lets the page react to the back key; does nothing without an interface.
			webAppInterface.triggerEventOfSamaBackPress();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		MobclickAgent.onPageStart(TAG_CH);
		
		if (shouldAutoRefresh)
		{
			updateView();
		}
		
		if (null != webAppInterface)
		{
			webAppInterface.triggerEventOfPageShow();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG_CH);
		
		if (null != webAppInterface)
		{
			webAppInterface.triggerEventOfPageHide();
		}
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
		
		// Child views are removed before destroy. The finally block nulls webView even if teardown
		// throws, which makes the handler and the photo path skip their JavaScript calls.
		try
		{
			if (null != webView)
			{
				webView.removeAllViews();
		
				webView.destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			webView = null;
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
	
	public void onPhotoOperationResult(int requestCode, int resultCode, Intent data)
	{		
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				QAManager theQAManager = QAManager.getInstance(getActivity());

				if (QAManager.supportCrop)
				{
					if (requestCode == QAManager.TAKE_PHOTO)
					{
						theQAManager.cropImage(null);
					}
					else if (requestCode == QAManager.SELECT_PHOTO)
					{
						Uri uri = data.getData();
						theQAManager.cropImage(uri);
					}
					else if (requestCode == QAManager.CROP_PHOTO)
					{
						finishPhotoOperation(requestCode, resultCode, data);
					}
				}
				else
				{
					if (requestCode == QAManager.TAKE_PHOTO || requestCode == QAManager.SELECT_PHOTO)
					{						
						finishPhotoOperation(requestCode, resultCode, data);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void finishPhotoOperation(int requestCode, int resultCode, Intent data) throws Exception
	{
		QAManager theQAManager = QAManager.getInstance(getActivity());
		
		// A false result from QAManager only shows a long toast and sends nothing to the page.
		boolean ret = theQAManager.getPhotoPath(requestCode, data);
		if (!ret)
		{
			Toast.makeText(getActivity(), "处理图片文件出错", Toast.LENGTH_LONG).show();
		}
		else
		{
			Log.d(TAG, "最终选择的图片="+theQAManager.getPicPath());

			String encodedImage = theQAManager.encodeBase64File(theQAManager.getPicPath());
			
			String error_code = "0";
			String error_message = "";
			
			if (null != webView)
			{
				// The page receives the page name, code '0', an empty message and a data URL
				// always labelled PNG; the base64 text is appended without escaping.
				String strJsFunction = "javascript:onGetImageFinish('" + escapeJsString(theQAManager.getPageName()) + "','" + error_code + "','" + escapeJsString(error_message) + "','" + "data:image/png;base64," + encodedImage + "')";
				webView.loadUrl(strJsFunction);
			}
		}
	}
	
	// Makes a value safe to place inside a single-quoted JavaScript string; null becomes "null".
	private static String escapeJsString(String value)
	{
		// Backslashes are doubled first, so the backslashes added before quotes and line breaks
		// are not doubled again; for it's this yields it\'s.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * 发送给外层的窗口一个UI消息
	 * @param message 
	 */
	private boolean sendOutsideMessage(Message message)
	{
		// Returns false when no outside handler is set; otherwise copies what and the data bundle
		// into a fresh message, dropping arg1, arg2 and obj, and returns true.
		boolean ret = true;
		
		if (null == getOutsideHandler())
		{
			ret = false;
		}
		else
		{
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = message.what;
			msg.setData(message.getData());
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
