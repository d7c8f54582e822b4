/*
 * A started service that turns intents carrying a "command" extra into calls on a download manager
 * it creates once. "start_download" reads "title" and "download_url". "pause_download",
 * "resume_download" and "cancel_download" read "guid". Any other command is ignored. Binding is
 * not supported.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.CommonDownloadManager;

public class KnowledgeDownloadService extends Service {
	public static final String TAG = "KnowledgeDownloadService";

	private CommonDownloadManager downloadManager = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY the system may restart the service with a null intent, which this
		// check skips.
		if (intent != null) {
			process(intent);
		}
		
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private boolean process(Intent intent) {
		boolean ret = false;
		
		if (intent == null) {
			return ret;
		}
		
		CommonDownloadManager theKnowledgeDownloadManager = getDownloadManager();
		if (theKnowledgeDownloadManager == null) {
			return ret;
		}
		
		String command = intent.getStringExtra("command");
		// A missing or empty command returns before any download action is taken.
		if (command == null || command.equals("")) {
			return ret;
		}
		
		if (command.equals("start_download")) {
			Log.d(TAG, " start_download in DownloadService ");
			
			String title = intent.getStringExtra("title");
			String downloadUrl = intent.getStringExtra("download_url");
			// The last two arguments pass no extra data and an empty value to the download
			// manager.
			theKnowledgeDownloadManager.startDownload(this, title, downloadUrl, null, "");
		} else if (command.equals("pause_download")) {
			String guid = intent.getStringExtra("guid");
			theKnowledgeDownloadManager.pauseDownload(this, guid);
		} else if (command.equals("resume_download")) {
			String guid = intent.getStringExtra("guid");
			theKnowledgeDownloadManager.resumeDownload(this, guid);
		} else if (command.equals("cancel_download")) {
			String guid = intent.getStringExtra("guid");
			theKnowledgeDownloadManager.cancelDownload(this, guid);
		}
		
		// Returns true for any non-empty command, including unrecognized ones; onStartCommand
		// ignores the result.
		return true;
	}
	
	private CommonDownloadManager getDownloadManager() {
		if (downloadManager == null) {
			// Created on the first command and reused for later ones in the same service instance.
			downloadManager = CommonDownloadManager.getInstance(this, null);
		}
		
		return downloadManager;
	}
}
