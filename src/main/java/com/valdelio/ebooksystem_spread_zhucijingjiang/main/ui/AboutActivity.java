/*
 * Shows the about screen. onCreate stops the description text from taking focus, makes the back
 * layout close the screen, fills the version label from the app's own package info and registers
 * the activity with the App object. onResume and onPause bracket the visible time as an analytics
 * page under TAG_CH.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们
 */
public class AboutActivity extends Activity {
    private final String TAG = AboutActivity.class.getSimpleName();
    private final String TAG_CH = "关于";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // The cursor and both kinds of focus are turned off so the description only displays text
        // and cannot be focused or edited.
        TextView tv = (TextView) findViewById(R.id.about_des);
        tv.setCursorVisible(false);
        tv.setFocusable(false);
        tv.setFocusableInTouchMode(false);

        // 返回布局点击事件
        RelativeLayout goBackLayout = (RelativeLayout) findViewById(R.id.go_back_layout);
        goBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The lookup is for this app's own package, so the catch is left empty; if it ever fired,
        // the label would keep the text from its layout.
        try {
            // 取包信息
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

            TextView versionTextView = (TextView) findViewById(R.id.question_tab_line);
            // Joins name and code with a dash; for example, versionName "2.0" and versionCode 15
            // give "2.0-15".
            versionTextView.setText(pi.versionName + "-" + pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // should be never happen
        }

        // The cast assumes the application class is App. Registering lets App keep track of this
        // activity alongside the others it holds.
        App app = (App) getApplication();
        if (app != null) {
            app.addActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
    }
}
