/*
 * Keeps one shared instance whose Umeng social service is reused for every share. getInstance
 * overwrites the stored context on each call, so the caller that should own the chooser must call
 * getInstance just before share. A share sets the title, text, target URL and an optional image on
 * the service, and registers the WeChat and Moments handlers. It then opens the chooser and clears
 * the title and target URL so the next text-and-image share starts without them.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * Shares a title, text, image URL and target URL through the Umeng share service, which opens
 * the system share chooser. It uses the same service ("com.umeng.share") as the menu's share
 * entry.
 */
public class ShareManager {
    private static final String TAG = ShareManager.class.getSimpleName();

    private static final String DESCRIPTOR = "com.umeng.share";

    // Same placeholder id as MainMenuFragment.initUMShare.
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private static ShareManager instance = null;

    /**
     * Created once, from the shared descriptor, and kept for the life of the instance. Fields set
     * on it stay set between calls, which is why share clears the title and target URL when it is
     * done.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService(DESCRIPTOR);

    // The latest caller's context; the chooser is opened from it.
    private Context context = null;

    private ShareManager() {
    }

    /**
     * synchronized so two first calls cannot create two instances. Every call, first or not,
     * replaces context, so share always uses the latest caller's context.
     */
    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Opens the share chooser with the given content. Empty image or target URLs are left out.
     * From an Activity the chooser opens in its task, from any other context in a new task.
     */
    public void share(String title, String content, String imageUrl, String targetUrl) {
        mController.setShareTitle(title);
        mController.setShareContent(content);
        mController.setTargetUrl(targetUrl);
        // A null or empty imageUrl sets the media to null instead of leaving the image from an
        // earlier share on the service.
        if (imageUrl != null && imageUrl.length() > 0) {
            mController.setShareMedia(new UMImage(context, imageUrl));
        } else {
            mController.setShareMedia(null);
        }

        // Both handlers are built and added on every share. Only the second is flagged with
        // setToCircle(true), which makes it the Moments target.
        UMWXHandler wxHandler = new UMWXHandler(context, WECHAT_APP_ID);
        wxHandler.addToSocialSDK();
        UMWXHandler wxCircleHandler = new UMWXHandler(context, WECHAT_APP_ID);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // A non-Activity context cannot start an activity in an existing task, so that path takes
        // the share intent, adds FLAG_ACTIVITY_NEW_TASK and starts it directly.
        if (context instanceof Activity) {
            mController.openShare((Activity) context, false);
        } else {
            Intent chooser = mController.getShareIntent();
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }

        // The menu's share sets only the text and image, so the title and target URL are cleared
        // to keep them out of it.
        mController.setShareTitle(null);
        mController.setTargetUrl(null);
    }

    /**
     * Activity results that are not photo results come here. The system chooser needs no sign-in,
     * so there is no authorization result to complete; the call is only logged.
     */
    public void onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onAuthorizeCallBack requestCode=" + requestCode + ", resultCode=" + resultCode);
    }
}
