/*
 * Runs, off the UI thread, the stages that follow a finished download of an encrypted knowledge
 * data package, and reports each stage's status to a caller-supplied Handler. doInBackground first
 * checks the whole file's MD5 against the value in the bean's user data. It then unpacks the outer
 * package with the bean's tag as key into a sibling "-unpack" directory.
 * validateAndApplyInsidePack checks that directory against its md5.txt, unpacks every inner .zip
 * into a fresh data directory, and repoints the local KnowledgeMeta rows there. Each step records
 * the last failure in packError and errorDetail, and sendMessage turns those into a Bundle for the
 * handler.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Bean;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.RunTimeUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据包解压应用相关异步操作
 */
public class DataPackageAsyncTask extends AsyncTask<String, String, String> {

	private static final String TAG = DataPackageAsyncTask.class.getSimpleName();
	
	/**
	 * The context resolves the storage roots and the local meta store, and the bean supplies the
	 * saved file path, the expected MD5 (user data), the data id (title) and the unpack key (tag).
	 * The handler receives every status update and may be null, in which case sendMessage drops
	 * them.
	 */
	private Context context = null;
	private Bean bean = null;
	/**
	 * Filled lazily by getKnowledgeMetaManager. Most lookups go through KnowledgeMetaManager's
	 * static methods instead.
	 */
	private KnowledgeMetaManager knowledgeMetaManager = null;
	private Handler outsideHandler = null;
	
	/**
	 * Last-failure state shared by every stage. A failing step overwrites packError and
	 * errorDetail, and the code that reports the failure reads them to build the developer message
	 * as "<dev text>_<detail>". They are not reset between stages, so only the step that has just
	 * failed should be read.
	 */
	private PackError packError = PackError.PACK_ERROR_UNKNOWN;
	private String errorDetail = "";
	
	/**
	 * Codes are grouped by hundreds: -21xx for the outer unpack, -22xx for validation (this group
	 * also holds the outer-unpack exception, -2204), -23xx for inner unpack and -24xx for
	 * applying. The dev text is a snake_case key, and the user text is the message to show.
	 */
	public enum PackError {
		
		PACK_ERROR_UNKNOWN(-2000, "unknown", "未知"),
		
		PACK_ERROR_UNPACK_OUTSIDE_PACK(-2101, "fail_to_unpack_outside_pack", "无法解压外部包"),
		
		PACK_ERROR_VALIDATE_NO_UNPACK_PATH(-2201, "validate_no_unpack_path", "未指定解压目录"),
		PACK_ERROR_VALIDATE_INVALID_PATH(-2202, "validate_invalid_path", "非法的压缩包路径"),
		PACK_ERROR_VALIDATE_INVALIDE_PACK(-2203, "validate_invalid_pack", "非法的压缩包"),
		PACK_ERROR_UNPACK_OUTSIDE_EXCEPTION(-2204, "unpack_outside_exception", "解压外部文件时异常"),
		
		PACK_ERROR_UNPACK_INSIDE_INVALID_UNPACK_PATH(-2303, "unpack_invalid_unpack_path", "非法的解压路径"),
		PACK_ERROR_UNPACK_INSIDE_EXCEPTION(-2304, "unpack_inside_exception", "解压数据文件时异常"),
		PACK_ERROR_UNPACK_INSIDE_FAIL(-2305, "unpack_inside_error", "解压失败"),
		PACK_ERROR_UNPACK_INSIDE_EMPTY_PACK(-2306, "unpack_empty_pack", "空数据包"),
		
		PACK_ERROR_APPLY_EXCEPTION(-2401, "apply_exception", "应用文件时异常"),
		PACK_ERROR_APPLY_DATA_NODE_DIR_IS_NULL(-2402, "apply_data_node_dir_null", "目标路径为空"),
		PACK_ERROR_APPLY_DATA_NODE_DIR_NOT_EXIST(-2403, "apply_data_node_not_exist", "目标路径不存在"),
		PACK_ERROR_APPLY_NO_META(-2404, "apply_no_metas", "未找到相关记录"),
		
		;
		
		/**
		 * The defaults are always overwritten by the constructor.
		 */
		private int _errorCode = -8888;
		private String _errorMessageForDev = "";
		private String _errorMessageForUser = "";
		
		private PackError(int errorCode, String errorMessageForDev, String errorMessageForUser) {
			_errorCode = errorCode;
			_errorMessageForDev = errorMessageForDev;
			_errorMessageForUser = errorMessageForUser;
		}
		
		public int errorCode() {
			return _errorCode;
		}
		
