/*
 * Hosts a CommonWebPageFragment in R.id.container, with orientation and back-key behavior taken
 * from intent extras. The fragment can change back-key handling later through insideHandler. On
 * every resume it asks XinGeUtil for a clicked push notification and parses its custom_content
 * JSON. Any "url" entry opens CommonWebPageActivity with that address and finishes this activity.
 * Successful results for the QAManager photo request codes go to the fragment; other successful
 * results go to ShareManager. MobclickAgent analytics are paired across onResume and onPause.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.xinge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.MessageDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.share.ShareManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.android.tpush.XGPushClickedResult;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收到信鸽推送通知后打开的Activity，用于接收通知、并显示到Web页面里面去
 * 
 */
public class XinGeNotificationActivity extends FragmentActivity {
    
    // 内嵌的WebView页面Fragment
    private CommonWebPageFragment commonWebPageFragment = null;
    
    // 是否应该禁用掉系统返回键
    private boolean shouldDisableBackKey = false;

    // 信鸽消息推送过来的URL地址
    private String urlFromXinGeNotification = null;

    /**
     * Any exception while reading extras is printed, and setup continues with back-key disabling
     * off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 解析Intent里面的参数
        try {
        	Intent intent = getIntent();
			if (intent != null) {
				// Orientation accepts "portrait" or "landscape", ignoring case; any other value or
				// no value leaves the orientation as it was.
				Bundle bundle = intent.getExtras();
                // 设置屏幕方向
                String orientation = bundle.getString("orientation");
                if (orientation != null && orientation.equalsIgnoreCase("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation != null && orientation.equalsIgnoreCase("landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                
                // 是否应该禁用返回键
                this.shouldDisableBackKey = bundle.getBoolean("disable_back_key", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.common_web_page_activity);
        
        // The fragment gets insideHandler so it can send back-key messages. It is added only on a
        // fresh start, because on recreation the fragment manager restores the one it had added.
        commonWebPageFragment = new CommonWebPageFragment();
        commonWebPageFragment.setOutsideHandler(insideHandler);
        // 将WebView Fragment添加到Activity中去
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, commonWebPageFragment).commit();
        }
    }
    
    /* 消息句柄 */
    protected Handler insideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_FOR_DISABLE_SYSTEM_BACK_KEY is acted on; a message without data or without
            // the disable_system_back_key entry leaves the flag unchanged.
            switch (msg.what) {
            
            case MessageDef.MSG_FOR_DISABLE_SYSTEM_BACK_KEY: { // 设置是否禁用系统返回键
        		Bundle data = msg.getData();
        		if (data == null) {
        		    return;
        		}
        		
        		if (data.containsKey("disable_system_back_key")) {
        		    shouldDisableBackKey = data.getBoolean("disable_system_back_key", false);
        		}
            	break;
            }
            default:
                break;
            }
        }
    };
    
    /* Activity返回结果回调 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 仅处理成功返回的结果 */
        if (resultCode == Activity.RESULT_OK) {
            /** 是否是拍摄照片或选取照片返回 */
            if (requestCode == QAManager.TAKE_PHOTO ||
                    requestCode == QAManager.SELECT_PHOTO ||
                    requestCode == QAManager.CROP_PHOTO) {
                // Results whose code is not RESULT_OK skip every branch below, including the call
                // to super.
                if (commonWebPageFragment != null) {
                    commonWebPageFragment.onPhotoOperationResult(requestCode, resultCode, data);
                }
            }
            /** 是否是社交分享返回 */
            else {
                // Any successful request code other than the three photo codes is treated as a
                // sharing authorization result.
                ShareManager.getInstance(this).onAuthorizeCallBack(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("CommonWebPageActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        
        try {
            // Pairs with XinGeUtil.onActivityStart in onResume; errors from the push library are
            // printed and swallowed so the lifecycle continues.
            XinGeUtil.onActivityStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        
        try {
            // A null result means the activity was not opened from a notification click, so
            // nothing is processed.
            XGPushClickedResult clickedResult = XinGeUtil.onActivityStart(this);
            if (clickedResult != null) {
                processNotificationFromXinGe(clickedResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /* 处理从信鸽推送过来的通知 */
    private void processNotificationFromXinGe(XGPushClickedResult clickedResult) {
        if (clickedResult == null) {
            return ;
        }
        
        try {
            // Every value in the map is a string or null; custom_content holds the notification's
            // extra data as a JSON string.
            Map<String, String> notificationMap = XinGeUtil.parseXinGeNotification(this, clickedResult);
            if (notificationMap == null || notificationMap.size() < 0) {
                return ;
            }
            
            String messageId = notificationMap.get("message_id");
            String title = notificationMap.get("title");
            String content = notificationMap.get("content");
            String activityName = notificationMap.get("activity_name");
            String customContent = notificationMap.get("custom_content");
            
            StringBuilder sb = new StringBuilder();
            sb.append("Received args from XinGe: ").append(messageId).append(": ").append(messageId)
            .append(", title: ").append(title).append(", content: ").append(content)
            .append(", activityName: ").append(activityName).append(", customContent: {");
            // A null or empty custom_content skips JSON parsing, so no URL is opened.
            if (customContent != null && !customContent.equals("")) {
                try {
                    Gson gson = new Gson();
                    // Parsed as a String-to-String map. Malformed JSON makes Gson throw, and the
                    // inner catch drops the whole custom content.
                    Map<String, String> customKVMap = gson.fromJson(customContent, new TypeToken<HashMap<String, String>>(){}.getType());
                    if (customKVMap != null && customKVMap.size() > 0) {
                        
                        boolean isFirst = true;
                        for (String customContentKey : customKVMap.keySet()) {
                            String customContentValue = customKVMap.get(customContentKey);
                            
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                sb.append(", ");
                            }
                            sb.append(customContentKey).append("=>").append(customContentValue);
                            
                            // The key match ignores case, so each of "url" or "URL" present in the
                            // map triggers its own launch.
                            if (customContentKey == null || !customContentKey.equalsIgnoreCase("url")) {
                                continue;
                            }
                            // This call finishes the current activity when the value is non-empty.
                            this.showUrlOnNewActivity(customContentValue);
                        }
                        
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sb.append("}");
        } catch (Exception e) {
            e.printStackTrace();
            return ;
        }
    }
    
    /* 显示主视图 */
    private void showMainTabActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    
    private void showUrlOnNewActivity(String url) {
        // A null or empty URL does nothing, and this activity stays open.
        if (url == null || url.length() <= 0) {
            return ;
        }
        Bundle bundle = new Bundle();
        // Sets the same orientation and disable_back_key keys that onCreate reads: portrait, with
        // the back key enabled. The remaining keys are empty strings.
        bundle.putString("orientation", "portrait");
        bundle.putBoolean("auto_refresh", false);
        bundle.putBoolean("disable_back_key", false);
        bundle.putString("url", url);
        bundle.putString("data_id", "");
        bundle.putString("page_id", "");
        bundle.putString("get_args", "");
        bundle.putString("post_args", "");
        
        Intent intent = new Intent(this, CommonWebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        
        // Finishing after the launch removes this activity from the back stack, so leaving the web
        // page does not return here.
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While disabled, back is consumed by returning true, and the fragment decides what
        // happens; otherwise normal handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && shouldDisableBackKey) {
            // 内嵌页面按下返回键时
            if (commonWebPageFragment != null) {
                commonWebPageFragment.onBackKeyPressed();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
