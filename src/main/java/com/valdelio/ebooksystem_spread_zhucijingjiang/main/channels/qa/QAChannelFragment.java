/*
 * Hosts a WebView page for a question-and-answer channel and links it to native photo capture and
 * upload. initViews gives the WebView, the question-list page and insideHandler to a
 * WebAppInterface. Messages posted to insideHandler either become JavaScript callbacks on the page
 * (UPLOAD_DONE) or are passed on by code to an optional outsideHandler. The hosting activity must
 * route camera, album and crop results to onPhotoOperationResult, which starts a crop through
 * QAManager or Base64-encodes the chosen image for the page. Resume and pause report page start
 * and end to analytics and show and hide to the page.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa;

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
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.FragmentWebViewLeakFree;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.umeng.analytics.MobclickAgent;

public class QAChannelFragment extends FragmentWebViewLeakFree{
	private final String TAG = QAChannelFragment.class.getSimpleName();

    private final String TAG_CH = "qa_channel_fragment";

    private WebView webView = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment,
     * normally the main thread, so loadUrl runs there. For UPLOAD_DONE, call_id, error_code and
     * error_message are read from the bundle and passed as quoted strings. For example, q1, 200
     * and ok give javascript:onUploadImageFinish('q1','200','ok'). The catch keeps one bad message
     * from ending handling.
     */
    private Handler insideHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case QAManager.UPLOAD_DONE:
                        // upload image finished
                        if (webView != null) {
                            Bundle bundle = msg.getData();
                            String callId = bundle.getString("call_id");
                            int errorCode = bundle.getInt("error_code");
                            String errorMessage = bundle.getString("error_message");
                            // Values are escaped because they sit inside single quotes; a null
                            // call_id or message appears as the text null.
                            String js = "javascript:onUploadImageFinish('" + escapeJs(callId) + "','" + errorCode + "','" + escapeJs(errorMessage) +"')";
                            webView.loadUrl(js);
                        }
                        break;
                    default:
                        // Only msg.what is forwarded; the bundle and other fields are dropped.
                        sendOutsideMessage(msg.what);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	/**
	 * When null, forwarded message codes are discarded and sendOutsideMessage returns false.
	 */
	private Handler outsideHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.qa_channel_fragment, container, false);

        initViews(rootView);

        updateView();

        return rootView;
    }

    private void loadData() {

    }

    /**
     * The inherited webAppInterface is reused if one exists. Before updateView runs, the interface
     * needs its view, URL and handler, so this must come first.
     */
    private void initViews(View rootView) {
        webView = (WebView) rootView.findViewById(R.id.webview);
        if (webAppInterface == null) {
            webAppInterface = new WebAppInterface(getActivity());
        }
        webAppInterface.setWebView(webView);

        webAppInterface.setUrl("http://www.qa-site.example/index.php?c=bbs_ctrl&m=question_list_page");
        webAppInterface.setOutsideHandler(insideHandler);
    }

    private void updateView() {
        if (webAppInterface != null) {
            webAppInterface.updateWebView();
        }
    }

    /**
     * Both triggers do nothing until initViews has created the interface.
     */
    public void triggerEventOfPageShow() {
        if (webAppInterface != null) {
            webAppInterface.triggerEventOfPageShow();
        }
    }

    public void triggerEventOfPageHide() {
        if (webAppInterface != null) {
            webAppInterface.triggerEventOfPageHide();
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		// TAG_CH is the analytics page name; onPageStart here is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(TAG_CH);
        triggerEventOfPageShow();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
        triggerEventOfPageHide();
	}


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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


    /**
     * Results other than RESULT_OK, such as a cancelled camera, are ignored. With cropping on,
     * camera and album results start a crop, and only the CROP_PHOTO result is finished. With
     * cropping off, camera and album results are finished directly. An album result with null data
     * throws, and the catch only prints the trace.
     */
    public void onPhotoOperationResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            QAManager theQAManager = QAManager.getInstance(getActivity());
            if (QAManager.supportCrop) {
                // A null URI makes cropImage use the photoUri that QAManager stored when it
                // launched the camera.
                if (requestCode == QAManager.TAKE_PHOTO) {
                    // take photo
                    theQAManager.cropImage(null);
                } else if (requestCode == QAManager.SELECT_PHOTO) {
                    // select from album
                    Uri uri = data.getData();
                    theQAManager.cropImage(uri);
                } else if (requestCode == QAManager.CROP_PHOTO) {
                    finishPhotoOperation(requestCode, resultCode, data);
                }
            } else {
                if (requestCode == QAManager.TAKE_PHOTO || requestCode == QAManager.SELECT_PHOTO) {
                    finishPhotoOperation(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If QAManager cannot resolve picPath, a toast is shown and the page gets no callback. On
     * success, the file is Base64-encoded and sent to onGetImageFinish with the page name, error
     * code 0, an empty message and a data URL labelled image/png, whatever the file type.
     */
    private void finishPhotoOperation(int requestCode, int resultCode, Intent data) throws Exception {
        // 获取图片路径
        QAManager theQAManager = QAManager.getInstance(getActivity());
        boolean ret = theQAManager.getPhotoPath(requestCode, data);
        if (!ret) {
            Toast.makeText(getActivity(), "处理图片文件出错", Toast.LENGTH_LONG).show();
        } else {
            Log.d(TAG, "最终选择的图片="+theQAManager.getPicPath());
            String res = theQAManager.encodeBase64File(theQAManager.getPicPath());
            String errorCode = "0";
            String errorMessage = "";
            if (webView != null) {
                String js = "javascript:onGetImageFinish('" + escapeJs(theQAManager.getPageName()) + "','"  + errorCode + "','" + escapeJs(errorMessage) + "','data:image/png;base64,"+res+"')";
                webView.loadUrl(js);
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the ones added for quotes and line breaks stay single;
        // for example, a'b\ becomes a\'b\\.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 发送消息到外部Handler
     */
    private boolean sendOutsideMessage(int what) {
        // Returns true once sendMessage has been called, whatever that call returns.
        if (getOutsideHandler() == null) {
            return false;
        }
        Message msg = getOutsideHandler().obtainMessage();
        msg.what = what;
        getOutsideHandler().sendMessage(msg);
        return true;
    }

	public Handler getOutsideHandler() {
		return outsideHandler;
	}

	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;
	}
}
