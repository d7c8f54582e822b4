/*
 * Lets the user enter contact details and attaches them, with account and device data, to the
 * feedback SDK's user info. The back and confirm controls both close the screen with an exit
 * animation, and confirm first calls updateContact. onResume and onPause report page start and
 * end, plus session resume and pause, to the analytics SDK under a fixed page name.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class FeebackContactInfoActivity extends Activity
{
	/**
	 * Page name sent to analytics in onResume and onPause; both calls must use the same value so
	 * start and end pair up.
	 */
	private static final String TAG_CH = "用户联系方式";

	private static final String TAG = FeebackContactInfoActivity.class
			.getSimpleName();

	private TextView goBackTextView = null;

	private EditText contactEditText = null;

	private TextView confirmTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeback_contact_info_activity);

		goBackTextView = (TextView) findViewById(R.id.common_back_text);

		if (goBackTextView != null)
		{
			goBackTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
					FeebackContactInfoActivity.this
							.overridePendingTransition(0,
									R.anim.activity_exit_from_left_to_right);
				}
			});
		}

		contactEditText = (EditText) findViewById(R.id.contact_info_text);

		confirmTextView = (TextView) findViewById(R.id.confirm_text);

		if (confirmTextView != null)
		{
			confirmTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// updateContact only stores the info and starts the upload thread, so
					// finishing right after does not wait for the network.
					updateContact();

					finish();
					FeebackContactInfoActivity.this
							.overridePendingTransition(0,
									R.anim.activity_exit_from_left_to_right);
				}
			});


		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}

	public void updateContact()
	{


		if (contactEditText != null)
		{
			String contactInfo =  contactEditText.getText().toString();
			
			// Empty input leaves the stored user info unchanged.
			if(contactInfo != null && !contactInfo.equals("")){
				// 1, 创建FeedbackAgent的实例。
				final FeedbackAgent fb = new FeedbackAgent(this);
				// 2, 获取或创建UserInfo的实例。
				UserInfo umengUserInfo = fb.getUserInfo();
				
				if(umengUserInfo == null){
					umengUserInfo = new UserInfo();
				}
				
				// Existing contact entries are kept and only the keys below are overwritten, so
				// keys set elsewhere, such as by FeedbackHelper, remain.
				Map<String, String> contact = umengUserInfo.getContact();
				if(contact == null){
					contact = new HashMap<String, String>();
				}
				
				contact.put("plain", contactInfo);
				contact.put("divice_id", DeviceUtil.getDeviceID());
				
				com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo zaxueUserInfo = UserManager.getInstance(this).getCurUser(this);

				// Account fields are added only when getCurUser returns a user, and each only when
				// non-null; a null field leaves any earlier value in place.
				if(zaxueUserInfo != null){
					
					if(zaxueUserInfo.userId != null){
						contact.put("user_id", zaxueUserInfo.userId);
					}
					if(zaxueUserInfo.username != null){
						contact.put("user_name", zaxueUserInfo.username);
					}
					if(zaxueUserInfo.mobile != null){
						contact.put("mobile", zaxueUserInfo.mobile);
					}
				}
				
				// Five fields joined with "#", e.g. manufacturer#product#model#release#sdk.
				String deviceInfo = new StringBuilder()
				.append(android.os.Build.MANUFACTURER)
				.append("#")
				.append(android.os.Build.PRODUCT)
				.append("#")
				.append(android.os.Build.MODEL)
				.append("#")
				.append(android.os.Build.VERSION.RELEASE)
				.append("#")
				.append(android.os.Build.VERSION.SDK)
				.toString();
				contact.put("device_detail", deviceInfo);
				// 3，设置联系方式
				umengUserInfo.setContact(contact);
				// 4，设置修改后的UserInfo实例。
				fb.setUserInfo(umengUserInfo);

				// 在子线程中提交到友盟服务器
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The upload runs off the UI thread; the new values were already applied
						// through setUserInfo above.
						fb.updateUserInfo();
					}
				}).start();

			}
		}
	}
}