		public String errorMessageForDev() {
			return _errorMessageForDev;
		}
		
		public String errorMessageForUser() {
			return _errorMessageForUser;
		}
		
	}
	
	/**
	 * Only stores its arguments. Nothing runs until execute(), and the String params are never
	 * read.
	 */
	public DataPackageAsyncTask(Context context, Bean bean, Handler outsideHandler) {
		this.context = context;
		this.bean = bean;
		this.outsideHandler = outsideHandler;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "开始解压");
	}
	
	@Override
	protected String doInBackground(String... params) {
		// With no bean, an unfinished download or an empty save path, the task does nothing and
		// sends no message at all. It always returns null, so callers learn the outcome only
		// through the handler.
		if (bean != null && bean.isFinished()) {
			// 解压、拷贝、写SQLite
			if (bean.getSavePath() != null && !bean.getSavePath().equals("")) {
				boolean ret = true;
				String unpackPathForOutsidePack = null;
				try {
					// 校验
					String md5FromApp = "";
					String fullFilePath = bean.getSavePath();
					File downloadedFile = new File(fullFilePath);
					if (downloadedFile.exists()) {
						md5FromApp = MD5.fileMD5(fullFilePath);
						Log.i(TAG, "md5: " + md5FromApp + ", file: " + fullFilePath);
					}
					
					String md5FromServer = this.bean.getUserData();
					// The whole-file check runs only when the server sent an MD5. The comparison
					// ignores case, so "ABC1" matches "abc1".
					if (md5FromServer != null && !md5FromServer.equals("")) {
						if (md5FromApp != null && !md5FromApp.equals("")) {
							if (!md5FromApp.equalsIgnoreCase(md5FromServer)) {
								ret = false;
								packError = PackError.PACK_ERROR_VALIDATE_INVALIDE_PACK;
								errorDetail = "error_md5_not_match";
								
								String errorMessageForDev = packError.errorMessageForDev();
								if (errorDetail != null && !errorDetail.equals("")) {
									errorMessageForDev = errorMessageForDev + "_" + errorDetail;
								}
								long fileSize = downloadedFile.length();
								String head = DataUtil.head(this.context, fullFilePath, 512);
								if (head == null) {
									head = "";
								}
								String headAfterEncode = head;
								try {
									if (head != null && head.length() > 0) {
										headAfterEncode = URLEncoder.encode(head, "UTF-8");
									}
								} catch (Exception e) {
									e.printStackTrace();
									if (head == null) {
										headAfterEncode = "";
									}
								}
								// On a mismatch the dev message carries enough to diagnose it,
								// e.g. "validate_invalid_pack_error_md5_not_match_<server
								// md5>_<app md5>_<size>_<url-encoded first 512 bytes>".
								errorMessageForDev = errorMessageForDev + "_" + md5FromServer + "_" + md5FromApp + "_" + fileSize + "_" + headAfterEncode;
								
								sendMessage(this.bean.getTitle(), KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL, "0", packError.errorCode(), errorMessageForDev, packError.errorMessageForUser());
								return null;
							}
						} else {
							packError = PackError.PACK_ERROR_VALIDATE_INVALIDE_PACK;
							sendMessage(this.bean.getTitle(), KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL, "0", packError.errorCode(), packError.errorMessageForDev() + "_error_md5_calc_fail", packError.errorMessageForUser());
							return null;
						}
					}
					
					// unpackOutsidePack reports its own VALIDATE_FAIL and returns null on failure.
					// ret then turns false here, and the next block returns without sending a
					// second message.
					unpackPathForOutsidePack = unpackOutsidePack(this.bean);
					ret = (unpackPathForOutsidePack != null && !unpackPathForOutsidePack.equals("") && ret);
				} catch (Exception e) {
					e.printStackTrace();
					packError = PackError.PACK_ERROR_UNPACK_OUTSIDE_EXCEPTION;
					errorDetail = "error_" + e.getClass().getSimpleName();
					
					String errorMessageForDev = packError.errorMessageForDev();
					if (errorDetail != null && !errorDetail.equals("")) {
						errorMessageForDev = errorMessageForDev + "_" + errorDetail;
					}
					sendMessage(this.bean.getTitle(), KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL, "0", packError.errorCode(), errorMessageForDev, packError.errorMessageForUser());
					return null;
				}
				
				try {
					if (!ret) {
						return null;
					}
					
					// The same bean tag unlocks both the outer package and every inner zip. The
					// boolean result is ignored because validateAndApplyInsidePack reports success
					// and failure itself.
					validateAndApplyInsidePack(unpackPathForOutsidePack, this.bean.getTag());
				} catch (Exception e) {
					e.printStackTrace();
					// Any unchecked exception thrown while validating or applying becomes
					// APPLY_FAIL, whatever stage it came from.
					packError = PackError.PACK_ERROR_APPLY_EXCEPTION;
					errorDetail = "error_" + e.getClass().getSimpleName();
					
					String errorMessageForDev = packError.errorMessageForDev();
					if (errorDetail != null && !errorDetail.equals("")) {
						errorMessageForDev = errorMessageForDev + "_" + errorDetail;
					}
					sendMessage(this.bean.getTitle(), KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_FAIL, "0", packError.errorCode(), errorMessageForDev, packError.errorMessageForUser());
				} finally {
					
					// 删除外部解压目录，仅保留内部解压目录
					try {
						if (unpackPathForOutsidePack != null && !unpackPathForOutsidePack.equals("")) {
							DataUtil.delete(unpackPathForOutsidePack);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}
		return null;
	}

	/**
	 * Returns the outer unpack directory, or null after sending VALIDATE_FAIL. For a save path
	 * "/x/pack.dat" it unpacks into "/x/pack.dat-unpack" and returns that path.
	 */
	private String unpackOutsidePack(Bean bean) {
		sendMessage(bean.getTitle(), KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_IS_VALIDATING, "0", 0, "", "");
		String path = null;
		File packFile = new File(bean.getSavePath());
		StringBuilder sb = new StringBuilder(); 
		sb =  sb.append(packFile.getPath());
		sb = sb.append("-unpack");
		File unpackPath = new File(sb.toString());
		if (!unpackPath.exists()) {
			unpackPath.mkdirs();
		}
		
		String decryptKey = bean.getTag();
		boolean ret = KnowledgePackageManager.packOrUnpack(KnowledgePackageManager.PackMode.UNPACK_WITH_PWD, new String[]{decryptKey, bean.getSavePath(), sb.toString()});
		// The downloaded file is deleted whether or not the unpack succeeded, so any retry has to
		// download it again.
		if (packFile.exists()) {
			packFile.delete();
		}
		if (ret && unpackPath.exists()) {
			path = unpackPath.getPath();
		}
		if (!ret || path == null || path.equals("")) {
			packError = PackError.PACK_ERROR_UNPACK_OUTSIDE_PACK;
			// errorDetail keeps the package manager's last error text for later reporting.
			errorDetail = KnowledgePackageManager.getLastError();
			sendMessage(bean.getTitle(), KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_FAIL, "0", packError.errorCode(), packError.errorMessageForDev(), packError.errorMessageForUser());
		}
		return path;
	}

	/**
	 * Works in three phases, each bracketed by an "is …ing" status and then a SUCC or FAIL status:
	 * it validates against md5.txt, unpacks the inner zips, and applies the new paths to the meta
	 * rows. A failure in one phase skips the later ones. An empty or null path returns false
	 * without sending any message.
	 */
	private boolean validateAndApplyInsidePack(String unpackPathStr, String unzipKey) {
		boolean ret = true;
		if (unpackPathStr == null || unpackPathStr.equals("")) {
			Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid unpackPathStr");
			ret = false;
			packError = PackError.PACK_ERROR_VALIDATE_INVALID_PATH;
			errorDetail = "";
			return ret;
		} else {
			String dataId = bean.getTitle();
			sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_IS_VALIDATING, "0", 0, "", "");
			
			File unpackPath = new File(unpackPathStr);
			if (!unpackPath.exists()) {
				Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid unpackPathStr, unexist path: " + unpackPath);
				ret = false;
				packError = PackError.PACK_ERROR_VALIDATE_NO_UNPACK_PATH;
				errorDetail = "";
			} else if (!isValidPack(unpackPathStr)){
				Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid pack, md5 check failed");
				ret = false;
				packError = PackError.PACK_ERROR_VALIDATE_INVALIDE_PACK;
				errorDetail = "";
			}
			
			if (ret) {
				sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_SUCC, "100", 0, "", "");
			} else {
				String errorMessageForDev = packError.errorMessageForDev();
				if (errorDetail != null && !errorDetail.equals("")) {
					errorMessageForDev = errorMessageForDev + "_" + errorDetail;
				}
				sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_FAIL, "0", packError.errorCode(), errorMessageForDev, packError.errorMessageForUser());
			}
			
			if (ret) {
				List<String> unpackedDataPaths = new LinkedList<String>();
				sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_IS_UNPACKING, "0", 0, "", "");
				
				// Only top-level regular files whose path ends in ".zip" are unpacked.
				// Subdirectories and other files in the outer directory are ignored.
				File[] files = new File(unpackPathStr).listFiles();
				for (int i=0; i<files.length; i++) {
					File f = files[i];
					if (f.isFile() && f.getPath().endsWith(".zip")) {
						KnowledgeMeta targetKnowledgeMeta = null;
						// The storage type comes from the first non-null meta row for this data
						// id, and falls back to internal storage when there is no row. The lookup
						// repeats for every zip.
						List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
						if (knowledgeMetas != null && knowledgeMetas.size() > 0) {
							for (KnowledgeMeta knowledgeMeta : knowledgeMetas) {
								if (knowledgeMeta == null) {
									continue;
								}
								targetKnowledgeMeta = knowledgeMeta;
								break;
							}
						}
						
						KnowledgeDataDef.DataStorageType dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
						if (targetKnowledgeMeta != null) {
							dataStorageType = targetKnowledgeMeta.getDataStorageType();
						}
						// Every call builds a new "<dataId>_<millis>" directory name, so each zip
						// lands in its own directory. The new data never overwrites the directory
						// that the current meta points to.
						String unpackPathForInnerPackStr = getKnowledgeDataParentPath(context, dataId, dataStorageType);
						File unpackPathForInnerPack = new File(unpackPathForInnerPackStr);
						if (!unpackPathForInnerPack.exists()) {
							unpackPathForInnerPack.mkdirs();
						}
						// ret tracks the latest zip only, and the loop stops at the first failure.
						// The paths already unpacked stay on disk.
						ret = KnowledgePackageManager.packOrUnpack(KnowledgePackageManager.PackMode.UNPACK_WITH_PWD, new String[]{unzipKey, f.getPath(), unpackPathForInnerPackStr});
						
						if (!ret) {
							packError = PackError.PACK_ERROR_UNPACK_INSIDE_FAIL;
							errorDetail = KnowledgePackageManager.getLastError();
							break;
						}
						unpackedDataPaths.add(unpackPathForInnerPackStr);
					}
				}
				
				// A package that held no .zip at all is reported as an empty pack rather than as
				// success.
				if (ret && (unpackedDataPaths == null
						|| unpackedDataPaths.size() <= 0)
						) {
					ret = false;
					packError = PackError.PACK_ERROR_UNPACK_INSIDE_EMPTY_PACK; 
					errorDetail = "";
					
				}
				
				if (ret) {
					sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_SUCC, "100", 0, "", "");
				} else {
					String errorMessageForDev = packError.errorMessageForDev();
					if (errorDetail != null && !errorDetail.equals("")) {
						errorMessageForDev = errorMessageForDev + "_" + errorDetail;
					}
					sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL, "0", packError.errorCode(), errorMessageForDev, packError.errorMessageForUser());
				}
				
				if (ret) {
					sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_IS_APPLYING, "0", 0, "", "");
					
					// One pass runs per unpacked directory. Every pass rewrites all meta rows for
					// the data id, so with several zips the rows end up pointing at the last
					// directory.
					int len = unpackedDataPaths.size();
					for (int i=0; i<len; i++) {
						String newStoragePath = unpackedDataPaths.get(i);
						if (newStoragePath != null && !newStoragePath.equals("")) {
							List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
							if (knowledgeMetas != null && knowledgeMetas.size() > 0) {
								for (KnowledgeMeta knowledgeMeta : knowledgeMetas) {
									if (knowledgeMeta == null) {
										continue;
									}
									
									// Promoting the latest version to current marks the update as
									// applied, and the update time is stamped in epoch
									// milliseconds.
									knowledgeMeta.setCurVersion(knowledgeMeta.getLatestVersion());
									knowledgeMeta.setCurVersionReleaseTime(knowledgeMeta.getLatestVersionReleaseTime());
									knowledgeMeta.setUpdateType(KnowledgeDataDef.DataUpdateType.DATA_UPDATE_TYPE_NODE);
									knowledgeMeta.setUpdateTime(new Date().getTime());
									
									// The old location has to be computed before the row is saved,
									// so that it can be compared with the new location and removed
									// afterwards.
									String originalFullStoragePath = getKnowledgeDataFullStoragePath(knowledgeMeta);
									
									// 修正解压目录为dataId目录，而非知识树目录
									if (newStoragePath != null) {
										// The absolute unpack path is passed through
										// StringUtil.trim with the storage root, "data" and the
										// separator, and dataId is appended when the result does
										// not already end with it. The stored path is meant to be
										// relative, because getKnowledgeDataFullStoragePath
										// prepends the root again.
										String prefix = Def.KnowledgeData.getDataRootPath(context, knowledgeMeta.getDataStorageType());
										newStoragePath = StringUtil.trim(newStoragePath, prefix);
										newStoragePath = StringUtil.trim(newStoragePath, "data");
										newStoragePath = StringUtil.trim(newStoragePath, File.separator);
										if (!newStoragePath.endsWith(knowledgeMeta.getDataId())) {
											newStoragePath = newStoragePath + File.separator + knowledgeMeta.getDataId();
										}
									}
									knowledgeMeta.setDataStoragePath(newStoragePath);
									// The row was read with whatever status it had then (often still
									// DOWNLOAD_SUCC, which saveLocalMeta refuses to write over a later
									// status); it is saved with the status just reported.
									knowledgeMeta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_IS_APPLYING);
									KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
									
									String newFullStoragePath = getKnowledgeDataFullStoragePath(knowledgeMeta);
									// The old data is removed only when the location changed. If
									// the old path ends with the data id, its parent is removed
									// instead, unless that parent is the root itself. For example
									// ".../knowledge_data/abc_12/abc" removes
									// ".../knowledge_data/abc_12", while ".../knowledge_data/abc"
									// removes just itself.
									if (originalFullStoragePath != null
											&& !(originalFullStoragePath == null)
											&& !originalFullStoragePath.equals(newFullStoragePath)) {
										if (originalFullStoragePath.endsWith(knowledgeMeta.getDataId())) {
											String parent = new File(originalFullStoragePath).getParent();
											if (parent != null && !parent.endsWith("knowledge_data")) {
												originalFullStoragePath = parent;
											}
										}
										originalFullStoragePath = StringUtil.trim(originalFullStoragePath, File.separator);
										// This guard keeps the shared "knowledge_data" root itself
										// from ever being deleted here.
										if (!originalFullStoragePath.endsWith("knowledge_data")) {
											DataUtil.delete(originalFullStoragePath);
										}
									}
									
								}
								// APPLY_SUCC is sent only when meta rows existed, but AVAIL is
								// sent for every non-empty unpacked path either way.
								sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_SUCC, "100", 0, "", "");
							}
							sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL, "100", 0, "", "");
						}
					}
					
					// Removes the outer unpack directory after a successful apply.
					// doInBackground's finally block tries the same deletion again.
					DataUtil.delete(unpackPathStr);
					Log.d(TAG, "解压、拷贝、写SQLite" + (ret?"成功":"失败"));
					
				}
			}
		}
		return ret;
	}
	
	/**
	 * Joins the storage root for the row's storage type with its relative storage path, e.g.
	 * ".../files/knowledge_data" plus "abc_12/abc". Returns null when that root is unavailable,
	 * for instance external storage that is not mounted, or for any other storage type.
	 */
	private String getKnowledgeDataFullStoragePath(
			KnowledgeMeta knowledgeMeta) {
		String fullPath = null;
		
		switch (knowledgeMeta.getDataStorageType()) {
		case DATA_STORAGE_INTERNAL_STORAGE: {
			String internalDataRootDir = this.getInternalDataRootPath(this.context);
			if (internalDataRootDir == null || internalDataRootDir.equals("")) {
			} else {
				fullPath = internalDataRootDir + File.separator + knowledgeMeta.getDataStoragePath();
			}
			break;
		}
		case DATA_STORAGE_EXTERNAL_STORAGE: {
			String externalDataRootDir = this.getExternalDataRootPath(this.context);
			if (externalDataRootDir == null || externalDataRootDir.equals("")) {
			} else {
				fullPath = externalDataRootDir + File.separator + knowledgeMeta.getDataStoragePath();
			}
			break;
		}
		default:;
		}
		
		return fullPath;
	}

	/**
	 * Every non-empty name in md5.txt must hash to exactly the listed value. This comparison is
	 * case-sensitive, unlike the whole-file check in doInBackground. Names are resolved relative
	 * to unpackPathStr, and entries with an empty name or digest are skipped.
	 */
	public boolean isValidPack(String unpackPathStr) {
		boolean valid = false;
		String md5Filename = "md5.txt";
		File md5File = new File(unpackPathStr + File.separator + md5Filename);
		if (!md5File.exists()) {
			Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid unpackPathStr, no md5 file");
		} else {
			Map<String, String> md5s = this.readMd5(md5File.getAbsolutePath());
			if (md5s == null || md5s.size() <= 0) {
				Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid unpackPathStr, fail to read md5 file");
				return valid;
			} else {
				valid = true;
				Set<String> fileNames = md5s.keySet();
				for (String filename : fileNames) {
					if (filename == null || filename.equals("")) {
						continue;
					}
					String md5FromServer = md5s.get(filename);
					if (md5FromServer == null || md5FromServer.equals("")) {
						continue;
					}
					
					String fullFilePath = unpackPathStr + File.separator + filename;
					String md5FromApp = MD5.fileMD5(fullFilePath);
					if (md5FromApp == null || md5FromApp.equals("") || !md5FromApp.equals(md5FromServer)) {
						valid = false;
						break;
					}
				}
			}
		}
		return valid;
	}
	
	/**
	 * Splits each line on single spaces and maps the last field to the first. "abc123  a.zip" (two
	 * spaces) still yields a.zip→abc123, but a file name that contains a space is keyed by its
	 * last word only. Read errors are logged, and whatever was parsed before the error is
	 * returned, possibly an empty map.
	 */
	public Map<String, String> readMd5(String fullFilePath) {
		Map<String, String> map = new HashMap<String, String>();
		FileReader reader = null;
		BufferedReader br = null;
		try {
			reader = new FileReader(fullFilePath);
			br = new BufferedReader(reader);
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] fields = line.split(" ");
				if (fields != null && fields.length >= 2) {
					String filename = fields[fields.length - 1];
					String md5 = fields[0];
					map.put(filename, md5);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return map;
	}

/**
 * Looks for the data node as "<updateDataPath>/<dataId>", then as a sibling "<parent>/<dataId>".
 * It collapses a doubled "dataId/dataId" tail to a single segment, then hands the directory to
 * addOrReplaceData and reports APPLY_SUCC or APPLY_FAIL.
 */
private boolean updateLocalDataFiles(Context context, String updateDataPath, String dataId) {
	KnowledgeMetaManager theKnowledgeMetaManager = this.getKnowledgeMetaManager(context);
	boolean ret = false;
	if (theKnowledgeMetaManager == null) {
		return ret; 
	}
	
	try {
		File dataNodeFile = null;
		sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_IS_APPLYING, "0", 0, "", "");
		dataNodeFile = new File(updateDataPath + File.separator + dataId);
		if (!dataNodeFile.exists()) {
			dataNodeFile = new File(new File(updateDataPath).getParent() + File.separator + dataId);
		}
		// 再次检查修正路径
		if (dataNodeFile.getAbsolutePath().endsWith(dataId + File.separator + dataId)) {
			dataNodeFile = new File(dataNodeFile.getParent() + File.separator + dataId);
		}
		ret = addOrReplaceData(context, dataId, dataNodeFile);
	} catch (Exception e) {
		Log.e(TAG, "[updateLocalDataFiles()] error: " + e.getLocalizedMessage());
		e.printStackTrace();
		ret = false;
		packError = PackError.PACK_ERROR_APPLY_EXCEPTION;
		errorDetail = "error_" + e.getClass().getSimpleName();
	}   
	if (ret) {
		sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_SUCC, "100", 0, "", "");
	} else {
		String errorMessageForDev = packError.errorMessageForDev();
		if (errorDetail != null && !errorDetail.equals("")) {
			errorMessageForDev = errorMessageForDev + "_" + errorDetail;
		}
		sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_FAIL, "0", packError.errorCode(), errorMessageForDev, packError.errorMessageForUser());
	}
	return ret;
}
	
	/**
	 * Copies the data node directory to every meta row's location through copyDataNode and stops
	 * at the first copy that fails. A null or missing directory sets packError and returns without
	 * copying.
	 */
	private boolean addOrReplaceData(Context context, String dataId, File dataNodeDir) { 
		boolean ret = false;
		
		if (dataNodeDir == null) {
			Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " ignore data update, data node dir is null");
			packError = PackError.PACK_ERROR_APPLY_DATA_NODE_DIR_IS_NULL;
			errorDetail = "";
			return ret;
		}
		if (!dataNodeDir.exists()) {
			{
				Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " ignore data update, data node dir: " + dataNodeDir.getAbsolutePath() + " not exists");
				packError = PackError.PACK_ERROR_APPLY_DATA_NODE_DIR_NOT_EXIST;
				errorDetail = "";
				return ret;
			}
		}
		
		List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
		if (knowledgeMetas == null || knowledgeMetas.size() < 0) {
			Log.e(TAG, RunTimeUtil.getRunTimeInfo() + " ignore data update, failed to load knowledge metas for dataId: " + dataId);
			packError = PackError.PACK_ERROR_APPLY_NO_META;
			errorDetail = "";
			return ret;
		} else {
			ret = true;
			for (KnowledgeMeta knowledgeMeta : knowledgeMetas) {
				if (knowledgeMeta == null) {
					continue;
				}

				ret = copyDataNode(context, dataNodeDir.getAbsolutePath(), knowledgeMeta.getDataId(), knowledgeMeta.getDataStorageType(), knowledgeMeta.getDataStoragePath());
				
				if (!ret) {
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds "<root>/<dataId>_<millis>" for the chosen storage, e.g.
	 * ".../knowledge_data/abc_12345". When that root is unavailable it falls back to the internal
	 * root and to "<root>/<dataId>" with no timestamp.
	 */
	private String getKnowledgeDataParentPath(Context context, String dataId,
			KnowledgeDataDef.DataStorageType dataStorageType) {
		String toPath = null;
		switch (dataStorageType) {
		case DATA_STORAGE_INTERNAL_STORAGE: {
			String internalDataRootDir = getInternalDataRootPath(context);
			if (internalDataRootDir == null || internalDataRootDir.equals("")) {
			} else {
				toPath = internalDataRootDir + File.separator + dataId + "_" + System.currentTimeMillis();
			}
			break;
		}
		case DATA_STORAGE_EXTERNAL_STORAGE: {
			String externalDataRootDir = getExternalDataRootPath(context);
			if (externalDataRootDir == null || externalDataRootDir.equals("")) {
			} else {
				toPath = externalDataRootDir + File.separator + dataId + "_" + System.currentTimeMillis();
			}
			break;
		}
		default:;
		}
		
		if (toPath == null || toPath.equals("")) {
			dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
			String internalDataRootDir = getInternalDataRootPath(context);
			if (internalDataRootDir == null || internalDataRootDir.equals("")) {
			} else {
				toPath = internalDataRootDir + File.separator + dataId;
			}
		}
		
		// A path ending in "dataId/dataId" is passed through StringUtil.trim with the separator
		// plus dataId suffix.
		if (toPath != null && !toPath.equals("") && toPath.endsWith(dataId + File.separator + dataId)) {
			toPath = StringUtil.trim(toPath, File.separator + dataId);
		}
		
		return toPath;
	}
	
	/**
	 * The target is "<root>/<storage path>/<dataId>", or the internal "<root>/<dataId>" when the
	 * original root is unavailable. For root ".../knowledge_data", storage path "abc" and id
	 * "abc", the path ".../knowledge_data/abc/abc" gets trimmed. On success every meta row for the
	 * id is repointed to storage path dataId with the storage type actually used.
	 */
	private boolean copyDataNode(Context context, String updateKnowledgeDataPath, String originalDataId, KnowledgeDataDef.DataStorageType originalDataStorageType, String originalDataStoragePath) {
		
		boolean ret = false;
		
		KnowledgeDataDef.DataStorageType dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
		String fromPath = updateKnowledgeDataPath;
		String toPath = null;
		switch (originalDataStorageType) {
		case DATA_STORAGE_INTERNAL_STORAGE: {
			dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
			String internalDataRootDir = getInternalDataRootPath(context);
			if (internalDataRootDir == null || internalDataRootDir.equals("")) {
			} else {
				toPath = internalDataRootDir + File.separator + originalDataStoragePath + File.separator + originalDataId;
			}
			break;
		}
		case DATA_STORAGE_EXTERNAL_STORAGE: {
			dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_EXTERNAL_STORAGE;
			String externalDataRootDir = getExternalDataRootPath(context);
			if (externalDataRootDir == null || externalDataRootDir.equals("")) {
			} else {
				toPath = externalDataRootDir + File.separator + originalDataStoragePath + File.separator + originalDataId;
			}
			break;
		}
		default:;
		}
		
		if (toPath == null || toPath.equals("")) {
			dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
			String internalDataRootDir = getInternalDataRootPath(context);
			if (internalDataRootDir == null || internalDataRootDir.equals("")) {
			} else {
				toPath = internalDataRootDir + File.separator + originalDataId;
			}
		}
		if (toPath != null && !toPath.equals("")) {
			if (toPath.endsWith(originalDataId + File.separator + originalDataId)) {
				toPath = StringUtil.trim(toPath, File.separator + originalDataId);
			}
			
			File toFile = new File(toPath);
			boolean isNewData = false;
			if (!toFile.exists()) {
				isNewData = true;
			}
			
			// For a new target the data is copied in place. For an existing one it is copied to a
			// "-new" sibling, which is then swapped in by renaming the old directory to "-old" and
			// "-new" to the target. The live directory is never left half-copied.
			if (isNewData) {
				toFile.mkdirs();
				ret = DataUtil.copyFileOrDir(fromPath, toPath);
			} else {
				// Leftover "-old" and "-new" directories from an earlier interrupted run are
				// cleared first so that the copy and the renames start from empty.
				String toPathOld = toPath + "-old"; 
				File toFileOld = new File(toPathOld);
				if (toFileOld.exists()) {
					DataUtil.delete(toPathOld);
				}
				
				String toPathNew = toPath + "-new"; 
				File toFileNew = new File(toPathNew);
				if (toFileNew.exists()) {
					DataUtil.delete(toPathNew);
				}
				toFileNew.mkdirs();
				
				ret = DataUtil.copyFileOrDir(fromPath, toPathNew);
				if (ret) {
					toFile.renameTo(toFileOld);
					toFileNew.renameTo(toFile);
				}
				if (toFileOld.exists()) {
					DataUtil.delete(toPathOld);
				}
			}
			
			if (ret) {
				List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, originalDataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
				if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
				} else {
					for (KnowledgeMeta theKnowledgeMeta : knowledgeMetas) {
						if (theKnowledgeMeta == null) {
							continue;
						}
						theKnowledgeMeta.setDataStorageType(dataStorageType);
						theKnowledgeMeta.setDataStoragePath(originalDataId);
						KnowledgeMetaManager.saveLocalMeta(context, theKnowledgeMeta);
					}
				}
			} else {
				Log.e(TAG, "[copyDataNode()] failed"
						+ ", updateKnowledgeDataPath: " + updateKnowledgeDataPath
						+ ", originalDataId: " + originalDataId
						+ ", originalDataStorageType: " + originalDataStorageType
						+ ", originalDataStoragePath: " + originalDataStoragePath
						);
			}
		} else {
			Log.e(TAG, RunTimeUtil.getRunTimeInfo() + " failed to copy data node, could not find original data path");
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Always returns a path under the app's private files directory, whether or not that path
	 * exists yet.
	 */
	private String getInternalDataRootPath(Context context) {
		return context.getFilesDir() + File.separator + "knowledge_data";
	}
	
	/**
	 * Returns null unless external media is mounted. If getExternalFilesDir gives null, it builds
	 * "<external storage>/<package name>/knowledge_data" instead.
	 */
	private String getExternalDataRootPath(Context context) {
		String rootDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = context.getExternalFilesDir(null);
			if (f == null) {
				rootDir = Environment.getExternalStorageDirectory().getPath() + File.separator + context.getPackageName() + File.separator + "knowledge_data";
			} else {
				rootDir = f.getPath() + File.separator + "knowledge_data";
			}
		}
		return rootDir;
	}
	
	private KnowledgeMetaManager getKnowledgeMetaManager(Context context) {
		if (knowledgeMetaManager == null) {
			knowledgeMetaManager = KnowledgeMetaManager.getInstance(context);
		}
		return knowledgeMetaManager;
	}
	
	/**
	 * Statuses whose names start with "DATA_STATUS_DOWNLOAD_" are never forwarded from this task.
	 * Each update arrives as MSG_DATA_STATUS_CHANGED with a Bundle keyed data_id, data_status (the
	 * enum name), data_status_detail (a progress string such as "0" or "100"), error_code and the
	 * two error texts, where null becomes "". Delivery happens on the handler's own thread.
	 */
	private void sendMessage(String dataId, KnowledgeDataDef.DataStatus dataStatus, String dataStatusDetail, int errorCode, String errorMessageForDev, String errorMessageForUser) {
		if ((dataStatus.name().startsWith("DATA_STATUS_DOWNLOAD_"))) {
			return; 
		}
		
		if (this.outsideHandler == null) {
			return;
		}
		
		Message msg = this.outsideHandler.obtainMessage();
		msg.what = KnowledgeDataDef.MSG_DATA_STATUS_CHANGED;
		Bundle bundle = new Bundle();
		bundle.putString("data_id", dataId);
		bundle.putString("data_status", dataStatus.name());
		bundle.putString("data_status_detail", dataStatusDetail);
		bundle.putInt("error_code", errorCode);
		bundle.putString("error_message_for_dev", (errorMessageForDev == null ? "" : errorMessageForDev));
		bundle.putString("error_message_for_user", (errorMessageForUser == null ? "" : errorMessageForUser));
		msg.setData(bundle);
		this.outsideHandler.sendMessage(msg);
	}
	
}
