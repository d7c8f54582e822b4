/*
 * Displays the update record passed in the intent extra "update_response" and offers three
 * actions: ignore stores its version code in the "download" preferences, update queues the APK
 * with DownloadManager and records the download id, and cancel just closes. The activity only
 * hosts PlaceholderFragment, which does all reading and button work, and both report page start
 * and end to MobclickAgent analytics. The stored apk_id is what UpdateBroadcastReceiver later
 * matches against the finished download.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Shows available update information and lets the user download, ignore or dismiss it.
 */
public class UpdateAlertActivity extends FragmentActivity {
    private static final String TAG_CH = "更新提示页";
    private final static String TAG = UpdateAlertActivity.class.getSimpleName();
    /**
     * Holds the whole UI and reads the update record from its host activity's intent, so it shows
     * content only when that intent carries update_response.
     */
    public static class PlaceholderFragment extends Fragment {
        private final String TAG_CH = "自动更新提示框";

        private UpdateResponse updateInfo = null;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.update_alert_fragment, container, false);
            // The record arrives as a serialized extra; a missing extra yields null.
            updateInfo = (UpdateResponse) getActivity().getIntent().getSerializableExtra(
                    "update_response");
            // initViews returns early on a null record, so calling it before the null check below
            // cannot fail on the missing record.
            initViews(rootView);
            if (updateInfo == null) {
                // Without a record there is nothing to show, so the activity closes and no view is
                // returned.
                getActivity().finish();
                rootView = null;
            }
            return rootView;
        }

        private void initViews(View rootView) {
            if (rootView == null || updateInfo == null) {
                return;
            }
            TextView descView = (TextView) rootView.findViewById(R.id.update_desc_text_view);
            String versionCode = updateInfo.getVersionCode();
            String versionName = updateInfo.getVersionName();
            String desc = updateInfo.getVersionDesc();
            // The text gives the name followed by the code, for example name 2.1 and code 12 give
            // 2.1-12 after the label.
            String showStr = "版本号：" + versionName + "-" + versionCode + "\n";
            showStr += "新版本描述：" + desc + "\n";

            descView.setText(showStr);

            TextView ignoreBtn = (TextView) rootView.findViewById(R.id.update_ignore_btn);
            ignoreBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ignore choice is written before the activity closes.
                    setIgnore();
                    getActivity().finish();
                }
            });

            TextView updateBtn = (TextView) rootView.findViewById(R.id.update_ok_btn);
            updateBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity closes only when beginDownload queues a download; otherwise it
                    // stays on screen.
                    beginDownload();
                }
            });

            TextView cancelBtn = (TextView) rootView.findViewById(R.id.update_cancel_btn);
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        private void beginDownload() {
            try {
                Context context = getActivity();
                String url = updateInfo.getVersionURL();
                DownloadManager dm = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(url);

                // When DeviceUtil.canUseSamaUpdate returns false, nothing is queued, no message
                // appears and the activity stays open.
                if (DeviceUtil.canUseSamaUpdate(getActivity())) {
                    Request request = new Request(uri);
                    String apkName = "zaxue_app_dl_j_temp.apk";
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File apkFile = new File(path, apkName);
                    // A leftover file of the same name in the public Downloads folder is removed
                    // first, so the new download is written under that name.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
                    request.setVisibleInDownloadsUi(true);
                    // enqueue returns the id that DownloadManager later puts into its completion
                    // broadcast.
                    long downloadID = dm.enqueue(request);
                    SharedPreferences sp = context.getSharedPreferences("download",
                            Activity.MODE_PRIVATE);
                    Editor editor = sp.edit();
                    editor.putLong("apk_id", downloadID);
                    // commit writes synchronously, so apk_id is stored before the activity
                    // finishes, and UpdateBroadcastReceiver compares against it.
                    editor.commit();
                    getActivity().finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from reading the URL through enqueueing shows this toast and
                // leaves the dialog open for another try.
                Toast.makeText(getActivity(),
                        "下载遇到问题, 请尝试到官网下载.\n官网地址: http://www.ebook-updates.example", Toast.LENGTH_SHORT)
                        .show();
            }
        }

        private void setIgnore() {
            SharedPreferences sp = getActivity().getSharedPreferences("download",
                    Activity.MODE_PRIVATE);
            Editor editor = sp.edit();
            // UpdateAgent reads ignore_version only in its first initialize, so an agent already
            // set up in this process keeps its earlier ignored version.
            editor.putString("ignore_version", updateInfo.getVersionCode());
            editor.commit();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The fragment reports its own page name, paired with onPageEnd in onPause.
            MobclickAgent.onPageStart(TAG_CH);
        }

        @Override
        public void onPause() {
            super.onPause();
            MobclickAgent.onPageEnd(TAG_CH);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_alert_activity);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG_CH);
        // Activity-level session tracking, paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
    }
}
