/*
 * Singleton that queues download requests, runs them through Downloader objects under a
 * concurrency cap, keeps their records in storage through BeanHelper, and reports every state
 * change as a Message to an outside Handler. startDownload stores a bean and appends it to
 * waitArray; refreshDownloaderArray then moves beans into workArray and starts a Downloader for
 * each, all sharing downloadListener. When a download is canceled, finishes or fails, the listener
 * removes the bean from workArray and calls refreshDownloaderArray again, which starts the next
 * waiting bean. getInstance must run first, because it sets the context, prunes old stored beans
 * and creates the arrays. directDownload is a separate static, blocking fetch that uses none of
 * this state.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommonDownloadManager {

	private final static String TAG = CommonDownloadManager.class.getSimpleName();

	private boolean inited = false;
	private Context context = null;
	/**
	 * waitArray holds beans that were requested but have no Downloader yet; workArray holds beans
	 * that have been given one. Duplicate checks on both rely on DynamicArray.contains.
	 */
	private DynamicArray<Bean> waitArray = null;
	private DynamicArray<Bean> workArray = null;
	/**
	 * Caps both the live downloaders list and workArray in refreshDownloaderArray. With a value of
	 * 1, only one download runs at a time and every other request stays in waitArray.
	 */
	private int maxDownloadersNum = 1;
	private List<Downloader> downloaders = null;

	/**
	 * One listener instance is shared by every Downloader created in refreshDownloaderArray. Each
	 * callback puts the bean into a Bundle under the key "bean" and posts it only when an outside
	 * Handler is set.
	 */
	private Downloader.DownloadStatusListener downloadListener = new Downloader.DownloadStatusListener() {

		@Override
		public void ready(Bean bean) {
			if (bean != null && getOutsideHandler() != null) {
				Message msg = new Message();
				msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_READY;
				Bundle bundle = new Bundle();
				bundle.putSerializable("bean", bean);
				msg.setData(bundle);
				getOutsideHandler().sendMessage(msg);
			}
		}

		@Override
		public void started(Bean bean) {
			if (bean != null && getOutsideHandler() != null) {
				Message msg = new Message();
				msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_DOWNLOADING;
				Bundle bundle = new Bundle();
				bundle.putSerializable("bean", bean);
				msg.setData(bundle);
				getOutsideHandler().sendMessage(msg);
			}
		}

		@Override
		public void downloading(Bean bean) {
			if (bean != null) {
				// Progress is saved to storage only when the percent is a multiple of 5. For
				// example, 10 is saved, while 7 is only posted to the handler. This limits writes,
				// but it also means getDownloadProgress can lag behind the live value.
				if (bean.getPercent() % 5 == 0) {
					BeanHelper.saveBean(context, bean);
				}
				if (getOutsideHandler() != null) {
					Message msg = new Message();
					msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_DOWNLOADING;
					Bundle bundle = new Bundle();
					bundle.putSerializable("bean", bean);
					msg.setData(bundle);
					getOutsideHandler().sendMessage(msg);
				} else
					Log.e(TAG, "outsideHandler is null");
			}
		}

		@Override
		public void paused(Bean bean) {
			if (bean != null && getOutsideHandler() != null) {
				Message msg = getOutsideHandler().obtainMessage();
				msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_PAUSE;
				Bundle bundle = new Bundle();
				bundle.putSerializable("bean", bean);
				msg.setData(bundle);
				getOutsideHandler().sendMessage(msg);
			}
		}

		@Override
		public void resumed(Bean bean) {
			if (bean != null && getOutsideHandler() != null) {
				Message msg = getOutsideHandler().obtainMessage();
				msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_DOWNLOADING;
				Bundle bundle = new Bundle();
				bundle.putSerializable("bean", bean);
				msg.setData(bundle);
				getOutsideHandler().sendMessage(msg);
			}
		}

		@Override
		public void canceled(Bean bean) {
			if (bean != null) {
				// The loop removes every workArray entry with this guid. The i-- after a delete
				// re-checks the index that the next element has shifted into, so adjacent
				// duplicates are also removed.
				for (int i = 0; i >= 0 && i < getWorkArray().size(); i++) {
					if (getWorkArray().getObjectAt(i).getGuid().equals(bean.getGuid())) {
						getWorkArray().delete(i);
						i--;
					}
				}
				// Canceling frees a work slot, so the refresh can start the next waiting bean.
				refreshDownloaderArray();
				if (getOutsideHandler() != null) {
					Message msg = getOutsideHandler().obtainMessage();
					msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_CANCEL;
					msg.obj = bean.getGuid();
					Bundle bundle = new Bundle();
					bundle.putSerializable("bean", bean);
					msg.setData(bundle);
					getOutsideHandler().sendMessage(msg);
				}
			}
		}

		@Override
		public void finished(Bean bean) {
			if (bean != null) {
				// The order matters: the bean must leave workArray before refreshDownloaderArray
				// runs, because that loop only starts a new download while workArray.size() is
				// below the cap. stopDownload deactivates the downloader by title and drops it
				// from the list.
				BeanHelper.deleteBean(context, bean);
				getWorkArray().delete(bean);
				stopDownload(bean.getTitle());
				refreshDownloaderArray();
				if (getOutsideHandler() != null) {
					Message msg = getOutsideHandler().obtainMessage();
					msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_COMPLETE;
					Bundle bundle = new Bundle();
					bundle.putSerializable("bean", bean);
					msg.setData(bundle);
					getOutsideHandler().sendMessage(msg);
				}
			}
		}

		@Override
		public void failed(Bean bean, int errorCode, String errorMessageForDev, String errorMessageForUser) {
			if (bean != null) {
				// Unlike finished, failed saves the bean instead of deleting it, so its record and
				// last percent remain readable through getDownloadProgress.
				BeanHelper.saveBean(context, bean);
				getWorkArray().delete(bean);
				stopDownload(bean.getTitle());
				refreshDownloaderArray();
				if (getOutsideHandler() != null) {
					Message msg = getOutsideHandler().obtainMessage();
					msg.what = Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL;
					Bundle bundle = new Bundle();
					bundle.putSerializable("bean", bean);
					bundle.putInt("error_code", errorCode);
					bundle.putString("error_message_for_dev", errorMessageForDev);
					bundle.putString("error_message_for_user", errorMessageForUser);
					msg.setData(bundle);
					getOutsideHandler().sendMessage(msg);
				}
			}
		}
	};

	private Handler outsideHandler = null;

	private CommonDownloadManager() {
	}

	/**
	 * The holder class creates the instance lazily on first access, and the JVM's class
	 * initialization ensures it is created only once.
	 */
	private static class SingletonHolder {
		private static final CommonDownloadManager INSTANCE = new CommonDownloadManager();
	}

	/**
	 * Only the first call initializes state with the given context. Later calls ignore the context
	 * but replace the handler whenever a non-null one is passed, so messages go to the most recent
	 * caller that supplied a handler.
	 */
	public static final CommonDownloadManager getInstance(Context context, Handler outsideHandler) {
		if (!SingletonHolder.INSTANCE.inited)
			SingletonHolder.INSTANCE.init(context, outsideHandler);
		if (SingletonHolder.INSTANCE != null && outsideHandler != null) {
			SingletonHolder.INSTANCE.setOutsideHandler(outsideHandler);
		}
		return SingletonHolder.INSTANCE;
	}

	public boolean releaseInstance(Context context) {
		return true;
	}

	private boolean init(Context context, Handler outsideHandler) {
		if (!inited) {

			// inited is set before any work, so a nested or repeated call cannot run
			// initialization twice.
			inited = true;

			this.context = context;

			if (null != outsideHandler)
				setOutsideHandler(outsideHandler);

			initDB();
			return initDownloader();

		}

		return true;
	}

	private boolean initDB() {
		// expireDate comes from the current date shifted by this offset through DateUtil. Stored
		// beans whose create time is earlier than it are deleted at startup.
		int offsetDay = -3;

		Date expireDate = DateUtil.getDateWithOffsetDay(new Date(), offsetDay);

		List<Bean> beans = BeanHelper.queryBeans(context);

		if (null != beans && beans.size() > 0) {
			for (Bean bean : beans) {
				if (null != bean && bean.getCreateTime() < expireDate.getTime()) {
					Log.d(TAG,
							"Delete bean, id:" + bean.getId() + ", guid: " + bean.getGuid() + ", title:"
									+ bean.getTitle() + ", url:" + bean.getDownloadUrl() + ", isFinished:"
									+ bean.isFinished() + ", completeZise:" + bean.getCompleteSize() + ", totalSize: "
									+ bean.getTotalSize() + ", percent:" + bean.getPercent());
					BeanHelper.deleteBean(context, bean);
				}
			}
		}

		return true;
	}

	private boolean initDownloader() {
		setWorkArray(new DynamicArray<Bean>());
		setWaitArray(new DynamicArray<Bean>());
		initDownloaders();
		return true;
	}

	/**
	 * The scan also removes null and inactive downloaders from the list. The method returns true
	 * when at least one active downloader remains.
	 */
	public boolean isDownloading() {
		if (downloaders != null) {
			Iterator<Downloader> itr = downloaders.listIterator();
			while (itr.hasNext()) {
				Downloader downloader = itr.next();
				if (downloader == null || !downloader.isActive()) {
					itr.remove();
				} else {
					Bean bean = downloader.getBean();
					if (bean != null && bean.getTitle() == null)
						;
				}
			}
		}
		return downloaders != null && downloaders.size() > 0;
	}

	/**
	 * Matches on the bean title, which startDownload also uses as the guid. Like isDownloading(),
	 * it prunes dead downloaders while it scans.
	 */
	public boolean isDownloading(String dataId) {
		boolean result = false;

		if (dataId == null || dataId.equals(""))
			return result;

		if (downloaders != null) {
			Iterator<Downloader> itr = downloaders.listIterator();
			while (itr.hasNext()) {
				Downloader downloader = itr.next();
				if (downloader == null || !downloader.isActive()) {
					itr.remove();
				} else {
					Bean bean = downloader.getBean();
					if (bean != null && bean.getTitle() != null && bean.getTitle().equals(dataId))
						result = true;
				}
			}
		}

		return result;
	}

	public boolean isWaiting(String dataId) {
		boolean result = false;

		if (dataId == null || dataId.equals(""))
			return result;

		DynamicArray<Bean> theWaitArray = getWaitArray();
		if (theWaitArray != null) {
			// The probe bean puts dataId in the third constructor argument, the same position
			// startDownload uses for the title. Whether it matches therefore depends on how Bean
			// equality compares these fields.
			Bean beanToDownload = new Bean("", "", dataId, 0, 0, 0, "", "");
			if (theWaitArray.contains(beanToDownload)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Synchronized together with refreshDownloaderArray so that queueing and slot assignment do
	 * not interleave. The guid is the title, so requests are keyed by title. Each call also
	 * replaces the stored context.
	 */
	public synchronized boolean startDownload(Context context, String title, String downloadUrl, String tag,
			String userData) {
		this.context = context;

		String guid = title;
		Bean beanToDownload = new Bean(guid, downloadUrl, title, 0, 0, 0, tag, userData);

		List<Bean> beans = BeanHelper.queryBeans(context);
		boolean shouldAdd = true;

		if (beans != null && beans.size() > 0) {
			for (Bean bean : beans) {
				if (bean != null && bean.equals(beanToDownload)) {
					shouldAdd = false;
					break;
				}
			}
		}

		if (shouldAdd) {
			BeanHelper.saveBean(context, beanToDownload);
			beans.add(beanToDownload);
		}

		// For queue
		beanToDownload.setCompleteSize(0);
		// If the bean is already waiting, it is not appended a second time. The method returns
		// true in both branches.
		boolean ret = true;
		if (getWaitArray().contains(beanToDownload)) {
			ret = true;
		} else {
			getWaitArray().append(beanToDownload);
		}
		refreshDownloaderArray();

		return ret;
	}

	/**
	 * Returns false only for a null or empty id and returns true otherwise, even when no
	 * downloader matched. A matching active downloader is set inactive and removed; inactive ones
	 * are pruned along the way.
	 */
	public boolean stopDownload(String dataId) {
		boolean result = false;

		if (dataId == null || dataId.equals(""))
			return result;

		if (downloaders == null || downloaders.size() <= 0)
			return true;

		result = true;

		Iterator<Downloader> itr = downloaders.listIterator();
		while (itr.hasNext()) {
			Downloader downloader = itr.next();
			if (downloader == null) {
				continue;
			}
			if (downloader == null || !downloader.isActive()) {
				itr.remove();
			} else {
				Bean bean = downloader.getBean();
				if (bean != null && bean.getTitle() != null && bean.getTitle().equals(dataId)) {
					downloader.setActive(false);
					itr.remove();
				}
			}
		}
		return result;
	}

	/**
	 * Does nothing when no downloader in the list has this guid, so a bean that is still waiting
	 * is not affected.
	 */
	public boolean pauseDownload(Context context, String guid) {
		Downloader downloader = getDownloaderByGuid(guid);
		if (downloader != null) {
			downloader.pause();
		}

		return true;
	}

	public boolean resumeDownload(Context context, String guid) {
		Downloader downloader = getDownloaderByGuid(guid);
		// An active downloader is resumed with recovery(). One that is still in the list but
		// inactive is restarted with start().
		if (downloader != null && downloader.isActive()) {
			downloader.recovery();
		} else if (downloader != null) {
			downloader.start();
		}

		return true;
	}

	public boolean cancelDownload(Context context, String guid) {
		// The probe bean carries only the guid. It is used to drop the request from waitArray and
		// from storage, while the downloader's canceled callback removes it from workArray.
		Bean bean = new Bean(guid, "", "", 0, 0, 0, null, "");
		Downloader downloader = getDownloaderByGuid(guid);
		if (downloader != null) {
			downloader.cancel();
		}
		getWaitArray().delete(bean);
		BeanHelper.deleteBean(context, bean);
		return true;
	}

	/**
	 * 下载进度，返回值为-1时，表示bean不存在
	 */
	public int getDownloadProgress(Context context, String dataId) {
		// The value is read from storage, not from the live downloader, so it reflects the last
		// saved multiple of 5.
		int result = -1;

		List<Bean> beans = BeanHelper.queryBeans(context, dataId);

		if (beans != null && beans.size() > 0) {
			for (Bean bean : beans) {
				if (bean != null) {
					result = bean.getPercent();
					break;
				}
			}
		}

		return result;
	}

	public void initDownloaders() {
		downloaders = new LinkedList<Downloader>();
	}

	/**
	 * Returns immediately when nothing is waiting. Otherwise it first prunes dead downloaders,
	 * then fills free slots. Both downloaders.size() and workArray.size() must be below the cap.
	 * For example, with a cap of 1 and requests A then B, A starts and B waits. When A finishes,
	 * finished removes A from workArray and this method polls B.
	 */
	public synchronized void refreshDownloaderArray() {
		if (getWaitArray().isEmpty())
			return;

		if (null == downloaders)
			downloaders = new LinkedList<Downloader>();

		Map<String, Downloader> downloaderMap = new HashMap<String, Downloader>();
		Iterator<Downloader> itr = downloaders.listIterator();
		while (itr.hasNext()) {
			Downloader downloader = itr.next();
			if (downloader == null || !downloader.isActive()) {
				itr.remove();
			} else {
				Bean bean = downloader.getBean();
				if (bean != null && bean.getTitle() != null) {
					downloaderMap.put(bean.getTitle(), downloader);
				}
			}
		}

		if (downloaders.size() < maxDownloadersNum) {

			while (!getWaitArray().isEmpty() && getWorkArray().size() < maxDownloadersNum)
			{

				// Beans polled from waitArray are consumed even when skipped: null beans, finished
				// beans and beans already in workArray are dropped, not re-queued.
				Bean bean = getWaitArray().poll();
				if (bean == null)
					continue;

				if (bean.isFinished())
				{
					continue;
				}

				if (getWorkArray().contains(bean))
				{
					continue;
				}

				getWorkArray().append(bean);
				Downloader downloader = new Downloader(context);
				downloader.assignTask(bean, downloadListener);
				downloaders.add(downloader);
				downloader.start();
			}
		}
	}

	/**
	 * Only calls kill on each downloader. The list, waitArray and workArray are left as they are.
	 */
	public void kill() {
		for (Downloader d : downloaders) {
			if (d != null) {
				d.kill();
			}
		}
	}

	public Downloader getDownloaderByGuid(String guid) {
		for (Downloader d : downloaders) {
			if (d != null && d.getBean().getGuid().equals(guid))
				return d;
		}
		return null;
	}

	/**
	 * Blocks until the whole file is copied, so on Android it must not run on the main thread. It
	 * returns the full file path on success, or null if any exception occurs.
	 */
	public static String directDownload(Context context, String downloadUrl, String downloadPath,
			String downloadFileName) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String fullDownloadFilePath = null;
		String dirName = downloadPath;

		try {

			// A null or empty path falls back to the directory from Conf.getSaveDir.
			if (dirName == null || dirName.equals("")) {
				dirName = Conf.getSaveDir(context);
			}

			File dir = new File(dirName);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			fullDownloadFilePath = dirName + File.separator + downloadFileName;

			final File downloadFile = new File(fullDownloadFilePath);

			// Any existing file with the same name is deleted, so the file is always written from
			// scratch.
			if (downloadFile.exists()) {
				downloadFile.delete();
			}

			byte buf[] = new byte[1024];

			URL url = new URL(downloadUrl);

			inputStream = url.openStream();

			outputStream = new FileOutputStream(downloadFile);

			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while (true) {
				int len = inputStream.read(buf);
				if (len == -1) {
					break;
				}

				outputStream.write(buf, 0, len);
			}
		} catch (MalformedURLException mue) {
			fullDownloadFilePath = null;
			System.out.println("创建URL对象失败");
			mue.printStackTrace();
		} catch (FileNotFoundException fnf) {
			fullDownloadFilePath = null;
			System.out.println("无法加载文件");
			fnf.printStackTrace();
		} catch (IOException e) {
			fullDownloadFilePath = null;
			System.out.println("获取连接失败");
			e.printStackTrace();
		} catch (Exception e) {
			fullDownloadFilePath = null;
			e.printStackTrace();
		} finally {
			// Both streams are closed here on success and on failure. A close error is only
			// printed and does not change the returned path.
			try {
				if (outputStream != null) {
					outputStream.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fullDownloadFilePath;
	}

	/**
	 * The array is created lazily, so listener callbacks that run before initialization still get
	 * an empty array instead of null.
	 */
	private DynamicArray<Bean> getWorkArray() {
		if (workArray == null)
			workArray = new DynamicArray<Bean>();
		return workArray;
	}

	private void setWorkArray(DynamicArray<Bean> workArray) {
		this.workArray = workArray;
	}

	private DynamicArray<Bean> getWaitArray() {
		if (waitArray == null)
			waitArray = new DynamicArray<Bean>();
		return waitArray;
	}

	private void setWaitArray(DynamicArray<Bean> waitArray) {
		this.waitArray = waitArray;
	}

	public Handler getOutsideHandler() {
		return outsideHandler;
	}

	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;
	}

}
