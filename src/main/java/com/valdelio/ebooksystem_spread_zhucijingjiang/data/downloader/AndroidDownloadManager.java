/*
 * Wraps the system DownloadManager as a process-wide singleton that queues file downloads into the
 * app's plugin directory and reports how they end. getInstance must run before startDownload,
 * because init stores the application context that every later call uses. Each startDownload
 * queues a request, records the system's id under the title, and starts its own thread. That
 * thread polls the system download row every 100 ms and turns its status into Handler messages and
 * EventBus DownloadStateChangeEvents keyed by URL. queryDownloadStatus reads the same row on
 * demand through the title map, and every poll thread reads the one shared handler field.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.AppDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Event.DownloadStateChangeEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class AndroidDownloadManager {

	private final static String	TAG	= AndroidDownloadManager.class.getSimpleName();

	private AndroidDownloadManager() {

	}

	/**
	 * Holder idiom: INSTANCE is built the first time SingletonHolder is touched, which getInstance
	 * does, and JVM class initialization makes that happen once.
	 */
	private static class SingletonHolder {
		private final static AndroidDownloadManager	INSTANCE	= new AndroidDownloadManager();
	}

	/**
	 * Set by init, so the context, the service lookup and the first handler are set up only once
	 * per process.
	 */
	private boolean						inited					= false;
	private Context						context					= null;
	private DownloadManager				downloadManager			= null;
	/**
	 * Maps a download title to the id the system assigned when the request was queued; a second
	 * download with the same title replaces the earlier id.
	 */
	private Map<String, Long>			downloadReferences		= new HashMap<String, Long>();
	/**
	 * Every poll thread reads this field each time it sends a message, so replacing it redirects
	 * messages from downloads that are already running.
	 */
	private Handler						outsideHandler			= null;

	/**
	 * Only the first call initializes, and later calls' contexts are ignored. A non-null handler
	 * from any call replaces the shared one, while null leaves the current handler in place.
	 */
	public static final AndroidDownloadManager getInstance(Context context, Handler outsideHandler) {
		if (!SingletonHolder.INSTANCE.inited) {
			SingletonHolder.INSTANCE.init(context, outsideHandler);
		}
		if (SingletonHolder.INSTANCE != null && outsideHandler != null) {
			SingletonHolder.INSTANCE.setOutsideHandler(outsideHandler);
		}
		return SingletonHolder.INSTANCE;
	}

	public boolean releaseInstance(Context context) {
		return true;
	}

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * an Activity or Service.
	 */
	private boolean init(Context context, Handler outsideHandler) {
		if (!inited) {
			inited = true;
			this.context = context.getApplicationContext();
			downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (outsideHandler != null) {
				setOutsideHandler(outsideHandler);
			}
		}
		return true;
	}

	/**
	 * Returns true once the request is queued and its poll thread started, and false if any step
	 * throws. The download's result arrives later through the handler and EventBus, never through
	 * the return value.
	 */
	public boolean startDownload(String title, String url, String savePath) {
		boolean ret = true;

		try {
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

			Uri uri = Uri.parse(url);
			Request request = new Request(uri);
			// Wi-Fi and mobile data are allowed but roaming is not. The download is kept out of
			// the system Downloads list and, from Honeycomb on, out of the notification bar.
			request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setVisibleInDownloadsUi(false);
			request.setTitle(title);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
			}

			// savePath is taken relative to the plugin directory, so "a/b.dat" lands in the plugin
			// directory's a folder as b.dat; any missing parent folders are made first.
			File dir = new File(AppDef.appExternalDirForPlugins());
			File file = new File(dir, savePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			Uri downloadLocation = Uri.fromFile(file);
			request.setDestinationUri(downloadLocation);

			final long downloadReference = downloadManager.enqueue(request);
			// Keyed by title, not URL, so queryDownloadStatus must be given the same title that
			// was passed here.
			downloadReferences.put(title, downloadReference);

			/**
			 * 启动线程，开始计时
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Loops until a failed, successful or timed-out status ends it; a running
					// download posts progress on every 100 ms poll.
					boolean downloading = true;

					int timeOutCount = 0;
					while (downloading) {
						Query query = new Query();
						query.setFilterById(downloadReference);
						Cursor c = downloadManager.query(query);

						// A download removed from the queue has no row left, which counts as a
						// failure. -1 matches no case, so an unreadable status simply leads to
						// another poll.
						int status = c.moveToFirst() ? -1 : DownloadManager.STATUS_FAILED;
						// With no row, getInt throws, the catch prints it, and status stays
						// STATUS_FAILED.
						try {
							status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						} catch (Exception e) {
							e.printStackTrace();
						}

						switch (status) {
						case DownloadManager.STATUS_PAUSED:
						case DownloadManager.STATUS_PENDING:
							// Paused and pending share one counter that is never reset. Once
							// their 100 ms polls pass the connect limit (20 s), the download is
							// cancelled and removed and 2005 is reported.
							timeOutCount++;
							if (timeOutCount * 100 > Conf.NET_TIMEOUT_CONNECT) {
								downloading = false;
								// remove cancels the system download and drops its entry, so it
								// will not continue after the timeout is reported.
								downloadManager.remove(downloadReference);
								if (outsideHandler != null) {
									Message msg = new Message();
									msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL;
									outsideHandler.sendMessage(msg);
								}
								EventBus.getDefault().post(new DownloadStateChangeEvent(url, Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL));
							}
							break;
						// A failed row is left in the system queue here; queryDownloadStatus
						// removes it when it later sees the failure.
						case DownloadManager.STATUS_FAILED:
							downloading = false;
							if (outsideHandler != null) {
								Message msg = new Message();
								msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL;
								outsideHandler.sendMessage(msg);
							}
							EventBus.getDefault().post(new DownloadStateChangeEvent(url, Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL));
							break;
						case DownloadManager.STATUS_SUCCESSFUL:
							downloading = false;
							if (outsideHandler != null) {
								Message msg = new Message();
								msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_COMPLETE;
								outsideHandler.sendMessage(msg);
							}
							EventBus.getDefault().post(new DownloadStateChangeEvent(url, Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_COMPLETE));
							break;
						case DownloadManager.STATUS_RUNNING:
							final int totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							final int downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							// Multiplying by a long 100 before dividing keeps the product from
							// overflowing int: 512 of 2048 bytes gives 51200 / 2048 = 25.
							int progress = (int) (downloadedBytes * 100l / totalBytes);

							if (outsideHandler != null) {
								Message msg = new Message();
								msg.what = Conf.MSG_DOWNLOAD_PROGRESS_CHANGED;
								Bundle bundle = new Bundle();
								// Receivers read the percent from the PROGRESS key of the message
								// data.
								bundle.putInt("PROGRESS", progress);
								msg.setData(bundle);
								outsideHandler.sendMessage(msg);
							}
							EventBus.getDefault().post(new DownloadStateChangeEvent(url, Conf.MSG_DOWNLOAD_PROGRESS_CHANGED, progress));
							break;
						}
						// Each pass opens a new cursor, so each one is closed before the sleep.
						c.close();

						try {
							// An interrupt is printed and ignored, so only a final status or the
							// timeout ends the loop.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

		} catch (Exception e) {
			// Any failure before the poll thread starts, such as a URL that Request rejects or an
			// error while queuing, returns false.
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns null for an empty or unknown title, or when reading throws. If the system no longer
	 * has the row, an empty DownloadItem with unset fields comes back.
	 */
	public DownloadItem queryDownloadStatus(String downloadTitle) {
		DownloadItem downloadItem = null;
		if (downloadTitle == null || downloadTitle.length() <= 0 || !downloadReferences.containsKey(downloadTitle)) {
			return downloadItem;
		}

		try {
			downloadItem = new DownloadItem();

			long downloadReference = downloadReferences.get(downloadTitle);
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Query query = new Query();
			query.setFilterById(downloadReference);
			Cursor c = downloadManager.query(query);
			if (c != null && c.moveToFirst()) {

				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				int columnTitle = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
				int columnDownloadUri = c.getColumnIndex(DownloadManager.COLUMN_URI);
				int columnTotalSize = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int columnDownloadedSize = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int columnLocalUri = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				int columnLocalFilename = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);

				String title = c.getString(columnTitle);
				String downloadUri = c.getString(columnDownloadUri);
				int totalSize = c.getInt(columnTotalSize);
				int downloadedBytes = c.getInt(columnDownloadedSize);
				String localUri = c.getString(columnLocalUri);
				String localFn = c.getString(columnLocalFilename);
				c.getString(columnReason);

				switch (status) {
				// A failed download is removed from the system and forgotten here, so the next
				// query for that title returns null and the title can be started again.
				case DownloadManager.STATUS_FAILED:
					downloadManager.remove(downloadReference);
					downloadReferences.remove(downloadTitle);
					break;
				}

				downloadItem.title = title;
				downloadItem.downloadUri = downloadUri;
				downloadItem.downloadStatus = status;
				downloadItem.downloadedSize = downloadedBytes;
				downloadItem.totalSize = totalSize;
				downloadItem.localUri = localUri;
				downloadItem.localFilename = localFn;
				StringBuilder info = new StringBuilder();
				info.append("title: ").append(downloadItem.title).append("downloadUri: ").append(downloadItem.downloadUri)
						.append(", status: ").append(downloadItem.downloadStatus).append(", downloadedSize: ")
						.append(downloadItem.downloadedSize).append(", totalSize: ").append(downloadItem.totalSize).append(", localUri: ")
						.append(downloadItem.localUri).append(", localFilename: ").append(downloadItem.localFilename);
				Log.d(TAG, info.toString());
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			downloadItem = null;
		}

		return downloadItem;

	}

	public Handler getOutsideHandler() {
		return outsideHandler;
	}

	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;
	}

}
