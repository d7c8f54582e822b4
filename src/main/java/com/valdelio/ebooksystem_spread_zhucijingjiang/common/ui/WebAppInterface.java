/*
 * Exposes native app features to JavaScript in a WebView, through this object registered under the
 * name bridgeAndroid, and also configures that WebView. The host builds it with a context, gives
 * it page state through a constructor, loadData or the setters, then calls setWebView so the
 * settings and both clients are in place before updateWebView loads url plus pageGetArgs. Page
 * scripts call the @JavascriptInterface methods, which mostly parse a JSON string with Gson, hand
 * the work to the knowledge, bookmark, collection, user or QA managers, and answer with "1"/"0"
 * codes or JSON text. Navigation either starts a new activity or replaces the page fields and
 * reloads this same view, and requests the host must act on are sent as Message objects through
 * outsideHandler.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ChannelDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.MessageDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.FeedbackHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.AboutActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainMenuActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.share.ShareManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.test.TestActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateAgent;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.Bookmark;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.BookmarkManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.collection.Collection;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.collection.CollectionManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.data.general.UserDataManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.ActivityUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.PreferencesCookieStore;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.widget.progressbar.CommonProgressDialog;
import com.valdelio.ebooksystem_spread_zhucijingjiang.xinge.XinGeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

public class WebAppInterface
{
    /**
     * Log tag, also used by the dialog key listener and the web view client callbacks.
     */
    private final String TAG = WebAppInterface.class.getSimpleName();
    /**
     * Used to start activities, build dialogs and toasts, and read preferences. The constructors
     * set it and destroy() nulls it, so calls made after destroy() fall into the catch blocks or
     * the null checks.
     */
    private Context context = null;
    /**
     * Gates both showProgressDialog and hideProgressDialog, so while it is false neither one
     * touches the dialog.
     */
    private boolean progressDialogEnabled = true;
    /**
     * Created lazily by showProgressDialog on the first page start and then reused for every later
     * page; hideProgressDialog only hides and cancels it.
     */
    private CommonProgressDialog progressDialog = null;
    /**
     * Cached by getKnowledgeManager on first use; every knowledge bridge method goes through that
     * getter, not this field.
     */
    private KnowledgeManager knowledgeManager = null;
    /**
     * Cached by getQAManager, which also refreshes the manager's context and handler on every
     * call.
     */
    private QAManager qaManager = null;
    private FeedbackAgent umengAgent = null;
    /**
     * Address of the page this view shows. updateWebView loads it, renderPage and showURL
     * overwrite it for in-place navigation, and CustomWebViewClient compares its host with every
     * link the page follows.
     */
    private String url = null;
    private String dataId = null;
    /**
     * Passed on as "page_id" when renderPage or showURL opens a new CommonWebPageActivity, and
     * reset to empty on in-place navigation.
     */
    private String pageID = null;
    /**
     * Appended directly to url by updateWebView with no separator added, and returned verbatim to
     * scripts by getGetData.
     */
    private String pageGetArgs = null;
    /**
     * Never sent as a POST body; pages read it back as a plain string through getPostData.
     */
    private String pagePostArgs = null;
    
    private WebView webView = null;
    /**
     * Replaces the browser's default JavaScript dialogs with native ones and closes the progress
     * dialog when loading completes.
     */
    private WebChromeClient webChromeClient = new WebChromeClient()
    {

        // Shows alert() text in a native dialog with one OK button. result.cancel() runs right
        // away, so the script resumes without waiting for the user; returning true stops the
        // WebView from showing its own alert as well.
        @Override
        public boolean onJsAlert(WebView view, String url, String msg, final JsResult result )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            builder.setMessage(msg);
            AlertDialog dialog = builder.create();
            dialog.show();
            
            result.cancel();
             
             return true;
        }

        // Turns confirm() into a native dialog whose title, text and button labels all come from
        // the script. The script blocks until result is confirmed or cancelled, so every way out
        // of the dialog must resolve result.
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result)
        {
            boolean hasProcessed = false;
            // message format: title##content##okButton##cancelButton
            String[] args = message.split("##");
            
            // For example "Delete##Remove this book?##Yes##No" gives title "Delete", text "Remove
            // this book?", buttons "Yes" and "No"; parts after the fourth are ignored. With fewer
            // than four parts nothing is shown and false is returned, so the WebView shows its
            // default confirm box instead.
            if(args.length >= 4)
            {
                String title = args[0];
                String content = args[1];
                String okBtn = args[2];
                String cancelBtn = args[3];
                
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
                dialogBuilder
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(okBtn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNeutralButton(cancelBtn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            });

                // Resolves the script with false if the dialog is cancelled without a button
                // press.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });

                // Returning true consumes every key, including back, so the hardware keys cannot
                // dismiss the dialog; only the two buttons can.
                dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                            KeyEvent event)
                    {
                        Log.v(TAG, "keyCode==" + keyCode + "event="+event);
                        return true;
                    }
                });
                
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();

                hasProcessed = true;
             }
            
            return hasProcessed;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            // Only the final progress value closes the dialog. Intermediate values, such as 80,
            // leave it showing until onPageFinished or this callback sees 100.
            if(newProgress == 100)
            {
                hideProgressDialog();
            }
        }
    };
    private WebViewClient webViewClient = null;
    
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built this object. renderPage is called from the JavaScript bridge thread and posts
     * here so the analytics call happens on that thread.
     */
    private Handler insideHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                switch(msg.what)
                {
                    // Fed only by renderPage, which puts the three keys read here. The event is
                    // reported under its own name, with the same three values repeated as event
                    // attributes.
                    case MSG_SEND_STATISTICS:
                    {
                        try
                        {
                            Bundle bundle = msg.getData();
                            String eventName = bundle.getString("event_name");
                            String bookId = bundle.getString("book_id");
                            String pageType = bundle.getString("page_type");
                            
                            Map<String, String> eventDetail = new HashMap<String, String>();
                            eventDetail.put("event_name", eventName);
                            eventDetail.put("book_id", bookId);
                            eventDetail.put("page_type", pageType);
                            
                            MobclickAgent.onEvent(context, eventName, eventDetail);
                            
                        } catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        break;
                    }
                    
                    
                    default:
                    {
                        break;
                    }
                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Supplied by the host through setOutsideHandler. All three sendMessage overloads return false
     * and send nothing while it is null, so channel switches and key-status requests from the page
     * are dropped until it is set.
     */
    private Handler outsideHandler = null;
    
    /**
     * Starts in temp mode and no method in this class changes it, so addToNative and
     * queryBookStatus take their temp-mode branches.
     */
    private DownloadMode downloadMode = DownloadMode.DOWNLOAD_MODE_TEMP;
    
    /**
     * Context-only form: setWebView must still be called before any page can reach this bridge.
     */
    public WebAppInterface(Context context)
    {
        this.context = context;
    }
    
    public WebAppInterface(Context context, WebView webView)
    {
        this.context = context;
        
        this.webView = webView;
    }
    
    /**
     * Sets all page state at once; loading still needs setWebView followed by updateWebView.
     */
    public WebAppInterface(Context context, WebView webView, String url, String pageID, String pageGetArgs, String pagePostArgs)
    {
        this.context = context;
        
        this.webView = webView;
        
        this.url = url;
        this.pageID = pageID;
        this.pageGetArgs = pageGetArgs;
        this.pagePostArgs = pagePostArgs;
    }
    
    /**
     * Reads the same extras keys that renderPage and showURL put into the Intent for
     * CommonWebPageActivity. Keys that are absent become null, and updateWebView then skips a null
     * or empty url.
     */
    public void loadData(Bundle bundle)
    {
        try
        {
            this.url = bundle.getString("url");
            this.dataId = bundle.getString("data_id");
            this.pageID = bundle.getString("page_id");
            this.pageGetArgs = bundle.getString("get_args");
            this.pagePostArgs = bundle.getString("post_args");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void setWebView(WebView webView)
    {
        this.webView = webView;
        
        // Color 0 is fully transparent, so whatever lies behind the view shows through until the
        // page paints.
        this.webView.setBackgroundColor(0);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        
        this.webView.getSettings().setDomStorageEnabled(true);//启用 domstorage
        this.webView.getSettings().setDatabasePath("/data/data/" + context.getPackageName() + "/htmlstore/");
        
        // pages from local files may not read other origins
        if (android.os.Build.VERSION.SDK_INT >= 16) {
        	this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        
        // Runs after webView is assigned, because enableLiveShow does nothing while webView is
        // null.
        enableLiveShow();
        
        String originalUA = this.webView.getSettings().getUserAgentString();
        String newUA = originalUA + "  android.zaxue.zaxue_android";
        this.webView.getSettings().setUserAgentString(newUA);
        
        this.webView.addJavascriptInterface(this, "bridgeAndroid");
        this.webView.setWebChromeClient(webChromeClient);
        
        // CustomWebViewClient needs an Activity for its base class. A plain context gets the stock
        // client, which has no host filtering, progress dialog, cookie setup or error page.
        if(context instanceof Activity)
        {
            Activity activity = (Activity)context;
            webViewClient = new CustomWebViewClient(activity);
        }
        else
        {
            webViewClient = new WebViewClient();
        }
        this.webView.setWebViewClient(webViewClient);
    }
    
    private void enableWebViewCache()
    {
        if(webView != null)
        {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级   

            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache-control决定是否从网络上取数据   
            if (!isNetworkAvailable()) {   
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 没网，则从本地获取，即离线加载   
            }   
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);   
            if (context != null) {   
                webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 50); // 设置缓冲大小，50M   
                String appCacheDir = context.getCacheDir().getAbsolutePath();   
                webView.getSettings().setDatabasePath(appCacheDir);
                webView.getSettings().setAppCachePath(appCacheDir);
            }   
             
            webView.getSettings().setAppCacheEnabled(true);   
            webView.getSettings().setAllowFileAccess(true);   
        }  
    }  
    /**  
     * 开启直播方法
     */
     protected void enableLiveShow() {
         if (webView != null) {
             webView.setClickable(false);
             webView.setAddStatesFromChildren(false);
             WebSettings settings = webView.getSettings();
             settings.setDefaultTextEncodingName("utf-8");
             settings.setPluginState(WebSettings.PluginState.ON);
             settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
             settings.setJavaScriptEnabled(true);
         }
     }
    
    /**
     * 清空WebView缓存
     */  
    public void clearWebViewCache(){   
        
    	if (context != null) {
    		try { 
				String appCachePath = context.getCacheDir().getAbsolutePath();
				//手动删除webview的所有缓存文件夹
				appCachePath = context.getCacheDir().getAbsolutePath();
				DataUtil.delete(appCachePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

    		try {
				String appWebviewPath = context.getCacheDir().getParent()+ "/app_webview";
				DataUtil.delete(appWebviewPath);
			} catch (Exception e) {
				e.printStackTrace();
			}

    		try {
				String webviewDbPath = context.getCacheDir().getParent()+ "/databases/webview.db";
				DataUtil.delete(webviewDbPath);
			} catch (Exception e) {
				e.printStackTrace();
			}

    		try {
	 			String webviewCacheDbPath = context.getCacheDir().getParent()+ "/databases/webviewCache.db";
				DataUtil.delete(webviewCacheDbPath);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}  
    }   

    
    /**  
     * 检测网络是否可用 
     *   
     * @return  
     */  
   private boolean isNetworkAvailable() {   
       // Starts as true, so a null context or an exception from the connectivity service reports
       // the network as available. Only an active network that reports isConnected() counts as
       // online.
       boolean available = true;   
       if (context != null) {   
           try { 
        	   ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        	   NetworkInfo info = conn.getActiveNetworkInfo();
        	   if (info != null && info.isConnected()) { 
        		   available = true;
        	   } else { 
        		   available = false;
        	   } 
           } catch (Exception ignore) {   
        	   ignore.printStackTrace();
           }   
       }   
       return available;   
   }   
    
    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDataId()
    {
        return dataId;
    }

    public void setDataId(String dataId)
    {
        this.dataId = dataId;
    }

    public void setPageId(String pageID)
    {
        this.pageID = pageID;
    }

    public void setPageGetArgs(String pageGetArgs)
    {
        this.pageGetArgs = pageGetArgs;
    }

    public void setPagePostArgs(String pagePostArgs)
    {
        this.pagePostArgs = pagePostArgs;
    }

    public Handler getOutsideHandler()
    {
        return outsideHandler;
    }

    public void setOutsideHandler(Handler outsideHandler)
    {
        this.outsideHandler = outsideHandler;
    }

    /**
     * Lazily keeps the instance from KnowledgeManager.getInstance. Callers still null-check the
     * result and fall back to their own failure answers.
     */
    private KnowledgeManager getKnowledgeManager()
    {
        if(knowledgeManager == null)
        {
            knowledgeManager = KnowledgeManager.getInstance(context);
        }
        return knowledgeManager;
    }
    
    /**
     * The instance is cached, but its context and handler are set again on every call, so the
     * camera, album and upload requests always report through this interface's current context and
     * outsideHandler.
     */
    private QAManager getQAManager()
    {
        if(qaManager == null)
        {
            qaManager = QAManager.getInstance(context);
        }
        
        qaManager.setContext(context);
        qaManager.setOutsideHandler(outsideHandler);
        return qaManager;
    }
    
    public void updateWebView()
    {
        try
        {
            hideProgressDialog();
            if(webView != null)
            {
                if(url != null && url.length() > 0 )
                {
                    String fullUrl = url;
                    {
                        if(pageGetArgs != null && pageGetArgs.length() > 0)
                        {
                            fullUrl += pageGetArgs;
                        }
                        
                        final String finalFullUrl = fullUrl;
                        
                        webView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    if(finalFullUrl != null && finalFullUrl.length() > 0)
                                    {
                                        webView.loadUrl(finalFullUrl);
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        
                        if(finalFullUrl != null && finalFullUrl.length() > 0)
                        {
                            Log.d(TAG, "[updateWebView()] full url: " + fullUrl);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the bundled network error page into this view after closing the progress dialog.
     * onReceivedError calls it once loading has been stopped and the view cleared.
     */
    private void showLocalErrorPage()
    {
        hideProgressDialog();
        if(webView != null)
        {
            String errorUrl = "file:///android_asset/default_pages/bookshelf/network_error.html";
            webView.loadUrl(errorUrl);
        }
    }
    
    /**
     * Dispatches the SamaBridgeReady DOM event once per page. The script sets
     * window.samaBridgeReady first, so repeat calls on the same document do nothing, while a newly
     * loaded page starts without the flag. It tries the Event constructor and falls back to
     * document.createEvent when the constructor is missing or throws. onPageFinished calls it
     * after every load.
     */
    public void triggerEventOfSamaBridgeReady()
    {
        if( webView != null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript: if( ! window.samaBridgeReady ){ window.samaBridgeReady = true;")
                .append("var event;")
                .append("var eventName = 'SamaBridgeReady';")
                .append("var isOK = false;")
                .append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){" +
                		"        event = document.createEvent('HTMLEvents');" +
                		"       event.initEvent( eventName, false, false  );" +
                		"       document.dispatchEvent( event );}")
                .append("}");
                
            
            this.webView.loadUrl( sb.toString() );
        }
    }
    
    /**
     * Fires SamaPageShow on the current document each time it is called, with the same
     * construct-then-fallback dispatch but no once-only guard.
     */
    public void triggerEventOfPageShow()
    {
        if( webView != null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript: ")
            .append("var event;")
            .append("var eventName = 'SamaPageShow';")
            .append("var isOK = false;")
            .append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){" +
                    "        event = document.createEvent('HTMLEvents');" +
                    "       event.initEvent( eventName, false, false  );" +
                    "       document.dispatchEvent( event );}");
            webView.loadUrl( sb.toString() );
        }
    }
    
    /**
     * Fires SamaPageHide on the current document each time it is called, with no once-only guard.
     */
    public void triggerEventOfPageHide()
    {
        if( webView != null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript: ")
            .append("var event;")
            .append("var eventName = 'SamaPageHide';")
            .append("var isOK = false;")
            .append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){" +
                    "        event = document.createEvent('HTMLEvents');" +
                    "       event.initEvent( eventName, false, false  );" +
                    "       document.dispatchEvent( event );}");
            webView.loadUrl( sb.toString() );
        }
    }
    
    /**
     * Fires SamaBackPress into the page each time it is called; any reaction to the back key is
     * left to the page's own listeners.
     */
    public void triggerEventOfSamaBackPress()
    {
        if( webView != null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript: ")
            .append("var event;")
            .append("var eventName = 'SamaBackPress';")
            .append("var isOK = false;")
            .append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){" +
                    "        event = document.createEvent('HTMLEvents');" +
                    "       event.initEvent( eventName, false, false  );" +
                    "       document.dispatchEvent( event );}");
            webView.loadUrl( sb.toString() );
        }
    }
    
    /**
     * Replaces the page with a blank one after closing the progress dialog; the page fields are
     * kept, so updateWebView can load the same page again later.
     */
    public void stopWebView()
    {
        hideProgressDialog();
        if(webView != null)
        {
            webView.loadUrl("about:blank");
        }
    }
    
    /**
     * Asks the host to switch channel. The message id is MSG_CHANNEL_GOTO_UNKNOWN plus a fixed
     * offset for each type: QA +2, LOCAL +3, DISCOVERY +4, SCAN +5, PERSONAL_CENTER +6, so
     * DISCOVERY sends the base id plus 4. Any other type sends the base id unchanged. The host
     * must decode ids with the same offsets.
     */
    private boolean sendMessage(ChannelDef.ChannelTypes targetChannelType)
    {
        boolean sent = false;
        
        if(getOutsideHandler() == null)
        {
            sent = false;
        }
        else
        {
            // base message id for switching to a specific channel
            int what = MessageDef.MSG_CHANNEL_GOTO_UNKNOWN;
            
            switch(targetChannelType)
            {
                case CHANNEL_TYPE_QA:
                {
                    what += 2;
                    break;
                }
                
                case CHANNEL_TYPE_LOCAL:
                {
                    what += 3;
                    break;
                }
                
                case CHANNEL_TYPE_DISCOVERY:
                {
                    what += 4;
                    break;
                }
                
                case CHANNEL_TYPE_SCAN:
                {
                    what += 5;
                    break;
                }
                
                case CHANNEL_TYPE_PERSONAL_CENTER:
                {
                    what += 6;
                    break;
                }
                
                default:
                {
                    break;
                }
            }
            
            Message msg = getOutsideHandler().obtainMessage();
            msg.what = what;
            
            getOutsideHandler().sendMessage(msg);
            
            sent =  true;
        }
        
        return sent;
    }
    
    /**
     * Sends one boolean under the given key. renderPage and showURL use it to tell the host
     * whether to block the system back key before they load a page in place.
     */
    private boolean sendMessage(int msgId, String keyForMsgData, boolean valueForMsgData)
    {
        boolean sent = false;
        if(getOutsideHandler() == null)
        {
            sent = false; 
        }
        else
        {
            Message msg = getOutsideHandler().obtainMessage();
            msg.what = msgId;
            
            Bundle bundle = new Bundle();
            bundle.putBoolean(keyForMsgData, valueForMsgData);
            
            msg.setData(bundle);
            
            getOutsideHandler().sendMessage(msg);
            
            sent = true;
        }
        
        return sent;
    }
    
    /**
     * Copies the map into string extras, skipping null or empty keys; null values are kept as null
     * extras. A null or empty map returns false without sending anything.
     */
    private boolean sendMessage(int msgId, Map<String, String> data)
    {
        boolean sent = false;
        if(getOutsideHandler() == null || data == null || data.size() <= 0)
        {
            sent = false; 
        }
        else
        {
            Message msg = getOutsideHandler().obtainMessage();
            msg.what = msgId;
            
            Bundle bundle = new Bundle();
            
            for(String key : data.keySet())
            {
                if(key == null || key.length() <= 0)
                {
                    continue;
                }
                
                String value = data.get(key);
                
                bundle.putString(key, value);
            }
            msg.setData(bundle);
            getOutsideHandler().sendMessage(msg);
            
            sent = true;
        }
        
        return sent;
    }

    /**
     * Any time text other than "long" (case-insensitive), including null, gives a short toast; a
     * null msg shows nothing.
     */
    @JavascriptInterface
    public void toast(String msg, String time)
    {
        try
        {
            int duration = Toast.LENGTH_SHORT;
            if(time != null && time.equalsIgnoreCase("long"))
            {
                duration = Toast.LENGTH_LONG;
            }
            
            if(msg != null)
            {
                Toast.makeText(context, msg, duration).show();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Each value in the argument is itself an object, because the JSON is parsed as a map of maps:
     * for example {"event_name":{"gson_fix":"open_book"},"value":{"book_id":"b1"}} reports event
     * "open_book" with the attribute book_id=b1. The event is sent only when the name is non-empty
     * and the value map has at least one entry; anything else is ignored silently.
     */
    @JavascriptInterface
    public void pageStatistic(String argsInJson)
    {
        if(argsInJson == null || argsInJson.trim().equals(""))
        {
            return;
        }
        
        try
        {
            Gson gson = new Gson();
            Map<String, Map<String, String>> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, Map<String, String>>>(){}.getType());
            
            if(argsMap != null && argsMap.size() > 0)
            {
                Map<String, String> eventNameMap = argsMap.get("event_name");
                if(eventNameMap != null && eventNameMap.size() > 0)
                {
                    String eventName = eventNameMap.get("gson_fix");
                    
                    Map<String, String> eventValueMap = argsMap.get("value");
                    
                    if(eventName != null && !eventName.equals("") && eventValueMap != null && eventValueMap.size() > 0)
                    {
                        MobclickAgent.onEvent(context, eventName, eventValueMap);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the page's error text as a short toast; null or empty text shows nothing.
     */
    @JavascriptInterface
    public void pageError(String msg)
    {
        try
        {
            if(msg != null && !msg.equals(""))
            {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Finishes the hosting activity, then applies the close animation named by "close_animate". A
     * null or empty argument makes Gson return null, the lookup throws, and the catch swallows it,
     * so the activity is not finished. A non-Activity context also does nothing.
     */
    @JavascriptInterface
    public void goBack(String argsInJson)
    {
        if(context != null)
        {
            try
            {
                Gson gson = new Gson();
                Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
                
                String closeAnimate = argsMap.get("close_animate");
                
                if(context instanceof Activity)
                {
                    Activity activity = (Activity)context;
                    activity.finish();
                    
                    ActivityUtil.showActivityCloseAnimation(context, closeAnimate);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reloads url plus pageGetArgs as they are now; after an in-place renderPage or showURL these
     * are the fields that call last set.
     */
    @JavascriptInterface
    public void refreshOnlinePage()
    {
        try
        {
            updateWebView();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Matches "action" case-insensitively and opens the matching screen. "modify_user_info" and
     * "note" go through a network-type check first, and the rest start their activity directly.
     * Returns "0" only when action is missing or empty, so an action that matches nothing still
     * answers "1".
     */
    @JavascriptInterface
    public String showAppPageByAction(String argsInJson)
    {
        Gson gson = new Gson();
        
        Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
        
        String ret = "1";
        
        try
        {
            String target = argsMap.get("target");
         
            String action = argsMap.get("action");
            
            if(action == null || action.equals(""))
            {
                ret = "0";
            }
            else
            {
                if(action.equalsIgnoreCase("modify_user_info"))
                {
                    tryGotoUserInfoViaWeb();
                }
                else if(action.equalsIgnoreCase("setting"))
                {
                    gotoSettings();
                }
                else if(action.equalsIgnoreCase("system_info"))
                {
                    gotoNotification();
                }
                else if(action.equalsIgnoreCase("recharge"))
                {
                    gotoRecharge();
                }
                else if(action.equalsIgnoreCase("feedback"))
                {
                    gotoFeedbackActivity();
                }
                else if(action.equalsIgnoreCase("validate"))
                {
                    gotoValidation();
                }
                else if(action.equalsIgnoreCase("note"))
                {
                    tryGotoQRCodeScanActivity();
                }
                else if(action.equalsIgnoreCase("error_list"))
                {
                    Intent intent = new Intent(context, MainMenuActivity.class);
                    context.startActivity(intent);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    //展现关于页面
    @JavascriptInterface
    public String showAboutPage()
    {
        try
        {
            gotoAbout();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return "1";
    }
    
    
    //分享app
    @JavascriptInterface    
    public String shareApp(String argsInJson)
    { 
        
        String ret = "1";
        
        try { 
           Gson gson = new Gson();
           Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
           
           String title = argsMap.get("title");
           String content = argsMap.get("content");
           String imageUrl = argsMap.get("image_url");
           String targetUrl = argsMap.get("target_url");
           
           if( content == null || content.equals("") )
           {
               ret = "0";
           }
           else
           { 
               if (context != null && context instanceof Activity) {
            	  final Activity activity = (Activity)context;
                if( activity == null )
                {
                    ret = "0";
                }
                else
                {
            	  ShareManager.getInstance(activity).share(title, content, imageUrl, targetUrl);
                }
               } else {
            	   ret = "0";
               }
           }
       } catch(Exception e)
       { 
           e.printStackTrace();
       }
       
       return ret;    
    }
    
    @JavascriptInterface
    public String goUserSettingPage()
    {
        try
        {
            sendMessage(ChannelDef.ChannelTypes.CHANNEL_TYPE_PERSONAL_CENTER);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return "1";
    }
    
    @JavascriptInterface
    public String goDiscoverPage()
    {
        try
        {
            sendMessage(ChannelDef.ChannelTypes.CHANNEL_TYPE_DISCOVERY);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return "1";
    }
    
    @JavascriptInterface
    public String getCurStudyType()
    {
        return KnowledgeManager.getCurStudyType(context).studyTypeValue();
    }
    
    @JavascriptInterface
    public String setCurStudyType(String studyTypeStr)
    {
        boolean result = KnowledgeManager.setCurStudyType(context, studyTypeStr);
        return result ? "1" : "0";
    }
    
    @JavascriptInterface
    public String addToNative(String bookId)
    {
        String ret = "1";
        try
        {
            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
            
            if(theKnowledgeManager == null)
            {
                ret = "0";
            }
            else
            {
                if(downloadMode == DownloadMode.DOWNLOAD_MODE_NORMAL) //正常模式，直接返回true/false即可
                {
                    boolean fetchResult = theKnowledgeManager.fetchBookToLocal(context, bookId);
                    ret = fetchResult ? "1" : "0";
                }
                else //临时模式
                {
                    boolean fetchStarted = theKnowledgeManager.getOneBook(context, bookId);
                    
                    if(!fetchStarted)
                    {
                        ret = "-2";
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = (downloadMode == DownloadMode.DOWNLOAD_MODE_NORMAL) ? "0" : "-1";
        }
        
        return ret;
    }
    
    @JavascriptInterface
    public String getBookList(String bookCategory)
    {
        KnowledgeManager theKnowledgeManager = getKnowledgeManager();
        return theKnowledgeManager == null ? null : theKnowledgeManager.getBookList(context, bookCategory);
    }
    
    @JavascriptInterface
    public String getCoverSrc(String bookId)
    {
        KnowledgeManager theKnowledgeManager = getKnowledgeManager();
        return theKnowledgeManager == null ? null : theKnowledgeManager.getBookCover(context, bookId);
    }
    
    @JavascriptInterface
    public String removeLocalBooks(String bookIdsInJson)
    {
        boolean ret = false;
        
        try
        {
            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
            
            if(theKnowledgeManager == null)
            {
                ret = false;
            }
            else
            {
                ret = theKnowledgeManager.removeLocalBooks(context, bookIdsInJson);
            }
        }
        catch(Exception e)
        {
        }
        
        return ret ? "1" : "0";
    }
    
    @JavascriptInterface
    public String searchData(String searchId)
    {
        KnowledgeManager theKnowledgeManager = getKnowledgeManager();
        
        if(theKnowledgeManager == null)
        {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        
        boolean isFirst = true;
        try
        {
            List<String> datas = theKnowledgeManager.searchData(context, searchId);
            
            if(datas != null && datas.size() > 0)
            {
                for(String data : datas)
                {
                    if(data == null || data.equals(""))
                    {
                        continue;
                    }
                    
                    if(isFirst)
                    {
                        isFirst = false;
                    }
                    else
                    {
                        sb.append(",");
                    }
                    
                    sb.append(data);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        sb.append("]");
        return sb.toString();
    }
    
    @JavascriptInterface
    public void renderPage(String argsInJson)
    {
        try
        {
            Gson gson = new Gson();
            
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            String target = argsMap.get("target");
            String dataId = argsMap.get("book_id");
            String pageType = argsMap.get("page_type");
            final String getArgs = argsMap.get("get_args");
            final String postArgs = argsMap.get("post_args");
            final String orientation = argsMap.get("orientation");
            final String disableBackKey  = argsMap.get("disable_back_key");//1：禁掉返回键  其他：不禁掉返回键
            final boolean needAutoRefresh;
            String keyForAutoRefresh = "need_refresh";
            // Only the exact value "1" (case-insensitive) turns auto refresh on; a missing key or
            // any other value leaves it off.
            if(argsMap.containsKey(keyForAutoRefresh))
            {
                String needAutoRefreshStr = argsMap.get(keyForAutoRefresh);
                if(needAutoRefreshStr != null && needAutoRefreshStr.equalsIgnoreCase("1"))
                {
                    needAutoRefresh = true;
                }
                else
                {
                    needAutoRefresh = false;
                }
            }
            else
            {
                needAutoRefresh = false;
            }
            
            String openAnimate = argsMap.get("open_animate");
            
            if( target == null || target.equals("") )
            {
                target = "activity";
            }
            
            if( pageType == null || pageType.equals("") )
            {
                pageType = "index";
            }
            
            if( target == null || target.equals("") )
            {
                return;
            }
            
            if( dataId == null || dataId.equals("") )
            {
                return;
            }
            
            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
            
            if(theKnowledgeManager == null)
            {
                return;
            }
            // KnowledgeManager maps the book id to its local data directory; an empty result means
            // the book's pages cannot be found, so the user gets a toast and nothing opens.
            final String pagePath = theKnowledgeManager.getDataPathById(context, dataId);
            
            
            if( pagePath == null || pagePath.equals("") )
            {
                String errMsg = "找不到对应HTML：" + dataId;
                Log.d(TAG, errMsg);
                String msg = "找不到页面:(";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Page path layout: for pagePath "/data/b1" and pageType "chapter" the result is
            // "/data/b1/render/chapter.html".
            final String url = pagePath + "/" + "render" + "/"
                    + pageType + ".html";
            
            final boolean shouldDisableBackKey;
            if(disableBackKey != null && disableBackKey.equalsIgnoreCase("1"))
            {
                shouldDisableBackKey = true;
            }
            else
            {
                shouldDisableBackKey = false;
            }
            
			// The "activity" target opens a new screen and keeps this view as it is. data_id is
			// sent empty and page_id carries this interface's current pageID.
			if (target.equalsIgnoreCase("activity")) {
				Intent intent = new Intent(context, CommonWebPageActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("orientation", orientation);
				bundle.putBoolean("auto_refresh", needAutoRefresh);
				bundle.putBoolean("disable_back_key", shouldDisableBackKey);
				
				
                bundle.putString("url", url);
                bundle.putString("data_id", "");
                bundle.putString("page_id", pageID);
                bundle.putString("get_args", getArgs);
                bundle.putString("post_args", postArgs);

				intent.putExtras(bundle);

				context.startActivity(intent);

				ActivityUtil.showActivityOpenAnimation(context, openAnimate);
			} 
			else // default
			{
                // Any other target loads the page in this same view. The host is told the back-key
                // setting first, then the page fields are replaced (pageID cleared, dataId left as
                // is) before updateWebView reloads.
                sendMessage(MessageDef.MSG_FOR_DISABLE_SYSTEM_BACK_KEY, "disable_system_back_key", shouldDisableBackKey);
			    
				this.url = url;
				this.pageID = "";
				this.pageGetArgs = getArgs;
				this.pagePostArgs = postArgs;

				updateWebView();
			}
            
			//send statics
            try
            {
                // Reached only when a page was actually opened, because every failed check above
                // returns early. The event goes through insideHandler so MSG_SEND_STATISTICS
                // handling reads the same three keys put here.
                Message msg = insideHandler.obtainMessage();
                msg.what = MSG_SEND_STATISTICS;
                
                Bundle bundle = msg.getData();
                bundle.putString("event_name", "render_page");
                bundle.putString("book_id", dataId);
                bundle.putString("page_type", pageType);
                
                msg.setData(bundle);
                insideHandler.sendMessage(msg);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            
            try 
            {
                StatisticsManager.sendStaticsForReadBook(dataId, pageType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
	@JavascriptInterface
	public void showURL(String argsInJson) {
		try {
			Gson gson = new Gson();

			Map<String, String> argsMap = gson.fromJson(argsInJson,
					new TypeToken<Map<String, String>>() {
					}.getType());

			String target = argsMap.get("target");
			String url = argsMap.get("url");
			String pageType = "";
			final String getArgs = "";
            final String postArgs = "";
			final String orientation = argsMap.get("orientation");
			final String disableBackKey  = argsMap.get("disable_back_key");//1：禁掉返回键  其他：不禁掉返回键
			final boolean needAutoRefresh;
			final String keyForAutoRefresh = "need_refresh";
			if(argsMap.containsKey(keyForAutoRefresh))
            {
                String needAutoRefreshStr = argsMap.get(keyForAutoRefresh);
                if(needAutoRefreshStr != null && needAutoRefreshStr.equalsIgnoreCase("1"))
                {
                    needAutoRefresh = true;
                }
                else
                {
                    needAutoRefresh = false;
                }
            }
            else
            {
                needAutoRefresh = false;
            }
			
			String openAnimate = argsMap.get("open_animate");

			if (target == null || target.equals("")) {
				target = "activity";
			}

			if (pageType != null && pageType.equals("")) {
			}

			if (target == null || target.equals("")) {
				return;
			}

			if (url == null || url.equals("")) {
				return;
			}

			final KnowledgeManager theKnowledgeManager = getKnowledgeManager();

			if (theKnowledgeManager == null) {
				return;
			}

            final boolean shouldDisableBackKey;
            if(disableBackKey != null && disableBackKey.equalsIgnoreCase("1"))
            {
                shouldDisableBackKey = true;
            }
            else
            {
                shouldDisableBackKey = false;
            }
            
			if (target.equalsIgnoreCase("activity")) {
				Intent intent = new Intent(context, CommonWebPageActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("orientation", orientation);
				bundle.putBoolean("auto_refresh", needAutoRefresh);
                bundle.putBoolean("disable_back_key", shouldDisableBackKey);
                bundle.putString("url", url);
                bundle.putString("data_id", "");
                bundle.putString("page_id", pageID);
                bundle.putString("get_args", getArgs);
                bundle.putString("post_args", postArgs);

				intent.putExtras(bundle);

				context.startActivity(intent);

				ActivityUtil.showActivityOpenAnimation(context, openAnimate);
			}
			else // default
			{
                sendMessage(MessageDef.MSG_FOR_DISABLE_SYSTEM_BACK_KEY, "disable_system_back_key", shouldDisableBackKey);
                
				this.url = url;
				this.dataId = "";
				this.pageID = "";
				this.pageGetArgs = getArgs;
				this.pagePostArgs = postArgs;

				updateWebView();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	@JavascriptInterface
    public String getData(String argsInJson)
    {
	    String data = null;
	    
	    try
	    {
    	    Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            String dataId = argsMap.get("book_id");
            String queryId = argsMap.get("query_id");
            
            if(dataId != null && !dataId.equals("") && queryId != null && !queryId.equals(""))
            {
                KnowledgeManager theKnowledgeManager = getKnowledgeManager();
                
                if(theKnowledgeManager != null)
                {
                    data = theKnowledgeManager.getDataByIdAndQueryId(context, dataId, queryId);
                }
            }
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        data = null;
	    }
        
        data = (data == null || data.equals("")) ? "{}" : data;
        return data;
    }
    
	
	@JavascriptInterface
	public String getBatchShitData(String argsInJson)
	{
		//期望的json数据，比如：
		//argsInJson = {"key1":{"book_id":"bb","query_id":"node_id1"}, "key2":{"book_id":"bb","query_id":"node_id2"}}
		Map<String, String> dataMap = new HashMap<String, String>();
		//返回值，比如：
		//ret = {"key1":"bb 的node_id1 query 出来的数据", "key2": "bb 的node_id2 query 出来的数据"}
		String ret;
		
		try {
			if(argsInJson != null && argsInJson.length() > 2) {				
				Gson gson = new Gson();
				Map<String, Map<String,String>> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, Map<String,String>>>(){}.getType());
				
				if(argsMap == null || argsMap.size() <=0) {
					return ret = gson.toJson(dataMap);
				}
				
				for(String key : argsMap.keySet()) {
					Map<String, String> queryMap = argsMap.get(key);	
						
					String data = null;
					if(queryMap != null && queryMap.size() > 0) {
						String dataId = queryMap.get("book_id");
						String queryId = queryMap.get("query_id");
						
                        if(dataId != null && !dataId.equals("") && queryId != null && !queryId.equals(""))
                        {
                            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
                            
                            if(theKnowledgeManager == null)
                            {
                                break;
                            }
                            
                            data = theKnowledgeManager.getDataByIdAndQueryId(context, dataId, queryId);
                        }

					}
					
					data = (data == null || data.equals("")) ? "{}" : data;
					dataMap.put(key, data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			dataMap.clear();
			dataMap= new HashMap<String, String>();
		}
		
		Gson gson = new Gson(); 
		ret = gson.toJson(dataMap);
		return ret;
	}
    
    @JavascriptInterface
    public boolean knowledgeDataInited()
    {
        KnowledgeManager theKnowledgeManager = getKnowledgeManager();
        return (theKnowledgeManager == null) ? true : theKnowledgeManager.knowledgeDataInited(context);
    }
    
    @JavascriptInterface
    public String startDownload(String dataId)
    {
        String ret = "1";
        
        try
        {
            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
            
            if(theKnowledgeManager == null)
            {
                ret = "0";
            }
            else
            {
                boolean result = theKnowledgeManager.startDownload(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                ret = result ? "1" : "-1";
            }
        }
        catch(Exception e)
        {
        	ret = "0";
        	e.printStackTrace();
        }
        
        return ret;
    }
    
    
    @JavascriptInterface
    public String queryBookStatus(String bookIdsInJson)
    {
        String ret = "[]";
        
        try
        {
            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
            
            if(theKnowledgeManager != null)
            {
                if(downloadMode == DownloadMode.DOWNLOAD_MODE_NORMAL)
                {
                    ret = theKnowledgeManager.queryBookStatus(context, bookIdsInJson);
                }
                else
                {
                    ret = theKnowledgeManager.queryBookStatus2(context, bookIdsInJson);
                }
                
                Log.d("queryBookStatus", "[queryBookStatus()] bookIdsInJson: " + bookIdsInJson + ", ret: " + ret);
            }
            else
            {
                ret = "[]";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    @JavascriptInterface
    public String getSystemInfoList()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        
        boolean isFirst = true;
        for(int i=0; i<10; ++i)
        {
            try
            {
                StringBuilder json = new StringBuilder();
                json.append("{");
                json.append("\"title\":").append("\"").append("消息标题"+(i+1)).append("\"");
                json.append(",\"desc\":").append("\"").append("消息简要描述").append("\"");
                json.append(",\"url\":").append("\"").append("http://www.sohu.com").append("\"");
                json.append(",\"timestamp\":").append("\"").append(new Date().getTime()/1000).append("\"");
                json.append("}");
                
                if(isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    sb.append(",");
                }
                
                sb.append(json);
                
            }catch(Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        sb.append("]");
        return sb.toString();
    }
    
    
    
    // 添加书签；带 bookmark_id 时为更新已有书签
    @JavascriptInterface
    public String addBookmark(String argsInJson)
    {
        String ret;
        try{ 
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
        
            String bookId = argsMap.get("book_id");
            String bookmarkId = argsMap.get("bookmark_id"); 
            String bookmarkName = argsMap.get("bookmark_name");
            String bookmarkContent = argsMap.get("bookmark_content");
            String targetId = argsMap.get("target_id");
            UserDataDef.BookmarkType bookmarkType = UserDataDef.BookmarkType.fromBookmarkTypeName(argsMap.get("type"));
        
            boolean isAdd = true;
            if( bookmarkId != null && !bookmarkId.equals("") )
            {
                isAdd = false;
            }
            
            if( isAdd )
            {
                bookmarkId = UUID.randomUUID().toString();
            }
            
            Bookmark bookmark = new Bookmark();
            bookmark.bookId = bookId;
            bookmark.bookmarkId = bookmarkId;
            bookmark.bookmarkName = bookmarkName;
            bookmark.bookmarkContent = bookmarkContent;
            bookmark.targetId = targetId;
            bookmark.bookmarkType = bookmarkType;
            
            if(!isAdd)
            {
                bookmark.updateTime = new Date().getTime()/1000;
            }
            
            boolean result = BookmarkManager.saveBookmark(context, bookmark);
            
            if(result)
            {
                ret = bookmarkId;
            }
            else
            {
                ret = "";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }
    
    @JavascriptInterface
    public String removeBookmark(String argsInJson)
    {
        String ret = "1";
        try { 
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            String bookId = argsMap.get("book_id");
            String bookmarkIdsStr = argsMap.get("bookmark_ids");
            List<String> bookmarkIds = gson.fromJson(bookmarkIdsStr, new TypeToken<List<String>>(){}.getType()); 
            
            if( bookmarkIds != null && bookmarkIds.size() > 0 )
            {
                for( String bookmarkId : bookmarkIds )
                {
                    BookmarkManager.deleteBookmark(context, bookId, bookmarkId);
                }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
            ret = "0";
        }
        return ret;
    }
    
    @JavascriptInterface
    public String updateBookmark(String argsInJson)
    {
        String ret;
        try{ 
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
        
            String bookmarkId = argsMap.get("bookmark_id"); 
            if( bookmarkId == null || bookmarkId.equals("") )
            {
                ret = "";
            }
            else
            {
                ret = addBookmark(argsInJson);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }
    
    @JavascriptInterface
    public String getBookmarkList(String argsInJson)
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        
     
            try {
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
       
            String bookId = argsMap.get("book_id");
            String targetId = argsMap.get("target_id");
            String bookmarkTypeStr = argsMap.get("type");
            UserDataDef.BookmarkType bookmarkType = UserDataDef.BookmarkType.fromBookmarkTypeName(bookmarkTypeStr);
            
            List<Bookmark> bookmarks = BookmarkManager.queryBookmarks(context, bookId, null, bookmarkType, targetId);
            
            boolean isFirst = true;
            for(Bookmark bookmark : bookmarks)
            {
                if(bookmark == null)
                {
                    continue;
                }
                
                String json = bookmark.toJson();
                    
                if(json == null || json.equals(""))
                {
                    continue;
                }
                
                if(isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    sb.append(",");
                }
                
                sb.append(json);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append("]");
        return sb.toString();
    }
    
    @JavascriptInterface
    public String addCollection(String argsInJson)
    {
        String ret;
        try{
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
        
            String bookId = argsMap.get("book_id");
            String collectionId = argsMap.get("collection_id");
            String contentQueryId = argsMap.get("content_query_id"); 
            String collectionContent = argsMap.get("content");
            UserDataDef.CollectionType collectionType = UserDataDef.CollectionType.fromCollectionTypeName(argsMap.get("type"));
            String createTime = argsMap.get("create_time");
            
            boolean isAdd = true;
            if( collectionId != null && !collectionId.equals("") )
            {
                isAdd = false;
            }
            
            if( isAdd )
            {
                collectionId = UUID.randomUUID().toString();
            }
            
            Collection collection = new Collection();
            collection.bookId = bookId;
            collection.collectionId = collectionId;
            collection.contentQueryId = contentQueryId;
            collection.collectionContent = collectionContent;
            collection.collectionType = collectionType;
            
            boolean result = CollectionManager.saveCollection(context, collection);
            
            if(result)
            {
                ret = collectionId;
            }
            else
            {
                ret = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    @JavascriptInterface
    public String removeCollectionList(String argsInJson)
    {
        String ret = "1";
        try
        { 
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            String bookId = argsMap.get("book_id");
            String contentQueryIdsStr = argsMap.get("query_ids");
            List<String> contentQueryIds = gson.fromJson(contentQueryIdsStr, new TypeToken<List<String>>(){}.getType()); 
            
            if( contentQueryIds != null && contentQueryIds.size() > 0 )
            {
                for( String contentQueryId : contentQueryIds )
                {
                    CollectionManager.deleteCollection(context, bookId, null, contentQueryId);
                }
            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
            ret = "0";
        }
        return ret;
    }

    @JavascriptInterface
    public String getCollectionList(String argsInJson)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
       
        try {
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            String bookId = argsMap.get("book_id");
            String collectionId = argsMap.get("collection_id");
            String contentQueryIds = argsMap.get("query_ids");
            UserDataDef.CollectionType collectionType = UserDataDef.CollectionType.fromCollectionTypeName(argsMap.get("type"));

            //A.如果contentQueryIds参数不为空，则按照query_id去抓collection数据，且抓取的数据不能重复。B.如果contentQueryIds参数为空，则固定按照{"book_id","collection_id"}去抓取collection数据
            List<Collection> allCollections = new LinkedList<Collection>();
            if( contentQueryIds == null || contentQueryIds.equals( "" ) )
            {
                allCollections = CollectionManager.queryCollections(context, bookId, collectionId, collectionType, null);
            }
            else
            {
                String[] contentQueryIdArray = gson.fromJson(contentQueryIds, String[].class);
                if( contentQueryIdArray == null || contentQueryIdArray.length <= 0 )
                {
                    // An empty "query_ids" array answers "[]" at once, without falling back to the
                    // book_id and collection_id query.
                    sb.append("]");
                    return sb.toString();
                }
                
                for( String contentQueryId : contentQueryIdArray )
                {
                    List<Collection> collections = CollectionManager.queryCollections(context, bookId, collectionId, collectionType, contentQueryId);
                    if( collections != null && collections.size() > 0 )
                    {
                        for( Collection collection : collections )
                        {
                            // contains() relies on Collection.equals, so ids whose queries return
                            // the same entry add it once. Each check scans the whole list, so the
                            // cost grows with the square of the result count.
                            if( collection != null && !allCollections.contains( collection ) )
                            {
                                allCollections.add( collection );
                            }
                        }
                    }
                }
            }
            
            boolean isFirst = true;
            for(Collection collection : allCollections)
            {
                if(collection == null)
                {
                    continue;
                }
                
                String json = collection.toJson();
                    
                if(json == null || json.equals(""))
                {
                    continue;
                }
                
                if(isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    sb.append(",");
                }
                
                sb.append(json);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        sb.append("]");
        return sb.toString();
    }

    
    @JavascriptInterface
    public String getUserData(String argsInJson)
    {
        return UserDataManager.getUserData(context, argsInJson);
    }

    @JavascriptInterface
    public String getBatchUserData(String argsInJson)
    {
        return UserDataManager.getBatchUserData(context, argsInJson);
    }
    
    @JavascriptInterface
    public String setUserData(String argsInJson)
    {
        boolean ret = UserDataManager.setUserData(context, argsInJson);
        return ret ? "1" : "0";
    }
    
    @JavascriptInterface
    public String deleteUserData(String argsInJson)
    {
        boolean ret = UserDataManager.deleteUserData(context, argsInJson);
        return ret ? "1" : "0";
    }

    @JavascriptInterface
    public String startQRCodeScan(String argsInJson)
    {
        String ret = "1";
        try
        {
            Gson gson = new Gson();
            
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            final String openAnimate = argsMap.get("open_animate");
            
            Intent intent = new Intent(context, QRCodeScanActivity.class);
            context.startActivity(intent);
            
            ActivityUtil.showActivityOpenAnimation(context, openAnimate);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = "0";
        }
        
        return ret;
    }
    
    /**
     * Two-argument form so scripts can also pass a callback; the callback is ignored and the
     * one-argument form does the work.
     */
    @JavascriptInterface
    public String startQRCodeScan(String argsInJson, String callback)
    {
        return startQRCodeScan(argsInJson);
    }
    
    @JavascriptInterface
    public String openCam(String pageName, String callback)
    {
        try
        {
            String ret = "1";
            QAManager theQAManager = getQAManager();
            
            if(theQAManager != null)
            {
                boolean result = theQAManager.openCamera(pageName);
                ret = result ? "1" : "0";
            }
            
            return ret;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return "0";
    }
    
    @JavascriptInterface
    public String openAlbum(String pageName, String callback)
    {
        try
        {
            String ret = "1";
            QAManager theQAManager = getQAManager();
            if(theQAManager != null)
            {
                boolean result = theQAManager.openAlbum(pageName);
                ret = result ? "1" : "0";
            }
            return ret;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "0";
    }
    
    @JavascriptInterface
    @SuppressLint("NewApi")
    public String uploadImage(String argsInJson, String callback)
    {
        String ret = "1";
        try
        {
            // the arguments are read here, so that bad ones answer "0" instead of failing later
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            final String callId = argsMap.get("call_id");
            final String uploadToken = argsMap.get("token");

            // AsyncTask.execute(Runnable) queues the upload on AsyncTask's serial executor, so
            // uploads run one after another, and "1" means only that the upload was queued.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    QAManager theQAManager = getQAManager();
                    
                    if(theQAManager != null)
                    {
                        theQAManager.uploadImage(callId, uploadToken);
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = "0";
        }
        return ret;
    }
    
    @JavascriptInterface
    public String setAndroidKeyStatus(String argsInJson)
    {
        String ret = "1";
        try
        {
            Gson gson = new Gson();
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            if(argsMap != null && argsMap.size() > 0)
            {
                sendMessage(MessageDef.MSG_FOR_SET_ANDROID_KEYS, argsMap);
            }
            else
            {
                ret = "0";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = "0";
        }
        return ret;
    }
    
    
    @JavascriptInterface
    public String checkDataUpdate(String category)
    {
        String ret = "1";
        try
        {
            // A script that calls without an argument passes the text "undefined"; it is treated
            // like empty, and null asks KnowledgeManager to check every category.
            if(category == null || category.equals("") || category.equalsIgnoreCase("undefined"))
            {
                category = null;
            }
            
            KnowledgeManager theKnowledgeManager = getKnowledgeManager();
            if(theKnowledgeManager == null)
            {
                ret = "0";
            }
            else
            {
                theKnowledgeManager.checkDataUpdate(context, category, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = "0";
        }
        
        return ret;
    }
    
    @JavascriptInterface
    public String checkAppUpdate()
    {
        StringBuilder json = new StringBuilder();
        try
        {
        	json.append("{");
        	
        	boolean hasUpdate = false;
        	if (DeviceUtil.canUseSamaUpdate(context)) {
        		UpdateAgent.setUpdateAutoPopup(true);
        		
                hasUpdate = UpdateAgent.hasUpdate(context);
                if (hasUpdate) {
                	UpdateAgent.update(context);
                }
        	}
        	else
        	{
                UmengUpdateAgent.setUpdateOnlyWifi(false);
                UmengUpdateAgent.setDeltaUpdate(false);
                UmengUpdateAgent.update(context);
        	}
        	
        	json.append("\"has_update\":").append("\"").append(hasUpdate ? "1" : "0").append("\"");
            json.append("}");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            json = new StringBuilder();
        }
        
        return json.toString();
    }
    
    @JavascriptInterface
    public void playVideo(String url)
    {
        if(context == null || url == null || url.equals(""))
        {
            return;
        }
        
        try
        {
            Intent intent = new Intent(context, FullScreenVideoActivity.class);
            Bundle bundle = new Bundle();
            
            bundle.putString("video_url", url);
            
            intent.putExtras(bundle);
            
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public String setGlobalData(String argsInJson)
    {
        String ret = "1";
        
        try
        {
            if( argsInJson == null || argsInJson.equals( "" ) )
            {
                return ret;
            }
            
            Map<String, String> argsMap = new Gson().fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            if( argsMap  == null || argsMap.size() <= 0 )
            {
                return ret;
            }
            
            String SP_NAME = "user_preference";
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            
            boolean shouldSendBroadcast = false;
            for( String key : argsMap.keySet() )
            {
                if( key == null || key.equals( "" ) )
                {
                    continue;
                }
                
                String value = argsMap.get(key);
                
                if( value == null )
                {
                    continue;
                }
                
                edit.putString( key, value );
                
                if( key.equals("render-mode"))
                {
                	shouldSendBroadcast = true;
                }
            }
            
            edit.commit();
		// 通知其他的界面更新读取的数据
			if (shouldSendBroadcast) {
				Intent intent = new Intent("com.valdelio.ebooksystem_spread_zhucijingjiang.Rendermode");
				context.sendBroadcast(intent);
			}
            
        }
        catch(Exception e)
        {
            ret = "0";
        }
        
        return ret;
    }
    
    @JavascriptInterface
    public String getGlobalData(String argsInJson)
    {
        StringBuilder json = new StringBuilder();
        json.append("{");
        
        try{
            if( argsInJson == null || argsInJson.equals( "" ) )
            {
                return json.toString() + "}";
            }
            
            if( argsInJson.length() < 2 )
            {
                return json.toString() + "}";
            }
            
            Gson gson = new Gson();
            String[] keys = gson.fromJson(argsInJson, String[].class);
            
            String SP_NAME = "user_preference";
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

            boolean isFirst = true;
            for( String key : keys )
            {
                if( key == null || key.equals("") )
                {
                    continue;
                }
                
                String value = sp.getString(key, null);
                
                if(value == null)
                {
                    continue;
                }
                else
                {
                    if(isFirst)
                    {
                        isFirst = false;
                    }
                    else
                    {
                        json.append(", ");
                    }
                    
                    json.append(gson.toJson(key)).append(":").append(gson.toJson(value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = new StringBuilder();
            json.append("{");
        }
        
        json.append("}");
    
        return json.toString();
    }
    
    @JavascriptInterface
    public String getGetData()
    {
        return pageGetArgs;
    }
    
    @JavascriptInterface
    public String getPostData()
    {
        return pagePostArgs;
    }
    
    @JavascriptInterface
    public String canFixedHeightBoxScroll()
    {
        boolean out = false;
        if(Build.VERSION.SDK_INT >= 14)
        {
            out = true;
        }
        
        return out ? "1" : "0";
    }
    
    @JavascriptInterface
    public void showUserCenterPage()
    {
        try
        {
            Intent intent = new Intent(context, PersonalCenterActivity.class);
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public String getCurUserInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        
        try
        {
            UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);
            if(curUserInfo != null)
            {
                Gson gson = new Gson();
                sb.append("\"user_name\":").append(gson.toJson(curUserInfo.username));
                sb.append(",\"avatar_src\":").append("\"file:///android_asset/default_pages/avatar_default.png\"");
                sb.append(",\"balance\":").append(gson.toJson(curUserInfo.balance));
                sb.append(",\"mobile\":").append(gson.toJson(curUserInfo.mobile));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        sb.append("}");
        
        return sb.toString();
    }

    @JavascriptInterface
    public String setCurUserInfo(String argsInJson)
    {
        String ret = "1";
        
        try
        {
            Gson gson = new Gson();
            
            Map<String, String> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, String>>(){}.getType());
            
            String userId = argsMap.get("user_id");
            String userName = argsMap.get("user_name");
            String balance = argsMap.get("balance");
            String mobile = argsMap.get("mobile");
            String sessionId = argsMap.get("session_id");
            
            if(userId == null || userId.equals(""))
            {
                return "0";
            }
            
            UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);
            if(curUserInfo == null)
            {
                curUserInfo = new UserInfo();
            }
            
            curUserInfo.userId = userId;
            
            if(userName != null && !userName.equals(""))
            {
                curUserInfo.username = userName;
            }
            
            if(balance != null && !balance.equals(""))
            {
                curUserInfo.balance = balance;
            }
            
            if(mobile != null && !mobile.equals(""))
            {
                curUserInfo.mobile = mobile;
            }
            
            UserManager.getInstance(context).setCurUser(context, curUserInfo);
            
            //set session id
            if(sessionId != null && !sessionId.equals(""))
            {
                PreferencesCookieStore cookieStore = new PreferencesCookieStore(context);
                cookieStore.addCookie(new BasicClientCookie("ZAXUESID", sessionId));
            }
            XinGeUtil.registerXG(context);
            FeedbackHelper.updateContact(context, null);
            
            Log.d("valdelio.cookie", "[WebAppInterface::setCurUserInfo()] sessionId set: " + (sessionId != null && !sessionId.equals("")) + ", url: " + url);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    @JavascriptInterface
    public String curUserLogout()
    {
        String ret = "1";
        
        try
        {
            UserManager.getInstance(context).setCurUser(context, null);
            XinGeUtil.registerXG(context);
            FeedbackHelper.updateContact(context, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Offline opens the network status screen, a mobile network asks for confirmation first, and
     * Wi-Fi goes straight on. Any other network type does nothing.
     */
    private void tryGotoUserInfoViaWeb()
    {
        String title = "提示";
        
        int networkType = DeviceUtil.getNetworkType(context);
        
        // 0: offline, 1: wap, 2: 2g, 3: 3g, 4: wifi
        switch(networkType)
        {
            case DeviceUtil.NETWORK_INVALID:
            {
                showNetworkStatusActivity("网络不给力\n请检查网络连接后重试");
                break;
            }
            
            case DeviceUtil.NETWORK_WAP:
            case DeviceUtil.NETWORK_2G:
            case DeviceUtil.NETWORK_3G:
            {
                new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("亲, 你正在使用无线网络哟, 要继续吗?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoUserInfoViaWeb();
                    }
                })
                .setNegativeButton("不, 谢谢", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            }
            
            case DeviceUtil.NETWORK_WIFI:
            {
                gotoUserInfoViaWeb();
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    /**
     * Opens the remote user-info page in CommonWebPageActivity with only "url" set, so loadData
     * there reads the other keys as null.
     */
    private void gotoUserInfoViaWeb()
    {
        Intent intent = new Intent(context, CommonWebPageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://www.ebookportal.example/index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1&fr=user_center");
        intent.putExtras(bundle);
        
        context.startActivity(intent);
    }
    
    /**
     * Same network gate as tryGotoUserInfoViaWeb, leading to the QR scanner.
     */
    private void tryGotoQRCodeScanActivity()
    {
        String title = "提示";
        
        int networkType = DeviceUtil.getNetworkType(context);
        
        // 0: offline, 1: wap, 2: 2g, 3: 3g, 4: wifi
        switch(networkType)
        {
            case DeviceUtil.NETWORK_INVALID:
            {
                showNetworkStatusActivity("网络不给力\n请检查网络连接后重试");
                break;
            }
            
            case DeviceUtil.NETWORK_WAP:
            case DeviceUtil.NETWORK_2G:
            case DeviceUtil.NETWORK_3G:
            {
                new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("亲, 你正在使用无线网络哟, 要继续吗?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoQRCodeScanActivity();
                    }
                })
                .setNegativeButton("不, 谢谢", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            }
            
            case DeviceUtil.NETWORK_WIFI:
            {
                gotoQRCodeScanActivity();
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    private void gotoQRCodeScanActivity()
    {
        Intent intent = new Intent(context, QRCodeScanActivity.class);
        
        context.startActivity(intent);
    }
    
    private void gotoFeedbackActivity()
    {
    	Intent intent = new Intent();
        intent.setClass(context, CustomFeedbackActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * Opens the remote recharge page with only "url" set; nothing happens without a context.
     */
    private void gotoRecharge()
    {
        if(context != null)
        {
            Intent intent = new Intent(context, CommonWebPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", "http://www.ebookportal.example/index.php?c=salectrl&m=show_recharge_page&fr=user_center");
            intent.putExtras(bundle);
            
            context.startActivity(intent);
        }
    }
    
    /**
     * Opens the bundled settings page from the app's assets in a new CommonWebPageActivity.
     */
    private void gotoSettings()
    {
        if(context != null)
        {
            Intent intent = new Intent(context, CommonWebPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", "file:///android_asset/default_pages/bookshelf/setting.html");
            intent.putExtras(bundle);
            
            context.startActivity(intent);
        }
    }
    
    private void gotoAbout()
    {
        if(context != null)
        {
            Intent intent = new Intent(context, AboutActivity.class);
            
            context.startActivity(intent);
        }
    }
    
    /**
     * Opens the remote card verification page in a new CommonWebPageActivity.
     */
    private void gotoValidation()
    {
        if(context != null)
        {
            Intent intent = new Intent(context, CommonWebPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", "http://www.ebookportal.example/index.php?c=salectrl&m=show_verify_card_page&fr=user_center");
            intent.putExtras(bundle);
            
            context.startActivity(intent);
        }
    }
    
    /**
     * Opens the bundled system info page from the app's assets in a new CommonWebPageActivity.
     */
    private void gotoNotification()
    {
        if(context != null)
        {
            Intent intent = new Intent(context, CommonWebPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", "file:///android_asset/default_pages/bookshelf/system_info.html");
            intent.putExtras(bundle);
            
            context.startActivity(intent);
        }
    }
    
    @JavascriptInterface
    public void voteForZaxue()
    {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());  
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
        context.startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, "Couldn't launch the market!", Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public String getAppVersion()
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            
            String curAppVersionName = DeviceUtil.getAppVersionName(context);
            int curAppVersionCode = DeviceUtil.getAppVersionCode(context);
            
            curAppVersionName = curAppVersionName == null ? "" : curAppVersionName;
            
            sb.append(curAppVersionName).append("-").append(curAppVersionCode);
            
            return sb.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return "";
    }
    
    @JavascriptInterface
    public String getNetworkType()
    {
    	StringBuilder json = new StringBuilder();
    	try {
			json.append("{");
			String networkTypeStr = "offline";
  	       
			int networkType = DeviceUtil.getNetworkType(context);
			switch (networkType) {
			case DeviceUtil.NETWORK_WIFI:
				networkTypeStr = "wifi";
				break;
			case DeviceUtil.NETWORK_3G:
				networkTypeStr = "3g";
				break;
			case DeviceUtil.NETWORK_2G:
				networkTypeStr = "2g";
				break;
			case DeviceUtil.NETWORK_WAP:
				networkTypeStr = "wap";
				break;
			}
			
			json.append("\"network_status\":")
					.append("\"")
					.append(networkTypeStr)
					.append("\"");

			json.append("}");
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return json.toString();
    }
    
    

    
    /**
     * Starts NetworkStatusActivity with the text to display under "message".
     */
    private void showNetworkStatusActivity(String message)
    {
        Intent intent = new Intent(context, NetworkStatusActivity.class);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }
	
	@JavascriptInterface
	public String httpGet(String argsInJson) {
		String ret;
		WebResponse webResponse = null;
		try {
			if(argsInJson != null && !argsInJson.trim().equals("")) {
			    Gson gson = new Gson();
	            
	            Map<String, Map<String,String>> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, Map<String,String>>>(){}.getType());
	            
	            String url;
	            if(argsMap != null && argsMap.size() > 0) {
	                Map<String, String> urlMap = argsMap.get("url");
	                
	                if(urlMap != null && urlMap.size() > 0)
	                {
	                    url = urlMap.get("gson_fix");
	                    
	                    Map<String, String> headers = argsMap.get("header");
	                    
	                    webResponse = WebUtil.httpGetForJS(url,headers);
	                }
	            }
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			webResponse = new WebResponse();
			webResponse.status = "-1";
			webResponse.message = e.getLocalizedMessage();
		}
		
		 if(webResponse == null)
	        {
	            webResponse = new WebResponse();
	        }
	        
	        Gson gson = new Gson();
	        ret = gson.toJson(webResponse);
		return ret;
	}
	
	@JavascriptInterface
	public String httpPost(String argsInJson) {
		String ret;
		WebResponse webResponse = null;
		try {
			if(argsInJson != null && !argsInJson.trim().equals("")) {
			    Gson gson = new Gson();
	            
	            Map<String, Map<String,String>> argsMap = gson.fromJson(argsInJson, new TypeToken<HashMap<String, Map<String,String>>>(){}.getType());
	            
	            String url;
	            if(argsMap != null && argsMap.size() > 0) {
	                Map<String, String> urlMap = argsMap.get("url");
	                
	                if(urlMap != null && urlMap.size() > 0)
	                {
	                    url = urlMap.get("gson_fix");
	                    
	                    Map<String, String> headers = argsMap.get("header");
	                    Map<String, String> body = argsMap.get("body");
	                    
	                    if(body != null && body.size() > 0)
	                    {
	                        List<NameValuePair> data = new LinkedList<NameValuePair>();
	                        
	                        for(String key : body.keySet())
	                        {
	                            String value = body.get(key);
	                            data.add(new BasicNameValuePair(key, value));
	                        }
	                        
	                        webResponse = WebUtil.httpPostForJS(url, headers, data);
	                    }
	                    else
	                    { 
	                        webResponse = new WebResponse();
	                        webResponse.status = "-1";
	                        webResponse.message = "invalid body";
	                    }
	                }
	            }
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			webResponse = new WebResponse();
			webResponse.status = "-1";
			webResponse.message = e.getLocalizedMessage();
		}
		
		 if(webResponse == null)
	        {
	            webResponse = new WebResponse();
	        }
	        
	        Gson gson = new Gson();
	        ret = gson.toJson(webResponse);
		return ret;
	}
	
	@JavascriptInterface
	public String openUrlInBrowser(String url) {
		
		String ret = "1";
		
		try {
			Uri uri = Uri.parse(url);
			Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(openUrlIntent);
		} catch(Exception e) {
			e.printStackTrace();
			ret = "0";
		}
				
				
		return ret;
	}
	
	@JavascriptInterface
	public String isTesting() {
	    String ret;
	    try
	    {
    	    if("http://www.ebookportal.example/".startsWith("http://test"))
    	    {
    	        ret = "1";
    	    }
    	    else
    	    {
    	        ret = "0";
    	    }
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        ret = "0";
	    }
	    
	    return ret;
	}
	
	@JavascriptInterface
	public void showTestPage() {
        try
        {
            Intent intent = new Intent(context, TestActivity.class);
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }	    
	}
	
    /**
     * Called from onPageStarted. Calling hide() before show() lets a dialog already on screen be
     * shown again instead of stacking.
     */
    private void showProgressDialog()
    {
        try
        {
            if(isProgressDialogEnabled())
            {
                if(progressDialog == null)
                {
                    progressDialog = new CommonProgressDialog(context);
                }
                progressDialog.hide();
                progressDialog.show();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Hides, then cancels the dialog but keeps the object, so the next showProgressDialog reuses
     * it.
     */
    private void hideProgressDialog()
    {
        try
        {
            if(isProgressDialogEnabled())
            {
                if(progressDialog != null)
                {
                    progressDialog.hide();
                    progressDialog.cancel();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    

    public boolean isProgressDialogEnabled() {
        return progressDialogEnabled;
    }

    
    /**
     * Also stops hiding, so it should change only while no dialog is on screen.
     */
    public void setProgressDialogEnabled(boolean progressDialogEnabled) {
        this.progressDialogEnabled = progressDialogEnabled;
    }
    

    
    /**
     * Blanks the page, then drops the view and context references. It acts only when both are
     * still set, so a second call does nothing.
     */
    public void destroy() {
        if(webView != null && context != null)
        {
            webView.loadUrl("about:blank");
            this.webView = null;
            this.context = null;
        }
    }

    /**
     * Keeps navigation to the current page's host inside this view, injects the app cookies before
     * each page starts, and ties the progress dialog, the bridge-ready event and the local error
     * page to page events.
     */
    class CustomWebViewClient extends NoLeakingWebViewClient
    {

        public CustomWebViewClient(Activity activity)
        {
            super(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // only the site of the page this view was given keeps the bridge; the browser opens others
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(WebAppInterface.this.url)).getHost()))
            {
                return super.shouldOverrideUrlLoading(view, url);
            }
            view.loadUrl(url);
            return  true;

        }

        /**
         * Sets four cookies on each address about to load, all scoped to the fixed site domain,
         * then syncs the cookie store so the request carries them. The AppInfo calls run before
         * the cookie strings are built. The progress dialog is shown last, after the base class
         * has handled the start.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.d(TAG, "[onPageStarted] " + url);
            
            
            try
            {
            	AppInfo.zaxueDeviceId(context);
		        AppInfo.channel(context);
            	
            	String domain = "ebookportal.example";
				CookieManager cookieManager = CookieManager.getInstance();
				String cookies = cookieManager.getCookie(domain);
				if (cookies != null && cookies.indexOf("zaxue_did") >= 0) {
				    
				}
				
				if (cookies != null && cookies.indexOf("zaxue_app_channel") >= 0) {
                    
                }
				
				if (cookies != null && cookies.indexOf("zaxue_app_version") >= 0) {
                    
                }
				
                if (cookies != null && cookies.indexOf("zaxue_uid") >= 0) {
                    
                }
				
				String zaxueDidString = WebUtil.cookieStrForZaxueDeviceId() + "; domain=" + domain;
				cookieManager.setCookie(url, zaxueDidString);
				
                String appChannelString = WebUtil.cookieStrForAppChannel() + "; domain=" + domain;
                cookieManager.setCookie(url, appChannelString);
                
                String appVersionString = WebUtil.cookieStrForAppVersion() + "; domain=" + domain;
                cookieManager.setCookie(url, appVersionString);
				
                
                String zaxueUidString = WebUtil.cookieStrForZaxueUId() + "; domain=" + domain;
                cookieManager.setCookie(url, zaxueUidString);

				CookieSyncManager.getInstance().sync();
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            
            super.onPageStarted(view, url, favicon);
            showProgressDialog();
        }

        /**
         * Closes the progress dialog, then fires SamaBridgeReady so page scripts know
         * window.bridgeAndroid can be called.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            
            Log.d(TAG, "[onPageFinished] " + url);
            super.onPageFinished(view, url);
            hideProgressDialog();
            
            triggerEventOfSamaBridgeReady();
            
            int height = view.getContentHeight();
            if(height == 0)
            {
            }
        }

        /**
         * Stops loading and clears the view, each in its own try so one failure does not skip the
         * other, then loads the local error page. The two steps use the field webView rather than
         * the view argument.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl)
        {
            Log.d(TAG, "[onReceivedError] for url: " + failingUrl + ", description: " + description);
            
            hideProgressDialog();
            
            try
            {
                webView.stopLoading();
            }
            catch(Exception e)
            {
            }
            
            try
            {
                webView.clearView();
            }
            catch(Exception e)
            {
            }
            
            showLocalErrorPage();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
       
        
        
    }
	
	/**
	 * Chooses which KnowledgeManager calls addToNative and queryBookStatus use, and which codes
	 * they return.
	 */
	enum DownloadMode
	{
	    DOWNLOAD_MODE_NORMAL,
	    DOWNLOAD_MODE_TEMP,
	}
	
    /**
     * Message id for insideHandler only. It never reaches outsideHandler, so it need not differ
     * from the MessageDef ids.
     */
    private static final int MSG_SEND_STATISTICS = 101;
}
