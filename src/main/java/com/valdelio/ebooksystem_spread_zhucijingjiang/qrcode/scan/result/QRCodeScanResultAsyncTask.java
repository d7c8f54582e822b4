/*
 * An AsyncTask that finishes with no background work and acts on the scan in onPostExecute on the
 * UI thread. It reads the "result" string from the bundle given at construction. If that string is
 * an http or https URL, it opens the URL in CommonWebPageActivity with auto_refresh off and empty
 * ids and args. Anything else is only logged, and any exception is caught and printed.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;

import java.util.ArrayList;

public class QRCodeScanResultAsyncTask extends AsyncTask<String, String, ArrayList<ScanResultItem>> {

	// 日志标签
	
	private static final String TAG = QRCodeScanResultAsyncTask.class.getSimpleName();
	
	// 变量
	
	private Context context = null;
	/**
	 * Scan extras supplied by the caller; only its "result" string is read.
	 */
	private Bundle bundle = null;
	private String rawBookId = null;
	private String pageId = null;
	
	public QRCodeScanResultAsyncTask(Context context, Bundle bundle) {
		this.context = context;
		this.bundle = bundle;
	}
	
	@Override
	protected ArrayList<ScanResultItem> doInBackground(String  ...params) {
		// Yields no items, so onPostExecute always receives null.
		return null;
	}
	
	@Override
	protected void onPostExecute(ArrayList<ScanResultItem> scanResultItems) {
		try {
			
			// scanned result
			
			String result = bundle.getString("result");
			if (null != result && !result.equals("") && 
					 (result.startsWith("http://") || result.startsWith("https://"))) {
				
				Intent commonWebPageActivityIntent = new Intent(context, CommonWebPageActivity.class);
				// A new bundle for the web page, shadowing the field; the scan bundle itself is
				// not forwarded.
				Bundle bundle = new Bundle();
				bundle.putBoolean("auto_refresh", false);
				bundle.putString("url", result);
				bundle.putString("data_id", "");
				bundle.putString("page_id", "");
				bundle.putString("get_args", "");
				bundle.putString("post_args", "");
				commonWebPageActivityIntent.putExtras(bundle);
				context.startActivity(commonWebPageActivityIntent);
			} else {
				// Null results are logged as an empty string.
				Log.d(TAG, "Unsupported qr code: " + (null == result ? "" : result));
			}
			
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
}
