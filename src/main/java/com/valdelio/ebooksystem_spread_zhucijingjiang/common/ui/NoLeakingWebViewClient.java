/*
 * Sends each link the WebView tries to follow to an outside app through an ACTION_VIEW intent
 * instead of loading it in place. It holds the activity only through a weak reference, so the
 * client does not keep the activity alive.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class NoLeakingWebViewClient extends WebViewClient {

    protected WeakReference<Activity> activityRef;

    public NoLeakingWebViewClient(Activity theActivity) {
        super();

        activityRef = new WeakReference<Activity>(theActivity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            Activity theActivity = activityRef.get();
            if (theActivity != null) {
                theActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            // True is returned even when the activity is gone or no app can open the url, so the
            // WebView does not navigate by itself.
            return true;
        } catch (RuntimeException ex) {
            return true;
        }
    }
}
