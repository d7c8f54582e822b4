// Stand-in for the Umeng social SDK's com.umeng.socialize.weixin.view.WXCallbackActivity: the
// activity WeChat opens with a share result. No WeChat SDK is on the device, so there is no
// result to read; it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
