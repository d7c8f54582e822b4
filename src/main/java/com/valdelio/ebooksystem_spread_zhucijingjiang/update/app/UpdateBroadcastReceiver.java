/*
 * Reacts to a download broadcast. If the broadcast's id matches the apk_id stored by
 * UpdateAlertActivity, it finds the downloaded file, checks that it is an archive of this same
 * package signed like the installed app, and then starts a system installer through an ACTION_VIEW
 * intent. When no activity can handle that intent it shows a toast instead; any exception is
 * printed and the broadcast is otherwise ignored.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			SharedPreferences sp = context.getSharedPreferences("download",Activity.MODE_PRIVATE);
			// The defaults differ (-1 for a missing extra, 0 for no stored id), so an intent
			// without an id never matches an empty preference.
			long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
			long myDownloadID = sp.getLong("apk_id",0);
			if(downloadID == myDownloadID){
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				Uri localAPKURI = dm.getUriForDownloadedFile(myDownloadID);
				String localAPKPath = getLocalFileName(dm, myDownloadID);
				// A missing URI, a missing path or a signature mismatch ends here without any
				// message.
				if(localAPKURI == null || localAPKPath == null || !isSignedLikeInstalledApp(context, localAPKPath)){
					return;
				}
				installIntent.setDataAndType(localAPKURI, "application/vnd.android.package-archive");
				// Needed because a receiver's context is not an Activity.
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PackageManager pm = context.getPackageManager();
				// resolveActivity returns null when no installed app handles APK views, which
				// selects the toast branch.
				ComponentName cn = installIntent.resolveActivity(pm);
				if(cn == null){
					Toast.makeText(context,
							"很抱歉, 您的系统不支持安装此更新." +
							"\n请到http://www.ebook-updates.example手动下载安装",
							Toast.LENGTH_SHORT).show();
				}else{
					context.startActivity(installIntent);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private static String getLocalFileName(DownloadManager dm, long id){
		// Looks up the row for this id and returns its local file path, or null when the cursor is
		// null or empty; the finally block closes the cursor on each return.
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		if(c == null){
			return null;
		}
		try{
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
			}
			return null;
		}finally{
			c.close();
		}
	}

	private static boolean isSignedLikeInstalledApp(Context context, String apkPath){
		try{
			PackageManager pm = context.getPackageManager();
			// Reads the package name and signatures straight from the downloaded file; a file that
			// cannot be parsed gives null and so false.
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)){
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so both must hold
			// equal signatures in the same order.
			return Arrays.equals(archive.signatures, installed.signatures);
		}catch (Exception e){
			return false;
		}
	}
}
