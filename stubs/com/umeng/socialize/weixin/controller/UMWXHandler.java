// Stand-in for the Umeng social SDK's com.umeng.socialize.weixin.controller.UMWXHandler: the
// WeChat (or WeChat moments) platform settings. Sharing goes through Android's share chooser,
// which lists every app that takes the text, so these settings are only kept.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

    private final String appId;
    private boolean toCircle = false;
    private boolean added = false;

    public UMWXHandler(Context context, String appId) {
        this.appId = appId;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void addToSocialSDK() {
        added = true;
    }
}
