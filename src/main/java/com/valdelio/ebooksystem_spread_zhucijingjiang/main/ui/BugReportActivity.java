/*
 * Sends user feedback. The submit button starts submitTask on a new thread, and the back text
 * finishes the activity. The task reads the text box, builds the endpoint from three string
 * resources and posts the text through WebUtil. It then switches to the UI thread and replaces the
 * box's text with a success or failure message. The fields res and tv are written on the worker
 * thread and read in the UI-thread callback, so a new submit overwrites them.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppFeedbackResponse;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BugReportActivity extends Activity implements View.OnClickListener {
	private final String TAG = "BugReportActivity";
	AppFeedbackResponse res;
	EditText tv;

	/**
	 * Runs off the main thread because postFeedback does network I/O.
	 */
	Runnable submitTask = new Runnable() {

		@Override
		public void run() {
			tv = (EditText) findViewById(R.id.bug_report_bug_detail);
			String msg = tv.getText().toString();
			// An empty box sends nothing and shows no message.
			if (!msg.equals("")) {
				String host = getString(R.string.config_feedback_host);
				String port = getString(R.string.config_feedback_port);
				String urlpre = getString(R.string.config_feedback_urlpre);
				String action = "http://" + host + ":" + port + urlpre;

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// The feedback goes in a single form field, feedback_msg.
				nameValuePairs.add(new BasicNameValuePair("feedback_msg", msg));

				WebUtil wdata = new WebUtil();
				res = wdata.postFeedback(action, nameValuePairs);

				// Views may only be changed on the UI thread, so the result is posted back there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the error code "-1" counts as failure; any other code shows the
						// thank-you text, which replaces what the user typed.
						if (res.GetErrorCode().equals("-1")) {
							tv.setText("提交失败， 请稍后再试");
						} else {
							tv.setText("提交成功， 谢谢您的反馈！");
						}
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_report_activity);
        Button confirmButton = (Button) findViewById(R.id.bug_report_submit);
        confirmButton.setOnClickListener(this);
        
        TextView back = (TextView) findViewById(R.id.back_text);
        back.setOnClickListener(this);
    
		
		App app = (App)getApplication();
        if(app!=null)
            app.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BugReportActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BugReportActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		
		int viewId = v.getId();
		
		if(viewId == R.id.bug_report_submit) {
			// Each click starts a fresh thread, so pressing twice posts the text twice.
			new Thread( submitTask ).start();
		}
	
		else if( viewId == R.id.back_text ) {
			this.finish();
		}
		
	}
}
