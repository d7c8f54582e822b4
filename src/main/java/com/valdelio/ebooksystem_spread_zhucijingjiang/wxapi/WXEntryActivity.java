/*
 * Extends the social-sharing library's callback activity, adding only a package-private onComplete
 * that logs the result code under the sns-complete tag.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.wxapi;

import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
	void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity){             Log.d("sns-complete", String.valueOf(eCode)); }
}
