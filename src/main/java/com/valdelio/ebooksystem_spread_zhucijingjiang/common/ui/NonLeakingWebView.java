/*
 * Creates WebViews on the application context and attaches an activity-aware client when they are
 * built from an activity.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView built on the application context, so it does not keep the activity that made it
 * alive. The activity is reached only weakly, through NoLeakingWebViewClient.
 */
public class NonLeakingWebView extends WebView {

    public NonLeakingWebView(Context context) {
        super(context.getApplicationContext());

        // A non-activity context, such as a service, gets no client set here.
        if (context instanceof Activity) {
            setWebViewClient(new NoLeakingWebViewClient((Activity) context));
        }
    }
}
