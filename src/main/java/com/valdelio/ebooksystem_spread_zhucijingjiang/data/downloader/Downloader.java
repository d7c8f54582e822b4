/*
 * Downloads one Bean's URL into a file in the save directory, resuming from the bean's completed
 * size through an HTTP Range request. run() calls tryDownload, which goes prepareDownloadFile,
 * then prepareConnection, then doDownload, and always ends in clear(), which saves or resets the
 * bean; a failed attempt is retried up to 30 times, 500 ms apart. The fields state and isActive
 * are shared with the controlling thread: pause(), cancel() and kill() change them, and the read
 * loop checks both before each buffer. The listener hears ready, started, downloading for each
 * buffer, then finished or failed.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Conf.DownloadError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;

/**
 * Runs one download per thread. Call assignTask before start(). Thread.start works only once, so
 * recovery() runs this downloader again on a new thread.
 */
public class Downloader extends Thread {
	
	
	public interface DownloadStatusListener {

		public void ready(Bean bean);
		
		public void started(Bean bean);
		
		public void downloading(Bean bean);
		
		public void finished(Bean bean);
		
		public void failed(Bean bean, int errorCode, String errorMessageForDev, String errorMessageForUser);
		
		public void paused(Bean bean);
		
		public void resumed(Bean bean);
		
		public void canceled(Bean bean);
	}
	
	private static final String TAG = Downloader.class.getSimpleName(); 
	
	/**
	 * The task; it must be set through assignTask before start(), since run() reads it without a
	 * null check.
	 */
	private Bean bean = null;
	
	private DownloadStatusListener listener = null;
	
	/**
	 * Cleared by cancel() and kill() to stop the read loop; tryDownload sets it back to true at
	 * the start of each attempt.
	 */
	private boolean isActive = true;
	
	private int state;
	private Context context = null;
	private HttpURLConnection httpConnection = null;
	/**
	 * Content length of the current response: the bytes still to come, or -1 when the server sends
	 * no length.
	 */
	private long fileSize = 0;
	private RandomAccessFile randomAccessFile = null;
	private InputStream inputStream = null;
	/**
	 * Reason for the last failure, set by whichever step failed; run() joins it with errorDetail,
	 * e.g. "fail_to_establish_connection_res_code_404".
	 */
	private DownloadError downloadError = DownloadError.DOWNLOAD_ERROR_UNKNOWN;
	private String errorDetail = "";

	public Downloader(Context context) {
		this.context = context;
		this.state  = Conf.State_WAITTASK;
		this.isActive = true;
	}
	
	public boolean isPause() {
		return this.state == Conf.State_PAUSE;
	}
	
