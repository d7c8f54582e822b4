// Stand-in for the Umeng social SDK's com.umeng.socialize.media.UMImage: an image given by URL
// for the share content.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }
}
