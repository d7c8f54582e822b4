/*
 * Wraps XGPushManager for registration, activity start/stop hooks and turning a clicked
 * notification into a string map. Registration binds the device to the current user's id when
 * there is one. The start and stop hooks are meant to be called as a pair from the activity
 * lifecycle.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.xinge;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 管理信鸽推送服务
 * 
 */
public class XinGeUtil {

    private static final String TAG = XinGeUtil.class.getSimpleName();

    public static void registerXG(Context context) {
        // A logged-in user with a non-empty userId becomes the account token; otherwise
        // registration happens without an account.
        UserInfo curUser = UserManager.getInstance(context).getCurUser(context);
        String accountToken = null;
        if (curUser != null && curUser.userId != null && !curUser.userId.equals("")) {
            accountToken = curUser.userId;
        }

        // Both outcomes are only logged, so a failed registration is not retried here.
        XGIOperateCallback callback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "+++ register push sucess. token:" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e(TAG, "+++ register push fail. token: " + data + ", errCode: " + errCode + ", msg:" + msg);
            }
        };

        if (accountToken != null && !accountToken.equals("")) {
            // The application context is passed, not the caller's context.
            XGPushManager.registerPush(context.getApplicationContext(), accountToken, callback);
        } else {
            XGPushManager.registerPush(context.getApplicationContext(), callback);
        }

    }

    /**
     * Pair with onActivityStop; callers treat a null result as no notification click.
     */
    public static XGPushClickedResult onActivityStart(Activity activity) {
        return XGPushManager.onActivityStarted(activity);
    }

    public static void onActivityStop(Activity activity) {
        XGPushManager.onActivityStoped(activity);
    }

    /**
     * 解析信鸽消息
     * 
     * @param activity
     * @param clickedResult
     */
    public static Map<String, String> parseXinGeNotification(Activity activity, XGPushClickedResult clickedResult) {
        if (clickedResult == null) {
            return null;
        }
        
        // The message id becomes a string through concatenation, so 12345 becomes "12345". The
        // other values are stored as returned and may be null.
        Map<String, String> ret = new HashMap<String, String>();
        
        long messageId = clickedResult.getMsgId(); //获取消息标识
        String title = clickedResult.getTitle();  //获取消息标题
        String content = clickedResult.getContent(); //获取消息内容
        String activityName = clickedResult.getActivityName(); //获取通知栏被点击后应当打开的Activity
        String customContent = clickedResult.getCustomContent(); //获取消息附加的自定义内容
        
        ret.put("message_id", "" + messageId);
        ret.put("title", title);
        ret.put("content", content);
        ret.put("activity_name", activityName);
        ret.put("custom_content", customContent);
        
        return ret;
    }
    
}
