/*
 * Hosts a web page in a WebView and links it to native photo handling. onCreateView inflates the
 * layout, and initViews creates the WebView and hands it, along with the url and insideHandler, to
 * the inherited WebAppInterface, which loads the page. Lifecycle callbacks report the page to
 * analytics and tell the page when it is shown, hidden or backed out of. Photo results are
 * base64-encoded through QAManager and passed to onGetImageFinish in the page. Upload-done
 * messages call onUploadImageFinish, and any other message goes on to outsideHandler. onDestroy
 * tears the WebView down and nulls it.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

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

public class MainFragment extends FragmentWebViewLeakFree
{

    protected String TAG = MainFragment.class.getSimpleName();
    protected String TAG_CH = "main_fragment_bak";

    /**
     * Stays false in this class, so onResume reloads only if a subclass sets it; the page-show
     * event fires either way.
     */
    protected boolean shouldAutoRefresh = false;
    
    /**
     * Set in initViews and nulled in onDestroy; each JavaScript injection checks it first, so
     * results that arrive after destruction are dropped.
     */
    protected WebView webView= null;
    
    private String url = "http://www.ebook-portal.example/index.php?c=discovery_ctrl&m=eng_word_group_list&book_id=android_00101112&query_id=top_page";
   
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
     * Creates the interface on first use, so this can run before the view exists. initViews then
     * sets the url field, which keeps this url, on that same interface.
     */
    public void setUrl(String url){
    	this.url = url;
    	if(webAppInterface == null){
    		webAppInterface = new WebAppInterface(this.getActivity());
    	}
    	webAppInterface.setUrl(url);
    	webAppInterface.updateWebView();
    }
    

    /**
     * Any exception from initViews is printed and swallowed, so the inflated root is still
     * returned, possibly with no WebView in it.
     */
    protected void doCreateView(View rootView)
    {
        try
        {
            initViews(rootView);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    
    @SuppressLint("NewApi")
    protected void initViews(View rootView)
    {
        
        // Needs the host activity as context, so this must run while the fragment is attached.
        webView = new NonLeakingWebView(this.getActivity() ); 
        
        FrameLayout webViewContainer = (FrameLayout) rootView.findViewById(R.id.webview_container);
        // If the layout has no webview_container, the WebView is still created and loaded but
        // never shown.
        if (webViewContainer != null)
        {
            webViewContainer.addView(webView);
        }
        
        // Reuses the interface setUrl may have already made. The handler and view are attached
        // before the url is set and the page loaded.
        if(webAppInterface == null){
        	webAppInterface = new WebAppInterface(this.getActivity());
        }
        webAppInterface.setOutsideHandler(insideHandler);    // 從WebAPPIterface 接收消息 的responder
        webAppInterface.setWebView(webView);  
        webAppInterface.setUrl(url);
        webAppInterface.updateWebView();
    	
    }

    protected void updateView()
    {
    	if( webAppInterface != null ){
    		webAppInterface.updateWebView();
    	}
        
    }

    @Override
    public void onBackKeyPressed()
    {
        if (webAppInterface != null)
        {
            // Passes the back press on to the page through the interface; a null interface ignores
            // it.
            webAppInterface.triggerEventOfSamaBackPress();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // TAG_CH names the analytics page; onPause ends the same name.
        MobclickAgent.onPageStart(TAG_CH);
        if (shouldAutoRefresh)
        {
            updateView();
        }
        if (webAppInterface != null)
        {
            webAppInterface.triggerEventOfPageShow();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(TAG_CH);
        if (webAppInterface != null)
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
        try
        {
            if (webView != null)
            {
                // Child views are removed before destroy. The finally block clears the field even
                // if teardown throws.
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
    
    
    /**
     * Only RESULT_OK is handled. With cropping on, a taken or selected photo goes to cropImage,
     * and only a CROP_PHOTO result reaches finishPhotoOperation. With cropping off, TAKE_PHOTO and
     * SELECT_PHOTO go straight there. Other codes are ignored, and any exception is only printed.
     */
    public void onPhotoOperationResult(int requestCode, int resultCode, Intent data)
    {
        if (Activity.RESULT_OK == resultCode)
        {
            try
            {
                QAManager theQAManager = QAManager.getInstance(this.getActivity());
                if( QAManager.supportCrop ) {
                	// A taken photo is cropped with a null Uri, while a selected one uses the Uri
                	// from the result; a null data intent throws and is caught below.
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
                        // 需要客户端将图片转换成base64 编码.
                        // 获取这张图片的绝对路径.
                        finishPhotoOperation(requestCode, resultCode, data);
                    }                	
                } else {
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

    // 图片成功选择以后，调用处理方法.
    private void finishPhotoOperation(int requestCode, int resultCode, Intent data) throws Exception
    {
        QAManager theQAManager = QAManager.getInstance(this.getActivity());
        // On false the user sees a toast and the page gets no callback.
        boolean ret = theQAManager.getPhotoPath(requestCode, data);
        
        if (!ret)
        {
            Toast.makeText(this.getActivity(), "处理图片文件出错", Toast.LENGTH_LONG).show();
        }
        else
        {
            Log.d(TAG, "最终选择的图片=" + theQAManager.getPicPath());
            String res = theQAManager.encodeBase64File(theQAManager.getPicPath());
            
            String errorCode = "0";
            String errorMessage = "";
            
            // Sends the page name as the call id, with code "0" and an empty message. The base64
            // text goes directly into a PNG data URI.
            if (webView != null)
            {
                // 调用callback
                // javascript:onGetImageFinish('call_id', 'code', 'message', 'data')
                final String js = "javascript:onGetImageFinish('" + escapeJsString(theQAManager.getPageName()) + "','" + errorCode + "','"
                        + escapeJsString(errorMessage) + "','data:image/png;base64," + res + "')";
                webView.loadUrl(js);
            }
        }
    }
    
    /**
     * Created with the fragment, so it is bound to the looper of the constructing thread.
     * UPLOAD_DONE reads call_id, error_code and error_message from the message data; a missing
     * error_code reads as 0.
     */
    protected Handler insideHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            case QAManager.UPLOAD_DONE: // 图片上传完成

                if ( webView != null) {
                    Bundle bundle = msg.getData();
                    String callId = bundle.getString("call_id");
                    int errorCode = bundle.getInt("error_code");
                    String errorMessage = bundle.getString("error_message");
                    final String js = "javascript:onUploadImageFinish('" + escapeJsString(callId) + "','" + errorCode
                        + "','" + escapeJsString(errorMessage) + "')";
                    webView.loadUrl(js);
                }
                
                break;
            default:
                sendOutsideMessage(msg);
                break;
            }
        }
    };
    
    
    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ' ') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // toHexString drops leading zeros, so the hex is padded to four digits; a char
                // never needs more than four.
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }
    
    /**
     * Copies what and data into a message obtained from outsideHandler rather than resending msg,
     * which is still being dispatched. Returns false and drops the message when no outside handler
     * is set.
     */
    private boolean sendOutsideMessage(Message message) {
        boolean ret = false;
        
        if( this.getOutsideHandler() != null ) {
            
            ret = true;
            
            Message msg = this.getOutsideHandler().obtainMessage();
            msg.what = message.what;
            msg.setData( message.getData() );
            
            this.getOutsideHandler().sendMessage(msg);
        }
        
        return ret;
    }
    
    /**
     * Receives every message insideHandler does not handle itself; stays null until
     * setOutsideHandler is called.
     */
    protected Handler outsideHandler = null;

    public Handler getOutsideHandler() {
        return outsideHandler;
    }

    public void setOutsideHandler(Handler outsideHandler) {
        this.outsideHandler = outsideHandler;
    }
}
