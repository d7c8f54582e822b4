/*
 * Checks on a background thread whether locally held knowledge data has a newer version on the
 * server, and records the result in each item's local metadata. doInBackground runs checkUpdate.
 * checkUpdate collects local metas for the target category and downloads a version list. It parses
 * that list through getKnowledgeDataRemoteInfoList and reads each item's local version through
 * getDataCurVersion. It then saves an update status for every matching data-source meta through
 * KnowledgeMetaManager. The task returns null, so callers see the outcome only by reading the
 * saved metadata. sendMessage packs a status change into a bundle for the caller's handler.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataCategory;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataStatus;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataType;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataUpdateStatus;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.CommonDownloadManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.TimeUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.VersionUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataUpdateAsyncTask extends AsyncTask<String, String, ServerResponseForData> {
	private static final String TAG = DataUpdateAsyncTask.class.getSimpleName();
	
	private Context context = null;
	
	/**
	 * DATA_CATEGORY_UNKNOWN turns off category filtering, so every remote entry with local
	 * data-source metas is considered.
	 */
	private KnowledgeDataDef.DataCategory targetDataCategory = null;
	/**
	 * A null or empty id means every data id in the remote list is checked; otherwise only that
	 * one.
	 */
	private String targetDataId = null;
	
	/**
	 * May be null, in which case sendMessage drops the status instead of posting it.
	 */
	private Handler outsideHandler = null;
	
	private String lastError = null;
	
	public DataUpdateAsyncTask(Context context, KnowledgeDataDef.DataCategory dataCategory, String targetDataId, Handler outsideHandler) {
		this.context = context;
		
		this.targetDataCategory = dataCategory;
		this.targetDataId = targetDataId;
		
		this.outsideHandler = outsideHandler;
	}
	
    @Override
    protected void onPreExecute() {  
    }  
    
    @Override
	protected ServerResponseForData doInBackground(String... params) {
    	// All results go into saved metadata, so there is nothing to hand to onPostExecute.
    	checkUpdate();
		
		return null;
	}  

    @Override  
    protected void onPostExecute(ServerResponseForData result) {  
    }  
    
    private void checkUpdate() {		
		// 1、获取本地所有数据的当前版本信息
    	Map<String, KnowledgeMeta> localKnowledgeMetasInCategory = new HashMap<String, KnowledgeMeta>();
    	// With a known category, this map limits the check to ids that already exist locally in
    	// that category.
    	if (targetDataCategory != DataCategory.DATA_CATEGORY_UNKNOWN) {
			List<KnowledgeMeta> localKnowledgeMetasToCheck = KnowledgeMetaManager.getLocalMetas(context, targetDataCategory.categoryValue());
			if (localKnowledgeMetasToCheck != null && localKnowledgeMetasToCheck.size() > 0) {
				for (KnowledgeMeta knowledgeMeta: localKnowledgeMetasToCheck) {
					// Metas without an id are skipped so they never become map keys.
					if (knowledgeMeta != null && knowledgeMeta.getDataId() != null && !knowledgeMeta.getDataId().equals("")) {
						localKnowledgeMetasInCategory.put(knowledgeMeta.getDataId(), knowledgeMeta);
					}
				} // end for
			}
			
			// 没有本地数据信息则直接返回
			if (localKnowledgeMetasInCategory == null || localKnowledgeMetasInCategory.size() <= 0) {
				// With no local data in the category there is nothing to update, so the server is
				// not contacted.
				return;
			}
		}
		
		// 2、获取服务器上， 可用更新数据信息版本
		String dataVersionFilename = "data_version-" + TimeUtil.getTimeStamp();
		// The timestamp suffix gives each check its own download file name.
		String fullFilePath = CommonDownloadManager.directDownload(context, "http://data.example/common/android_data_version.json", null, dataVersionFilename);
		// A null or empty path means the download failed, and the check ends without changing any
		// meta.
		if (fullFilePath == null || fullFilePath.equals("")) {
			return;
		}

		File file = new File(fullFilePath);
		if (!file.exists()) {
			return;
		}
		
		List<KnowledgeDataRemoteInfo> knowledgeDataUpdateInfoList = getKnowledgeDataRemoteInfoList(context, fullFilePath);		
		
    	// The downloaded list is deleted as soon as it has been parsed, even when parsing yielded
    	// no entries.
    	if (file.exists()) {
    		file.delete();
    	}
    	
    	if (knowledgeDataUpdateInfoList == null || knowledgeDataUpdateInfoList.size() <= 0) {
    		return;
    	}
    	
		// 获取当前的应用版本信息
		String curAppVersionName = DeviceUtil.getAppVersionName(context);
		// A non-positive version code aborts the check, although the range comparisons below use
		// the version name.
		int curAppVersionCode = DeviceUtil.getAppVersionCode(context);
		if (curAppVersionCode <= 0) {
			return;
		}
		
		// 比较，更新数据库
		boolean hasUpdate = false;
		for (KnowledgeDataRemoteInfo updateInfo: knowledgeDataUpdateInfoList) {
			if (updateInfo == null || updateInfo.dataId == null || updateInfo.dataVersionLatest == null 
					|| updateInfo.dataVersionLatest.equals("")){
				continue;
			}
			
			// For example, a target id of "A" skips entries "B" and "C" and processes only "A".
			if (targetDataId != null && !targetDataId.equals("") && !targetDataId.equals(updateInfo.dataId)) {
				continue;
			}
			
			// The map is non-empty whenever the category is known, because the method returned
			// earlier otherwise; entries for data absent locally are skipped.
			if (targetDataCategory != DataCategory.DATA_CATEGORY_UNKNOWN
					&& localKnowledgeMetasInCategory != null &&  localKnowledgeMetasInCategory.size() > 0
					&& !localKnowledgeMetasInCategory.containsKey(updateInfo.dataId) ) {
				continue;
			}
			
			// 获取本地已经下载的知识数据信息原始包
			String curDataVersion = getDataCurVersion(context, updateInfo.dataId);
			
			// compareVersion below zero is read as "older than". For example, app "2.1" against
			// minimum "2.3" marks the app as too low.
			boolean curAppVersionIsTooLow = VersionUtil.compareVersion(curAppVersionName, updateInfo.appVersionMin) < 0;
			boolean curAppVersionIsTooHigh = VersionUtil.compareVersion(curAppVersionName, updateInfo.appVersionMax) > 0;
			// An empty maximum overrides whatever the comparison above returned and removes the
			// upper bound.
			if (updateInfo.appVersionMax == null || updateInfo.appVersionMax.equals("")) {
				curAppVersionIsTooHigh = false; // 没有appVersionMax值，则不限制最高版本
			}
			
			// hasUpdate is set only in this branch. The out-of-range branches below do not read
			// it, so a value left over from an earlier entry has no effect.
			if (!curAppVersionIsTooLow && !curAppVersionIsTooHigh) { 
				if (curDataVersion == null || curDataVersion.equals("")) {
					continue;
				}
				
				// For example, local "1.2" against latest "1.3" is an update; local "1.3" or newer
				// is not.
				if (VersionUtil.compareVersion(curDataVersion, updateInfo.dataVersionLatest) < 0) {
					Log.i(TAG, "书籍有可用更新，书籍ID： " + updateInfo.dataId);
					hasUpdate = true;
				} else {
					hasUpdate = false;
				}
			}
			
			// 获取知识数据元数据
			List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(
					context, updateInfo.dataId, DataType.DATA_TYPE_DATA_SOURCE);
			
			// Only DATA_TYPE_DATA_SOURCE metas receive a status; if there are none, nothing is
			// saved for this entry.
			if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
				continue;
			}
    		
    		for (KnowledgeMeta knowledgeMeta: knowledgeMetas) {
    			if (knowledgeMeta == null) {
    				continue;
    			}
    			
				// Too low is tested first, so it wins if both bounds are violated.
				if (curAppVersionIsTooLow) {
					knowledgeMeta.setDataUpdateStatus(DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_APP_VERSION_TOO_LOW);
				} else if (curAppVersionIsTooHigh) {
					knowledgeMeta.setDataUpdateStatus(DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_APP_VERSION_TOO_HIGH);
				} else {
					DataUpdateStatus dataUpdateStatus = hasUpdate ?
							DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE
							: DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_NO_UPDATE;
					// When there is no update, the latest version is reset to the current one and
					// the description is cleared, so text from an earlier check is overwritten.
					String latestVersion = hasUpdate ? updateInfo.dataVersionLatest : knowledgeMeta.getCurVersion();
					String updateDescription = hasUpdate ? updateInfo.updateInfo : "";
					knowledgeMeta.setDataUpdateStatus(dataUpdateStatus);
					knowledgeMeta.setLatestVersion(latestVersion);
					knowledgeMeta.setUpdateInfo(updateDescription);
				}
	    		
				// Metas are saved one at a time, including those marked as out of the app version
				// range.
				KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);				
			}
		}
		
		Log.d(TAG, "检查数据更新，完成");
    }
    
    // 从远端获取到的信息
    private List<KnowledgeDataRemoteInfo> getKnowledgeDataRemoteInfoList(Context context, String fullFilePath) {  
    	List<KnowledgeDataRemoteInfo> knowledgeDataRemoteInfoList = null;
    	File knowledgeDataRemoteInfoFile = new File(fullFilePath);    	
    	// Returns null only when the file is missing or is not a regular file; otherwise it
    	// returns a list, which may be empty.
    	if (!knowledgeDataRemoteInfoFile.exists() || !knowledgeDataRemoteInfoFile.isFile()) {
    		return knowledgeDataRemoteInfoList;
    	}
    	
    	knowledgeDataRemoteInfoList = new LinkedList<KnowledgeDataRemoteInfo>();

    	BufferedReader bufferedReader = null;
    	FileReader fileReader = null;
		try {
			String line = null;
			fileReader = new FileReader(knowledgeDataRemoteInfoFile);
			bufferedReader = new BufferedReader(fileReader);
	    	// Each line must hold one complete JSON object with the keys mapped in
	    	// KnowledgeDataRemoteInfo.
	    	while ((line = bufferedReader.readLine()) != null) {  
	    		Gson gson = new Gson();
	    		KnowledgeDataRemoteInfo knowledgeDataRemoteInfo = gson.fromJson(line, KnowledgeDataRemoteInfo.class);
	    		if (knowledgeDataRemoteInfo != null) {
	    			knowledgeDataRemoteInfoList.add(knowledgeDataRemoteInfo);
	    		}
    		}  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
    		// Close failures are ignored, because the list has already been built.
    		try {
    			if (bufferedReader != null) {
        			bufferedReader.close();
    			}
    			
    			if (fileReader != null) {
        			fileReader.close();
    			}
    		} catch (Exception e) {
    			
    		}
		}
    		    	
		return knowledgeDataRemoteInfoList;
    }
    
    /**
     * Returns the current version of the first non-null data-source meta for the id, or null if
     * there is none.
     */
    private String getDataCurVersion(Context context, String dataId) {
    	String curVersion = null;
    	
    	List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(
				context, dataId, DataType.DATA_TYPE_DATA_SOURCE);
		if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
			return curVersion;
		}
		
		KnowledgeMeta targetKnowledgeMeta = null;
		for (KnowledgeMeta knowledgeMeta: knowledgeMetas) {
			if (knowledgeMeta == null) {
				continue;
			}

			targetKnowledgeMeta = knowledgeMeta; 
			break;
		}
		
		if (targetKnowledgeMeta != null) {
			curVersion = targetKnowledgeMeta.getCurVersion();
		}
		
		return curVersion;
    }
    
    private void sendMessage(String dataId, DataStatus dataStatus, String dataStatusDetail, 
    		int errorCode, String errorMessageForDev, String errorMessageForUser) {
    	// Statuses whose names begin with DATA_STATUS_DOWNLOAD_ are never forwarded to the
    	// handler.
    	if (dataStatus.name().startsWith("DATA_STATUS_DOWNLOAD_")) {
    		return;
    	}
    	
    	if (outsideHandler != null) {
    		Message msg = outsideHandler.obtainMessage();
    		// Receivers recognise these messages by this what and read the bundle keys below; null
    		// error messages are sent as empty strings.
    		msg.what = KnowledgeDataDef.MSG_DATA_STATUS_CHANGED;
    		
    		Bundle bundle = new Bundle();
    		bundle.putString("data_id", dataId);
    		bundle.putString("data_status", dataStatus.name());
    		bundle.putString("data_status_detail", dataStatusDetail);
    		bundle.putInt("error_code", errorCode);
    		bundle.putString("error_message_for_dev", errorMessageForDev == null ? "" : errorMessageForDev);
    		bundle.putString("error_message_for_user", errorMessageForUser == null ? "" : errorMessageForUser);
    		msg.setData(bundle);
    		
    		outsideHandler.sendMessage(msg);
    	}
    }
}
