// Stand-in for the Umeng social SDK's com.umeng.socialize.controller.UMSocialService: keeps the
// share content and hands it to Android's share chooser (ACTION_SEND text, the target URL and
// image URL written into the text).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.media.UMImage;

public class UMSocialService {

    private String shareTitle = null;
    private String shareContent = null;
    private String targetUrl = null;
    private UMImage shareMedia = null;

    UMSocialService() {
    }

    public void setShareTitle(String title) {
        this.shareTitle = title;
    }

    public void setShareContent(String content) {
        this.shareContent = content;
    }

    public void setTargetUrl(String url) {
        this.targetUrl = url;
    }

    public void setShareMedia(UMImage media) {
        this.shareMedia = media;
    }

    /**
     * The chooser for the current content: ACTION_SEND of text/plain with EXTRA_TEXT holding the
     * content, the target URL and the image URL, one per line (those that are set), and
     * EXTRA_SUBJECT holding the title when there is one.
     */
    public Intent getShareIntent() {
        StringBuilder text = new StringBuilder();
        appendLine(text, shareContent);
        appendLine(text, targetUrl);
        if (shareMedia != null) {
            appendLine(text, shareMedia.toUrl());
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (shareTitle != null && shareTitle.length() > 0) {
            send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        }
        return Intent.createChooser(send, shareTitle);
    }

    /**
     * Opens the share chooser from the activity. No login is needed for it, so forceLogin changes
     * nothing.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        // The Umeng SDK opens its own share panel of the added platforms, not the system chooser.
        activity.startActivity(getShareIntent());
    }

    private static void appendLine(StringBuilder text, String line) {
        if (line == null || line.length() == 0) {
            return;
        }
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append(line);
    }
}
