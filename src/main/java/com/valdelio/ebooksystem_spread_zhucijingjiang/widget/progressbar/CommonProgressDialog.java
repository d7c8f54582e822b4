/*
 * Spinner-style progress dialog that applies one fixed setup in its constructor: the message
 * "加载中...", the launcher icon, a non-indeterminate flag and back-key cancellation. Callers only
 * need to show it.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.progressbar;

import android.app.ProgressDialog;
import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;

/**
 * 通用的进度条提示框
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
        init();
    }

    public void init() {
        setProgressStyle(STYLE_SPINNER);
        setMessage("加载中...");
        setIcon(R.drawable.ic_launcher);
        setIndeterminate(false);
        setCancelable(true);
    }
}
