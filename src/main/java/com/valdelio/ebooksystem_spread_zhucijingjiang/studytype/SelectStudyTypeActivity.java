/*
 * Lets the user choose between the postgraduate and teacher study types. Tapping either label
 * saves that type through KnowledgeManager and closes the screen, so whichever screen opened it
 * sees the new choice once it resumes. Page views are reported to Umeng analytics under a fixed
 * page name.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.studytype;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.StudyDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.umeng.analytics.MobclickAgent;

public class SelectStudyTypeActivity extends Activity {
	private static final String TAG = SelectStudyTypeActivity.class.getSimpleName();
	private static final String TAG_CH = "学习类型选择页";
	
	private TextView postgraduateTextView;
	private TextView teacherTextView;
	
	public SelectStudyTypeActivity() {
		postgraduateTextView = null;
		teacherTextView = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws when the
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_study_type_activity);
		initViews();
		updateViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page start and end calls pair with onPause, so Umeng measures the time this screen
		// stays in the foreground.
		MobclickAgent.onPageStart(TAG_CH); //统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH); 
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Both listeners go through setStudyTypeAndReturn, so any choice ends the activity; there is
	 * no path that keeps the screen open after a tap.
	 */
	private void initViews() {
		postgraduateTextView = (TextView)findViewById(R.id.study_type_postgraduate);
		postgraduateTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStudyTypeAndReturn(StudyDef.StudyType.STUDY_TYPE_POSTGRADUATE);
			}
		});
		teacherTextView = (TextView)findViewById(R.id.study_type_teacher);
		teacherTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStudyTypeAndReturn(StudyDef.StudyType.STUDY_TYPE_TEACHER);
			}
		});
	}
	
	private void updateViews() {
		
	}
	
	/**
	 * The type is saved with this activity as the context before finish(), so the value is stored
	 * by the time the previous screen resumes.
	 */
	private void setStudyTypeAndReturn(StudyDef.StudyType studyType) {
		KnowledgeManager.setCurStudyType(this, studyType);
		finish();
	}
}