	public boolean isRun() {
		return isActive;
	}

	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean active) {
		isActive = active;
	}
	
	public int getstate() {
		return this.state;
	}
	
	/**
	 * Must be called before start(). The listener may be null; every callback is guarded by a null
	 * check.
	 */
	public void assignTask(Bean bean, DownloadStatusListener listener) {
		this.bean = bean;
		this.listener = listener;
	}
	
	public Bean getBean() {
		return bean;
	}
	
	/**
	 * Deletes the stored bean and clears isActive. The read loop stops at its next loop check.
	 * The state is set first, so clear() on the download thread does not save the bean again.
	 */
	public void cancel() {
		this.state = Conf.State_CANCEL;
		this.isActive = false;
		BeanHelper.deleteBean(this.context, this.bean);	
		if(this.listener != null) {
			this.listener.canceled(this.bean);
		}
	}
	
	/**
	 * Only changes the state. The read loop requires State_DOWNLOADING, so it ends after the
	 * current buffer; clear() then saves the bean with its completed size, and run() reports no
	 * failure and leaves the downloader active.
	 */
	public void pause() {
		this.state = Conf.State_PAUSE;
		if(this.listener != null) {
			this.listener.paused(this.bean);
		}
	}
	
	/**
	 * Starting a new Thread around this Runnable runs run() again; the saved completed size is
	 * sent as the Range start, so the download continues where it paused.
	 */
	public void recovery() {
		this.state = Conf.State_DOWNLOADING;
		new Thread(this).start();
	}

	public boolean isPaused() {
		return this.state == Conf.State_PAUSE;
	}
	
	/**
	 * Unlike cancel(), keeps the stored bean and calls no listener; the read loop exits, clear()
	 * saves the progress, and run() reports nothing unless the bean is finished.
	 */
	public void kill() {
		Log.d(TAG, "Killing the downloader with guid: " + this.bean.getGuid());
		this.state = Conf.State_WAITTASK;
		this.isActive = false;		
	}

	public void run() {

		
		boolean ret = this.tryDownload();
		if (ret == false) {
			int curRetryTimes = 0;
			// Up to 31 attempts in all. A failed attempt has already reset the bean to 0 in
			// clear(), so each retry downloads from byte 0.
			int maxRetryTimes = 30;
			while (this.isActive && ret == false) {
				if (curRetryTimes < maxRetryTimes) {
					curRetryTimes++;
					
					
					try {
						Thread.sleep(500);
						// A cancel or pause during the wait ends the retries.
						if (!this.isActive || this.isPaused()) {
							break;
						}
						Log.d(TAG, "--下载失败--" + ", 进行第" + curRetryTimes + "次重试" + ".. Downloader: " + this.getName() + 
								" for bean: " + "(" + this.bean.getTitle() + ", " + this.bean.getGuid() + ")"
								);
						
						ret = this.tryDownload();						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					downloadError = DownloadError.DOWNLOAD_ERROR_RETRY_EXCEEDS_MAX;
					errorDetail = "retry_exceeds_" + maxRetryTimes;
					Log.d(TAG, "--下载失败--" + ", 已进行" + curRetryTimes + "次尝试" + ", 不再重试. error: "
							+ downloadError.errorCode() + ", error message: " + downloadError.errorMessageForDev()
							+ ". Downloader: " + this.getName() + " for bean: " + this.bean.getTitle() + ", " + this.bean.getGuid()
							);
					break;
				}
			}
		}

		if (this.bean.isFinished()) {
			if(this.listener != null) {
				this.listener.finished(this.bean);				
			}
		} else if (this.isActive && !this.isPaused()) {
			// A cancelled, killed or paused download is not a failure.
			if(this.listener != null) {
				
				// Example: after 30 failed retries this yields
				// "download_retry_exceeds_max_retry_exceeds_30" with code -1401.
				String errorMessageForDev = downloadError.errorMessageForDev();
				if(errorDetail != null && !errorDetail.equals("")) {
					errorMessageForDev += "_" + errorDetail;
				}  
	
				this.listener.failed(this.bean, downloadError.errorCode(), errorMessageForDev, downloadError.errorMessageForUser());
			}
		}
		
		// Marks the thread as done for isRun() and isActive(). A paused downloader stays active, so
		// it keeps its task until it is resumed or cancelled.
		isActive = this.isPaused();
	}

	/**
	 * Resets the per-attempt fields, then runs the three steps; a step that returns false skips
	 * the rest, and any exception counts as failure. clear() in finally saves or resets the bean
	 * and gives the result.
	 */
	private boolean tryDownload() {
		this.fileSize = 0;
		this.randomAccessFile = null;
		this.isActive = true;
		this.state = Conf.State_DOWNLOADING;
		
		this.inputStream = null;
		
		boolean ret = true;
		try {
			ret = this.prepareDownloadFile();
			if (ret) {
				ret = this.prepareConnection();
				if (ret) {
					ret = this.doDownload();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			ret = this.clear(ret);
		}

		return ret;
	}
	
	/**
	 * The file name is built only from the bean's title and creation time, so every attempt for
	 * the same bean writes the same file, which is what lets a later attempt resume. If the file
	 * is missing while the bean still records progress, that progress is reset to 0 and saved
	 * because the bytes are gone.
	 */
	private boolean prepareDownloadFile() {
		boolean ret = true;
		
		String downloadFileName = Conf.getSaveDir(this.context) + File.separator
				+ this.bean.getTitle() + "-" +  this.bean.getCreateTimeStr();
		File downloadFile = new File(downloadFileName);
		if (downloadFile.getParentFile().exists() == false) {
			downloadFile.getParentFile().mkdirs();
		}

		this.bean.setSavePath(downloadFile.getPath());
		
		if (downloadFile.exists() == false) {			
			try {
				downloadFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
				
				this.downloadError = DownloadError.DOWNLOAD_ERROR_CREATE_DOWNLOAD_FILE;
				this.errorDetail = e.getClass().getSimpleName();
			}
			
			if (this.bean.getCompleteSize() > 0) {
				this.bean.setPercent(0);
				this.bean.setCompleteSize(0);
				this.bean.setTotalSize(0);
				BeanHelper.saveBean(this.context, this.bean);
			}
		}
		
		return ret;
	}
	
	/**
	 * Requests the bytes from the completed size on, e.g. "bytes=1000-" after 1000 bytes. Only 200
	 * and 206 are accepted; any other code fails with detail such as "res_code_404".
	 * MalformedURLException and ProtocolException are caught before the general IOException, so
	 * each maps to its own error.
	 */
	private boolean prepareConnection() {
		boolean ret = true;
		
		// Closes any stream or connection left over from an earlier attempt.
		this.clearConnection();
		
		try {
			URL url = new URL(this.bean.getDownloadUrl());
			this.httpConnection = (HttpURLConnection) url.openConnection();
			this.httpConnection.setDoInput(true);
			this.httpConnection.setDoOutput(false);
			this.httpConnection.setConnectTimeout(Conf.NET_TIMEOUT_CONNECT);
			this.httpConnection.setReadTimeout(Conf.NET_TIMEOUT_READ);
			this.httpConnection.setRequestMethod("GET");
			this.httpConnection.setUseCaches(false);
			this.httpConnection.setRequestProperty("Referer", url.toString());
			this.httpConnection.setRequestProperty("Charset", "UTF-8");
			this.httpConnection.setRequestProperty("Range", "bytes=" + this.bean.getCompleteSize() + "-");
			int resCode = this.httpConnection.getResponseCode();
			if (resCode != HttpURLConnection.HTTP_OK && resCode != HttpURLConnection.HTTP_PARTIAL) {
				String resMessage = this.httpConnection.getResponseMessage(); 
				System.err.println("--下载失败--, response code: " + resCode
						+ ", response message: " + resMessage
						+ ", Downloader: " + this.getName() + 
						" for bean: " + this.bean.getTitle() + ", " + this.bean.getGuid()
						);
				ret = false;
				
				this.downloadError = DownloadError.DOWNLOAD_ERROR_ESTABLISH_CONNECTION;
				this.errorDetail = "res_code_" + resCode;
				return ret;
			}
			// A 200 answer ignores the Range and carries the whole file, so writing starts again
			// at byte 0.
			if (resCode == HttpURLConnection.HTTP_OK) {
				this.bean.setCompleteSize(0);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			ret = false;
					
			this.downloadError = DownloadError.DOWNLOAD_ERROR_PARSE_URL_FORMAT;
			this.errorDetail = e.getClass().getSimpleName();
			return ret;
		} catch (ProtocolException e) {
			e.printStackTrace();
			ret = false;
			
			this.downloadError = DownloadError.DOWNLOAD_ERROR_PARSE_URL_PROTOCOL;
			this.errorDetail = e.getClass().getSimpleName();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
			
			this.downloadError = DownloadError.DOWNLOAD_ERROR_CONNECTION_NOT_ACCEPTED;
			this.errorDetail = e.getClass().getSimpleName();
			return ret;
		}
		
		// For a 206 answer the length covers only the rest: completed 1000 plus 4000 remaining
		// gives a total of 5000.
		this.fileSize = this.httpConnection.getContentLength();
		this.bean.setTotalSize(this.bean.getCompleteSize() + this.fileSize);
		try {
			// Truncates the file to the counted bytes and writes from there, so the file holds
			// exactly completeSize bytes; after a 200 answer this empties it.
			this.randomAccessFile = new RandomAccessFile(this.bean.getSavePath(), "rw");
			this.randomAccessFile.setLength(this.bean.getCompleteSize());
			this.randomAccessFile.seek(this.bean.getCompleteSize());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
			
			this.downloadError = DownloadError.DOWNLOAD_ERROR_FIND_DOWNLOAD_FILE;
			this.errorDetail = e.getClass().getSimpleName();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
			
			this.downloadError = DownloadError.DOWNLOAD_ERROR_ACCESS_DOWNLOAD_FILE;
			this.errorDetail = e.getClass().getSimpleName();
			return ret;
		}
		
		if(this.listener != null) {
			this.listener.ready(this.bean);
		}		
		
		return ret;
	}
	
	
	/**
	 * Reads in 4096-byte chunks until the stream ends, isActive is cleared or the state leaves
	 * State_DOWNLOADING. A failed read is retried up to 10 times, 200 ms apart; a good read resets
	 * the counter, so only 10 failures in a row end the download with DOWNLOAD_ERROR_READ_DATA.
	 */
	private synchronized boolean doDownload() {
		boolean ret = true;
		
		if(this.listener != null) {
			this.listener.started(this.bean);
		}
		
		if (this.bean != null) {			
			this.bean.setStartTime(new Date().getTime());
		}
		
		try {
			int curRetryTimes = 0;
			int maxRetryTimes = 10;
			this.inputStream = this.httpConnection.getInputStream();
			byte buffer[] = new byte[4096];
			int length = -1;
			
			while (this.isActive && this.state == Conf.State_DOWNLOADING) {
				try {
					int readLength = this.inputStream.read(buffer);
					if (readLength != -1) {
						length = readLength;
						curRetryTimes = 0;
					} else {
						break;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					this.errorDetail = ex.getClass().getSimpleName();
					if (curRetryTimes < maxRetryTimes) {
						curRetryTimes++;
						try {
							Thread.sleep(200);
							Log.d(TAG, "--读取网络数据失败--, 进行第" + curRetryTimes + "次重试" + ". error: " + ex.getClass().getSimpleName()
									+ ", error message: " + ex.getLocalizedMessage() 
									+ ". Downloader: " + this.getName() + 
									" for bean: " + "(" + this.bean.getTitle() + ", " + this.bean.getGuid()
									+ ", completed size: " + this.bean.getCompleteSize()
									+ ", total size: " + this.bean.getTotalSize()
									+ ")"
									);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						Log.d(TAG, "--读取网络数据失败--, 已进行" + curRetryTimes + "次尝试" + ", 不再重试" + ". error: "
								+ ex.getMessage() 
								+ ". Downloader: " + this.getName() + 
								" for bean: " + "(" + this.bean.getTitle() + ", " + this.bean.getGuid()  
								+ ", completed size: " + this.bean.getCompleteSize()
								+ ", total size: " + this.bean.getTotalSize()
								+ ")"
								);
						ret = false;
						
						this.downloadError = DownloadError.DOWNLOAD_ERROR_READ_DATA;
						break;
					}
				}
				
				if (ret == false) {
					break;
				} else if (length <= 0) {
					break;
				}
				
				// Writing before counting keeps completeSize limited to bytes already in the file.
				this.randomAccessFile.write(buffer, 0, length);
				long completedSize = this.bean.getCompleteSize() + length; 
				this.bean.setCompleteSize(completedSize);
				
				// Example: 4096 of a 8192-byte total gives 50. Without a length the percent is
				// left as it is.
				if (this.fileSize > 0) {
					int downloadPercent = (int) ((double) completedSize / (double) this.bean.getTotalSize() * 100); 
					this.bean.setPercent(downloadPercent);				
				}
				if(this.listener != null) {
					this.listener.downloading(this.bean);
				}
			}
			
		} catch (IOException e) {
			// Reached when opening the stream or writing the file fails; this ends the attempt
			// with DOWNLOAD_ERROR_ACCESS_NETWORK.
			e.printStackTrace();
			ret = false;
			
			this.downloadError = DownloadError.DOWNLOAD_ERROR_ACCESS_NETWORK;
			this.errorDetail = e.getClass().getSimpleName();
			return ret;
		} finally {
			clearConnection();
		}
	
		
		return ret;
	}
	
	
	/**
	 * Closes the stream, then disconnects, each in its own try so a failure in one does not skip
	 * the other. Both fields are set to null, so a repeated call does nothing.
	 */
	private void clearConnection() {
		try {
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.inputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (this.httpConnection != null) {
				this.httpConnection.disconnect();
				this.httpConnection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On success, saves the bean and stamps the end time if it is finished. On failure, resets
	 * progress to 0, marks the bean FAIL and saves it; run() retries and reports the outcome.
	 * A cancelled bean is not saved again. A running state ends as WAITTASK; a paused or
	 * cancelled one is kept. Returns succ.
	 */
	private boolean clear(boolean succ) {
		if (this.state == Conf.State_CANCEL) {
			// cancel() has deleted the stored bean.
		} else if (succ) {
            if (this.bean.isFinished()) {            	
            	this.bean.setEndTime(new Date().getTime());            
            }
            BeanHelper.saveBean(this.context, this.bean);
		} else {
			// Progress goes back to 0 so the next attempt asks for "bytes=0-" and truncates the
			// file to empty before writing.
			this.bean.setPercent(0);
            this.bean.setCompleteSize(0);
            this.bean.setStatus(Bean.BeanStatus.BEAN_STATUS_FAIL);
            BeanHelper.saveBean(context, this.bean);
		}

		Log.d(TAG, "---下载" + (succ ? "成功" : "失败") + "， 更新状态完毕---"
				+ "\nbean title: " + this.bean.getTitle()
	            + ", percent: " + this.bean.getPercent()
	            + ", completeSize: " + this.bean.getCompleteSize()
	            + ", totalSize: " + this.bean.getTotalSize()
				);
		
		if (this.state == Conf.State_DOWNLOADING) {
			this.state = Conf.State_WAITTASK;
		}
		this.clearConnection();

		return succ;
	}

	
	private void pauseDownload() {
		BeanHelper.saveBean(this.context, this.bean);
		this.clearConnection();
	}
	
	private void cancelDownload() {
		this.state = Conf.State_WAITTASK;
		BeanHelper.deleteBean(this.context, this.bean);
		
		if(this.listener != null) {
			this.listener.failed(bean, downloadError.errorCode(), downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
		}
	}

	public String getFileNameFromPath(String filePath){
		String[] parts = filePath.split("//");
		return parts[parts.length - 1];
	}			
}
