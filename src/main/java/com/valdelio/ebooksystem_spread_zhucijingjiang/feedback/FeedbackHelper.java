/*
 * Merges caller-supplied fields, the device id, the current account's fields and device details
 * into the feedback SDK's contact map. It then uploads the result on a background thread.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.feedback;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeedbackHelper {
	
	public static void updateContact(Context context, Map<String, String> more){
		
		final String	separator = "|";

		final FeedbackAgent fb = new FeedbackAgent(context);
		// 获取或创建UserInfo的实例。
		UserInfo umengUserInfo = fb.getUserInfo();

		if (umengUserInfo == null) {
			umengUserInfo = new UserInfo();
		}

		Map<String, String> contact = umengUserInfo.getContact();
		if (contact == null) {
			contact = new HashMap<String, String>();
		}
		
		// set more
		if(more != null && more.size() > 0){
			Set<String> set = more.keySet();
			for (String key : set) {
				String value = more.get(key);
				if(value != null && !value.equals("")){
					contact.put(key, value);
				}
			}
		}
		
		// The fixed keys are written after the caller's entries, so they win over the same keys in
		// more.
		String deviceId = DeviceUtil.getDeviceID();
		if (deviceId != null && !deviceId.equals("")) {
			contact.put("divice_id", deviceId);
		}

		com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo zaxueUserInfo = UserManager
				.getInstance(context).getCurUser(context);

		if (zaxueUserInfo != null) {

			if (zaxueUserInfo.userId != null) {
				contact.put("user_id", zaxueUserInfo.userId);
			}
			if (zaxueUserInfo.username != null) {
				contact.put("user_name", zaxueUserInfo.username);
			}
			if (zaxueUserInfo.mobile != null) {
				contact.put("mobile", zaxueUserInfo.mobile);
			}
		}

		// Joined with "|" and without the release version, e.g. manufacturer|product|model|sdk,
		// unlike the "#" form that FeebackContactInfoActivity writes under the same key.
		String deviceInfo = new StringBuilder().append(
				android.os.Build.MANUFACTURER).append(separator).append(
				android.os.Build.PRODUCT).append(separator).append(
				android.os.Build.MODEL).append(separator).append(
				android.os.Build.VERSION.SDK).toString();
		contact.put("device_detail", deviceInfo);
		umengUserInfo.setContact(contact);
		fb.setUserInfo(umengUserInfo);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The upload runs off the caller's thread, and updateContact returns before it
				// finishes.
				fb.updateUserInfo();
			}
		}).start();

	}
}
