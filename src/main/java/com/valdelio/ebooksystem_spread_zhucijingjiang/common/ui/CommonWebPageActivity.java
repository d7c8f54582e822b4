/*
 * Hosts one web page fragment and controls screen orientation and the device keys for it. Launch
 * extras set the orientation and an initial back-key lock. Later, the fragment forwards messages
 * to insideHandler, which can lock or unlock the back and menu keys, and onKeyDown checks those
 * flags. Activity results go either to the fragment's photo handling or to sharing authorization.
 * On each resume, a push notification that opened the activity is parsed, and a url in its custom
 * content replaces this page with a new instance showing that url.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.annotation.SuppressLint;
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
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.share.ShareManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.xinge.XinGeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.android.tpush.XGPushClickedResult;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class CommonWebPageActivity extends FragmentActivity {
	private static final String TAG = CommonWebPageActivity.class.getSimpleName();
    private static final String TAG_CH = "咋学Web页";
	
	private CommonWebPageFragment commonWebPageFragment = null;
	/**
	 * Both flags start false. They are set from the launch extras and from handler messages, and
	 * they are read only in onKeyDown.
	 */
	private boolean shouldDisableBackKey = false;
	private boolean shouldDisableMenuKey = false;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = this.getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				// Only "portrait" and "landscape", compared without regard to case, change the
				// orientation; any other value leaves the default in place.
				final String KEY_ORIENTATION = "orientation";
				if (bundle != null && bundle.containsKey(KEY_ORIENTATION)) {
					String orientation = bundle.getString(KEY_ORIENTATION);
					if (orientation != null && orientation.equalsIgnoreCase("portrait")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (orientation != null && orientation.equalsIgnoreCase("landscape")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
				
				final String KEY_DISABLE_BACK_KEY = "disable_back_key";
				if (bundle != null && bundle.containsKey(KEY_DISABLE_BACK_KEY)) {
					// Bundle.getBoolean falls back to false if the extra is present but is not a
					// boolean.
					shouldDisableBackKey = bundle.getBoolean(KEY_DISABLE_BACK_KEY, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.common_web_page_activity);
		
		// The fragment is added only on first creation. After a restore, the fragment manager
		// re-adds its saved fragment instead, and that one takes the handler.
		commonWebPageFragment = savedInstanceState == null ? new CommonWebPageFragment()
				: (CommonWebPageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		commonWebPageFragment.setOutsideHandler(insideHandler);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, commonWebPageFragment)
				.commit();
		}
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only successful results are routed; a cancelled camera or picker is ignored here.
        if (resultCode == RESULT_OK) {
            // 101, 102 and 103 are photo operation results, everything else goes to sharing
            if (!(requestCode == QAManager.TAKE_PHOTO ||
                    requestCode == QAManager.SELECT_PHOTO ||
                    requestCode == QAManager.CROP_PHOTO)) {
                ShareManager.getInstance(this).onAuthorizeCallBack(requestCode, resultCode, data);
            } else {
                if (commonWebPageFragment != null) {
                    commonWebPageFragment.onPhotoOperationResult(requestCode, resultCode, data);
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// Pairs with onActivityStart in onResume. The page-end tag must match the TAG_CH
			// passed to onPageStart.
			XinGeUtil.onActivityStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// A null result means no notification click to process, and
			// processNotificationFromXinGe returns at once.
			XGPushClickedResult xgResult = XinGeUtil.onActivityStart(this);
			processNotificationFromXinGe(xgResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
	}
	
	private void processNotificationFromXinGe(XGPushClickedResult xgResult) {
		
		if (xgResult == null) return;
		
		try {
			// Of the parsed fields, only custom_content has an effect. It is read as a JSON object
			// of string values, and a key named url, in any letter case, opens that address.
			Map<String, String> notificationMap = XinGeUtil.parseXinGeNotification(this, xgResult);
			
			if (notificationMap == null || notificationMap.size() < 0) return;
			
			String msgId = notificationMap.get("message_id");
			String title = notificationMap.get("title");
			String content = notificationMap.get("content");
			String activityName = notificationMap.get("activity_name");
			String customContent = notificationMap.get("custom_content");
			
			StringBuilder sb = new StringBuilder();
			sb.append("Received args from XinGe: ");
			sb.append(msgId).append(": ").append(msgId)
			.append(", title: ").append(title)
			.append(", content: ").append(content)
			.append(", activityName: ").append(activityName)
			.append(", customContent: ").append("{");
			
			if (customContent != null && !customContent.equals("")) {
				try {
					// Malformed JSON throws here and is caught by the inner handler, so only the
					// custom content is skipped and the resume goes on.
					Map<String, String> customKVMap = new Gson().fromJson(customContent, new TypeToken<HashMap<String, String>>() {}.getType());
					if (customKVMap != null && customKVMap.size() > 0) {
						boolean isFirst = true;
						for (String key : customKVMap.keySet()) {
							String value = customKVMap.get(key);
							if (isFirst) {
								isFirst = false;
							} else {
								sb.append(", ");
							}
							sb.append(key).append("=>").append(value);
							
							if (key != null && key.equalsIgnoreCase("url")) {
								// An empty or null url value is ignored inside
								// showUrlOnNewActivity, so no new page is started for it.
								showUrlOnNewActivity(value);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			sb.append("}");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the url in a new CommonWebPageActivity with portrait orientation, no auto-refresh, the
	 * back key enabled and empty page and argument extras. It then finishes this instance, so the
	 * new page replaces this one rather than stacking on top of it.
	 */
	private void showUrlOnNewActivity(String url) {
		if (url == null || url.length() <= 0) return;
		
		Bundle bundle = new Bundle();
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
        
        this.finish();
	}
	
	@SuppressLint("HandlerLeak")
	protected Handler insideHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {				   
				switch (msg.what) {
				case MessageDef.MSG_FOR_DISABLE_SYSTEM_BACK_KEY:
				{
					final String KEY_DISABLE_BACK_KEY = "disable_system_back_key";
					Bundle bundle = msg.getData();
					if (bundle != null && bundle.containsKey(KEY_DISABLE_BACK_KEY)) {
						// If the key is missing, the current lock stays unchanged; if present, its
						// boolean sets the back-key lock directly.
						shouldDisableBackKey = bundle.getBoolean(KEY_DISABLE_BACK_KEY, false);
					}
				}
				break;
				case MessageDef.MSG_FOR_SET_ANDROID_KEYS:
				{
					Bundle bundle = msg.getData();
					if (bundle != null) {
						final String KEY_BACK_KEY = "back_key";
						if (bundle.containsKey(KEY_BACK_KEY)) {
							String strValue = bundle.getString(KEY_BACK_KEY);
							// Only the value "disable", in any case, locks the key. Any other
							// value, including null, unlocks it, so a later message can undo an
							// earlier lock. A key that is absent keeps its current setting.
							shouldDisableBackKey = (strValue != null && strValue.equalsIgnoreCase("disable"));
						}
						
						final String KEY_MENU_KEY = "menu_key";
						if (bundle.containsKey(KEY_MENU_KEY)) {
							String strValue = bundle.getString(KEY_MENU_KEY);
							shouldDisableMenuKey = (strValue != null && strValue.equalsIgnoreCase("disable"));
						}
					}
				}
				break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A locked back key is consumed and passed to the fragment, so the page can react instead
		// of the activity closing.
		if (keyCode == KeyEvent.KEYCODE_BACK && shouldDisableBackKey) {
			if (commonWebPageFragment != null) {
				commonWebPageFragment.onBackKeyPressed();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && shouldDisableMenuKey) {
			return true;
		}
        return super.onKeyDown(keyCode,event);
	}
}
