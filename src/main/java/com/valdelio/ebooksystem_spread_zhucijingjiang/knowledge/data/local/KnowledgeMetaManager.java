/*
 * Keeps the app's local records of downloadable knowledge data (books) in step with local storage
 * and with a remote metadata service, mostly through static helpers built on
 * KnowledgeMetaStorageHelper. Records are keyed by data id plus data type; saving merges an
 * incoming record with the stored ones, and status and availability queries read those records
 * back and check the data directory on disk. getRemoteMeta builds a form request from the current
 * user and app version, posts it, decodes the reply and maps the first entry onto a KnowledgeMeta,
 * which it returns without saving. The static lastError string is shared by every caller and holds
 * the reason for the most recent failure.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.DataDownloadRequestInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.ServerResponseForMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.StringUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class KnowledgeMetaManager
{
    private final static String TAG = KnowledgeMetaManager.class.getSimpleName();

    /**
     * Shared by all threads and callers; operations that report errors clear it at their start, so
     * read it right after the call that failed.
     */
    private static String lastError = "";

    /**
     * Set once by init; the lazy holder below creates the instance, and getInstance uses this flag
     * only to call init on first use.
     */
    private boolean inited = false;

    /**
     * The holder idiom builds the instance when SingletonHolder is first touched, which is the
     * first getInstance call, and the JVM's class initialisation makes that construction happen
     * once.
     */
    private static class SingletonHolder
    {
        private static final KnowledgeMetaManager INSTANCE = new KnowledgeMetaManager();
    }

    private KnowledgeMetaManager()
    {
    }

    /**
     * The context is passed on to init, which does not use it, so any context works here.
     */
    public static final KnowledgeMetaManager getInstance(Context context)
    {
        if (!SingletonHolder.INSTANCE.inited)
        {
            SingletonHolder.INSTANCE.init(context);
        }

        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns true without touching the instance or its inited flag.
     */
    public boolean releaseInstance(Context context)
    {
        return true;
    }

    private boolean init(Context context)
    {
        if(!inited)
        {
            inited = true;
        }

        return true;
    }

    /**
     * True when storage holds at least one record for the meta's data id and data type; all other
     * fields of the argument are ignored.
     */
    public static boolean localMetaExists(Context context, KnowledgeMeta knowledgeMeta)
    {
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaStorageHelper.queryKnowledgeMetas(context, knowledgeMeta.getDataId(), knowledgeMeta.getDataType());

        if(knowledgeMetas != null && knowledgeMetas.size() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns null when the file is missing or empty or does not decode as UTF-8 text; malformed
     * JSON makes Gson throw, and that exception reaches the caller.
     */
    public static KnowledgeMeta loadLocalMeta(Context context, String knowledgeMetaFilePath)
    {
        KnowledgeMeta knowledgeMeta = null;

        // paths with the asset prefix are read from the app's assets
        boolean isAsset = false;
        // For example, the prefix followed by meta.json becomes meta.json, which is then opened
        // from assets; any other path is read from internal storage.
        String strPrefixOfAsset = "file:///android_asset/";
        if(knowledgeMetaFilePath.startsWith(strPrefixOfAsset))
        {
            knowledgeMetaFilePath = knowledgeMetaFilePath.replaceFirst(strPrefixOfAsset, "");
            isAsset = true;
        }

        byte[] buf = null;
        if(isAsset)
        {
            buf = DataUtil.readFromAssets(context, knowledgeMetaFilePath);
        }
        else
        {
            buf = DataUtil.readFromInternalStorageWithFilePath(context, knowledgeMetaFilePath);
        }
        if(buf != null && buf.length > 0)
        {
            String strMeta = null;
            try
            {
                strMeta = new String(buf, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // An empty decoded string is treated like a missing file so that Gson is never handed
            // empty input.
            if(strMeta != null && !strMeta.equals(""))
            {
                Gson gson = new Gson();
                knowledgeMeta = gson.fromJson(strMeta, KnowledgeMeta.class);
            }
        }

        return knowledgeMeta;
    }

    /**
     * A category string of "0" or "1" filters by that level-one category, any other non-empty
     * string filters by DATA_CATEGORY_UNKNOWN, and a null or empty string passes null conditions
     * straight to the helper.
     */
    public static List<KnowledgeMeta> getLocalMetas(Context context, String dataCategoryStr)
    {
        Map<String, Object> conditions = null;
        if(dataCategoryStr != null && !dataCategoryStr.equals(""))
        {
            KnowledgeDataDef.DataCategory dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_UNKNOWN;
            if(dataCategoryStr.equalsIgnoreCase("0"))
            {
                dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_POSTGRADUATE;
            }
            else if(dataCategoryStr.equalsIgnoreCase("1"))
            {
                dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_TEACHER;
            }

            conditions = new HashMap<String, Object>();

            conditions.put("data_category_level_1", dataCategory);

        }

        return KnowledgeMetaStorageHelper.queryKnowledgeMetasByConditions(context, conditions);
    }

    public static List<KnowledgeMeta> getLocalMeta(Context context, String dataId, KnowledgeDataDef.DataType dataType)
    {
        return KnowledgeMetaStorageHelper.queryKnowledgeMetas(context, dataId, dataType);
    }

    /**
     * Returns false only for a null meta or a failed store write; a record that is skipped under
     * the download-success rule still returns true.
     */
    public static boolean saveLocalMeta(Context context, KnowledgeMeta knowledgeMeta)
    {
        // Cleared first so that any error left afterwards belongs to this save.
        setLastError("");

        boolean ret = true;
        if(knowledgeMeta == null)
        {
            ret = false;
        }
        else
        {
            boolean shouldSave = false;
            // A DOWNLOAD_SUCC record is stored only if some stored record for the same id and type
            // is still in a DATA_STATUS_DOWNLOAD_* state, so a success report cannot create a new
            // record or overwrite one that has moved past downloading. Every other status is
            // always saved.
            if(knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_SUCC)
            {
                List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, knowledgeMeta.getDataId(), knowledgeMeta.getDataType());
                if(knowledgeMetas != null && knowledgeMetas.size() > 0)
                {
                    for(KnowledgeMeta theKnowledgeMeta : knowledgeMetas)
                    {
                        if(theKnowledgeMeta != null)
                        {
                            if(theKnowledgeMeta.getDataStatus().name().startsWith("DATA_STATUS_DOWNLOAD_"))
                            {
                                shouldSave = true;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                shouldSave = true;
            }

            if(shouldSave)
            {
                // Blank version and storage fields in the incoming meta are filled from stored
                // records before saving, so a partial update keeps what is already known.
                String curVersion = knowledgeMeta.getCurVersion();
                long curVersionReleaseTime = knowledgeMeta.getCurVersionReleaseTime();
                KnowledgeDataDef.DataStorageType dataStorageType = knowledgeMeta.getDataStorageType();
                String dataStoragePath = knowledgeMeta.getDataStoragePath();

                List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, knowledgeMeta.getDataId(), knowledgeMeta.getDataType());
                if(knowledgeMetas != null && knowledgeMetas.size() > 0)
                {
                    for(KnowledgeMeta theKnowledgeMeta : knowledgeMetas)
                    {
                        // Once curVersion is taken from a stored record it is no longer empty, so
                        // the first stored record with a version wins, and its release time comes
                        // along even if the incoming meta had its own.
                        if((curVersion == null || curVersion.equals("")) && theKnowledgeMeta.getCurVersion() != null && !theKnowledgeMeta.getCurVersion().equals(""))
                        {
                            curVersion = theKnowledgeMeta.getCurVersion();
                            curVersionReleaseTime = theKnowledgeMeta.getCurVersionReleaseTime();
                        }

                        // Storage type and path are copied together so they always describe the
                        // same location, e.g. an incoming empty path with a stored internal/books
                        // pair saves internal/books.
                        if(((dataStoragePath == null || dataStoragePath.equals(""))) && theKnowledgeMeta.getDataStoragePath() != null && !theKnowledgeMeta.getDataStoragePath().equals(""))
                        {
                            dataStorageType = theKnowledgeMeta.getDataStorageType();
                            dataStoragePath = theKnowledgeMeta.getDataStoragePath();
                        }
                    }
                }

                knowledgeMeta.setCurVersion(curVersion);
                knowledgeMeta.setCurVersionReleaseTime(curVersionReleaseTime);
                knowledgeMeta.setDataStorageType(dataStorageType);
                knowledgeMeta.setDataStoragePath(dataStoragePath);

                ret = KnowledgeMetaStorageHelper.saveKnowledgeMeta(context, knowledgeMeta);
            }
        }

        return ret;
    }

    /**
     * Null entries are skipped. The loop stops at the first failed save, leaving later entries
     * unsaved, and returns that false; a null or empty list returns true.
     */
    public static boolean saveLocalMetas(Context context, List<KnowledgeMeta> knowledgeMetas)
    {
        boolean ret = true;
        if(knowledgeMetas != null && knowledgeMetas.size() > 0)
        {
            for(KnowledgeMeta knowledgeMeta : knowledgeMetas)
            {
                if(knowledgeMeta != null)
                {
                    ret = KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
                    if(!ret)
                    {
                        break;
                    }
                }
            }
        }

        return ret;
    }

    public static boolean deleteLocalMeta(Context context, KnowledgeMeta knowledgeMeta)
    {
        return KnowledgeMetaStorageHelper.deleteKnowledgeMeta(context, knowledgeMeta);
    }

    /**
     * Deletes every stored record for the id and type one by one; the per-record results are
     * ignored and the method always returns true.
     */
    public static boolean deleteLocalMeta(Context context, String dataId, KnowledgeDataDef.DataType dataType)
    {
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, dataType);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0)
        {
            for(KnowledgeMeta knowledgeMeta : knowledgeMetas)
            {
                if(knowledgeMeta != null)
                {
                    deleteLocalMeta(context, knowledgeMeta);
                }
            }
        }

        return true;
    }

    /**
     * Builds a JSON object string by hand from the first non-null record for the id and type, or
     * returns an empty string when there is none. Values are put between quotes as they are, and
     * book_cover comes from KnowledgeManager.
     */
    public static String getLocalDataStatus(Context context, String dataId, KnowledgeDataDef.DataType dataType)
    {
        StringBuilder dataStatusInJson = new StringBuilder();

        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaStorageHelper.queryKnowledgeMetas(context, dataId, dataType);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0)
        {
            for(KnowledgeMeta knowledgeMeta : knowledgeMetas)
            {
                if(knowledgeMeta != null)
                {
                    KnowledgeDataDef.DataStatus dataStatus = knowledgeMeta.getDataStatus();
                    String dataStatusDetail = knowledgeMeta.getDataStatusDetail();
                    if(dataStatusDetail == null)
                    {
                        dataStatusDetail = "";
                    }
                    dataStatusInJson.append("{");
                    dataStatusInJson.append("\"book_id\":").append("\"" + dataId + "\"");
                    dataStatusInJson.append(",\"book_status_name\":").append("\"" + dataStatus.name() + "\"");
                    String bookCover = KnowledgeManager.getInstance(context).getBookCover(context, dataId);
                    dataStatusInJson.append(",\"book_cover\":").append("\"" + bookCover + "\"");
                    dataStatusInJson.append(",\"book_status\":").append("\"" + dataStatus.statusName() + "\"");
                    dataStatusInJson.append(",\"book_status_detail\":").append("\"" + dataStatusDetail + "\"");
                    dataStatusInJson.append(",\"update_status\":").append("\"").append(knowledgeMeta.getDataUpdateStatus().statusName()).append("\"");
                    // Without a pending update, a record in any download, unpack, validate or
                    // apply step, APPLY_SUCC included, is reported unavailable; any other status
                    // is available only if the data directory exists on disk.
                    if(knowledgeMeta.getDataUpdateStatus() != KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE)
                    {
                        boolean bookAvail = true;
                        if(dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_WILL_DOWNLOAD
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_DOWNLOAD_PREPARING
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_WILL_UNPACK
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_IS_UNPACKING
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_WILL_VALIDATE
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_IS_VALIDATING
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_WILL_APPLY
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_IS_APPLYING
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_SUCC
                                )
                        {
                            bookAvail = false;
                        }
                        if(bookAvail)
                        {
                            bookAvail = localDataExists(context, dataId);
                        }
                        dataStatusInJson.append(",\"book_avail\":").append("\"").append(bookAvail ? "1" : "0").append("\"");
                    }
                    else
                    {
                        // With an update pending, the old copy counts as available only when the
                        // record is AVAIL or in one of the four failure states and its data is
                        // still on disk; every other status reports "0".
                        boolean bookAvail = false;
                        if(dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_FAIL
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_FAIL
                                || dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL
                                )
                        {
                            bookAvail = localDataExists(context, dataId);
                        }
                        dataStatusInJson.append(",\"book_avail\":").append("\"").append(bookAvail ? "1" : "0").append("\"");
                    }

                    dataStatusInJson.append("}");

                    // Only the first non-null record is reported, so the result is at most one
                    // object, not a list.
                    break;
                }
            }
        }

        return dataStatusInJson.toString();
    }

    /**
     * A direct pass-through to the storage helper; its result is returned unchanged.
     */
    public static boolean setLocalDataStatus(Context context, String dataId, KnowledgeDataDef.DataType dataType, KnowledgeDataDef.DataStatus dataStatus, String dataStatusDetail)
    {
        return KnowledgeMetaStorageHelper.setDataStatus(context, dataId, dataType, dataStatus, dataStatusDetail);
    }

    /**
     * Uses the application context because no context is passed in. Every stored record for the id
     * and type gets the new path and they are written back in one batch; the result of that write
     * is not checked, so this always returns true.
     */
    public static boolean setCoverImageLocalPath(String dataId, KnowledgeDataDef.DataType dataType, String localPathForBookCover)
    {
        boolean ret = true;

        Context context = App.getInstance().getApplicationContext();

        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, dataType);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0)
        {
            for(KnowledgeMeta knowledgeMeta : knowledgeMetas)
            {
                if(knowledgeMeta != null)
                {
                    knowledgeMeta.setCoverImageLocalPath(localPathForBookCover);
                }
            }
            KnowledgeMetaStorageHelper.saveKnowledgeMetas(context, knowledgeMetas);
        }

        return ret;
    }

    /**
     * The two collections are out parameters: the caller creates them, and this method fills them
     * in. On success headers ends up empty and data holds the form fields.
     */
    private static boolean prepareForHttpRequest(Context context
            , String dataId
            , String dataVersion
            , Map<String, String> headers //out
            , List<NameValuePair> data //out
    )
    {
        boolean ret = true;

        if(headers == null || data == null)
        {
            setLastError("Invalid headers or data");
            ret = false;
        }
        else
        {
            ret = prepareForHttpRequestPlain(context
                    , dataId
                    , dataVersion
                    , headers
                    , data);
        }

        return ret;
    }

    /**
     * The same null check is repeated here, so this method also stays correct when called on its
     * own.
     */
    private static boolean prepareForHttpRequestPlain(Context context
            , String dataId
            , String dataVersion
            , Map<String, String> headers
            , List<NameValuePair> data
    )
    {
        boolean ret = true;

        if(headers == null || data == null)
        {
            setLastError("Invalid headers or data");
            ret = false;
        }
        else
        {
            // When nobody is logged in, a fallback UserInfo with fixed credentials and no userId
            // is used, so g_user_id is sent as an empty string.
            UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);
            if(curUserInfo == null)
            {
                curUserInfo = new UserInfo();
                curUserInfo.username = "defaultuser";
                curUserInfo.password = "defaultpwd";
            }

            // Both collections are cleared before filling, so reusing them does not send duplicate
            // form fields.
            headers.clear();
            data.clear();

		    data.add(new BasicNameValuePair("user_agent", "android.zaxue.zaxue_android"));
	        data.add(new BasicNameValuePair("encrypt_method", "0"));
	        data.add(new BasicNameValuePair("encrypt_key_type", "0"));
	
	        String g_user_id = "";
	        if(curUserInfo != null && curUserInfo.userId != null)
	        {
	            g_user_id = curUserInfo.userId;
	        }
	        data.add(new BasicNameValuePair("g_user_id", g_user_id));
	
	        //add app_platform & app_version
	        data.add(new BasicNameValuePair("app_platform", "0"));
	        String versionName = DeviceUtil.getAppVersionName(context);
	        data.add(new BasicNameValuePair("app_version", versionName));
	
			// The version is set only when it is non-empty; otherwise the field keeps whatever
			// default DataDownloadRequestInfo gives it.
			DataDownloadRequestInfo dataDownloadRequestInfo = new DataDownloadRequestInfo();
            dataDownloadRequestInfo.dataId = dataId;
            if(dataVersion != null && !dataVersion.equals(""))
            {
                dataDownloadRequestInfo.dataVersion = dataVersion;
            }
	        Gson gson = new Gson();
            String jsonOfDataDownloadRequestInfo = gson.toJson(dataDownloadRequestInfo, DataDownloadRequestInfo.class);
            // The single request object is wrapped in brackets, so the data field carries a
            // one-element JSON array.
            jsonOfDataDownloadRequestInfo = "[" + jsonOfDataDownloadRequestInfo + "]";
	        data.add(new BasicNameValuePair("data", jsonOfDataDownloadRequestInfo));
	    }

        return ret;
    }

    /**
     * Returns null on any failure, with the reason in lastError. On success it returns a meta
     * filled from the first server entry, marked as downloading with detail "0", and does not save
     * it; the caller has to store it, for example through saveLocalMeta.
     */
    public static KnowledgeMeta getRemoteMeta(Context context, String dataId, String dataVersion, boolean mergeWithLocal)
    {
        KnowledgeMeta knowledgeMeta = null;

        // Cleared so that a stale message from an earlier call is never reported for this one.
        setLastError("");

        try
        {
            boolean ret = true;

            Map<String, String> headers = new HashMap<String, String>();
            List<NameValuePair> data = new LinkedList<NameValuePair>();
            ret = prepareForHttpRequest(context, dataId, dataVersion, headers, data);
            if(!ret || headers == null || data == null)
            {
                setLastError("Failed to prepare for http request");
                ret = false;
            }
            else
            {
                String url = "http://www.ebook-meta.example/index.php?c=book_meta_ctrl&m=get_book_meta";
                String serverResponseStr = WebUtil.httpPost(url, headers, data);
                if(serverResponseStr == null || serverResponseStr.equals(""))
                {
                    setLastError("Server response is null or empty");
                    ret = false;
                }
                else
                {
                    // Newlines are trimmed repeatedly until the reply neither starts nor ends with
                    // one, so Gson only sees the JSON body.
                    while(serverResponseStr.startsWith("\n") || serverResponseStr.endsWith("\n"))
                    {
                        serverResponseStr = StringUtil.trim(serverResponseStr, "\n");
                    }
                    Gson gson = new Gson();
                    ServerResponseForMeta response = gson.fromJson(serverResponseStr, ServerResponseForMeta.class);

                    if(response == null || response.dataStr == null || response.dataStr.equals(""))
                    {
                        setLastError("Server response has no data");
                        ret = false;
                    }
                    else
                    {
                        // A non-zero status is a server-side refusal; its user-facing message
                        // becomes lastError as it is, even if it is null.
                        if(response.status != 0)
                        {
                            ret = false;
                            setLastError(response.messageForUser);
                        }
                        else
                        {
                            // parseServerResponse fills metaInfoList from dataStr; the null check
                            // also covers encodings it does not handle, where the list is left
                            // unset.
                            if(!parseServerResponse(response) || response.metaInfoList == null)
                            {
                                ret = false;
                                setLastError("解析服务端响应失败: " + serverResponseStr);
                            }
                            else
                            {
                                ServerResponseForMeta.MetaInfo remoteMetaInfo = null;
                                // Only the first non-null entry is used; any further entries in
                                // the reply are ignored.
                                for(ServerResponseForMeta.MetaInfo metaInfo : response.metaInfoList)
                                {
                                    if(metaInfo != null)
                                    {
                                        remoteMetaInfo = metaInfo;
                                        break;
                                    }
                                }
                                if(remoteMetaInfo == null)
                                {
                                    setLastError("no remote meta info for data id: " + dataId);
                                    Log.e(TAG, getLastError());
                                    ret = false;
                                }
                                else
                                {
                                    if(mergeWithLocal)
                                    {
                                        // Merging starts from the first non-null stored
                                        // DATA_SOURCE record, so its local fields such as the
                                        // storage path survive while the remote values below
                                        // overwrite the rest. If the stored list contains only
                                        // nulls, knowledgeMeta stays null and the method returns
                                        // null.
                                        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                                        if(knowledgeMetas != null && knowledgeMetas.size() > 0)
                                        {
                                            for(KnowledgeMeta theKnowledgeMeta : knowledgeMetas)
                                            {
                                                if(theKnowledgeMeta != null)
                                                {
                                                    knowledgeMeta = theKnowledgeMeta;
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            knowledgeMeta = new KnowledgeMeta();
                                        }
                                    }
                                    else
                                    {
                                        knowledgeMeta = new KnowledgeMeta();
                                    }

                                    if(knowledgeMeta != null)
                                    {
                                        knowledgeMeta.setDataId(dataId);
                                        knowledgeMeta.setCurVersion(remoteMetaInfo.dataVersion);
                                        knowledgeMeta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING);
                                        knowledgeMeta.setDataStatusDetail("0");
                                        knowledgeMeta.setDataMeta(remoteMetaInfo.dataMeta);
                                        knowledgeMeta.setCoverImageUrl(remoteMetaInfo.coverUrl);
                                        // The mapping matches getLocalMetas: "0" is postgraduate,
                                        // "1" is teacher, and anything else, null included, is
                                        // UNKNOWN.
                                        KnowledgeDataDef.DataCategory dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_UNKNOWN;
                                        if(remoteMetaInfo.dataCategory != null && remoteMetaInfo.dataCategory.equalsIgnoreCase("0"))
                                        {
                                            dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_POSTGRADUATE;
                                        }
                                        else if(remoteMetaInfo.dataCategory != null && remoteMetaInfo.dataCategory.equalsIgnoreCase("1"))
                                        {
                                            dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_TEACHER;
                                        }
                                        knowledgeMeta.setDataCategoryLevel1(dataCategory);
                                        KnowledgeDataDef.DataReadType dataReadType = KnowledgeDataDef.DataReadType.DATA_READ_TYPE_UNKNOWN;
                                        // Only "partial_book", in any letter case, maps to a known
                                        // read type; every other value gives
                                        // DATA_READ_TYPE_UNKNOWN.
                                        if(remoteMetaInfo.dataReadType != null && remoteMetaInfo.dataReadType.equalsIgnoreCase("partial_book"))
                                        {
                                            dataReadType = KnowledgeDataDef.DataReadType.DATA_READ_TYPE_PARTIAL_BOOK;
                                        }
                                        knowledgeMeta.setDataReadType(dataReadType);
                                        knowledgeMeta.setHostDataId(remoteMetaInfo.hostDataId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            setLastError(e.toString());
            Log.i("LWX", e.getMessage() + " " + getLastError());
            // Any exception, including a Gson parse failure, discards a half-built meta so callers
            // never get one that was partly filled.
            knowledgeMeta = null;
        }

        return knowledgeMeta;
    }

    /**
     * Dispatches on the encryption method and key type; only 0/0 is decoded. For any other pair
     * ret stays true and metaInfoList is left untouched, so the caller's null check on the list
     * rejects the reply.
     */
    private static boolean parseServerResponse(ServerResponseForMeta response)
    {
        boolean ret = true;

        try
        {
            switch(response.encryptMethod)
            {
                case 0:
                    switch(response.encryptKeyType)
                    {
                        case 0:
                        {
                            ret = parseServerResponse_0_0(response);
                        }
                        break;
                    }
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "[parseServerResponse()] failed, error: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Decodes dataStr as a JSON array of MetaInfo into response.metaInfoList, changing the
     * response in place. An exception is logged and ret stays true, leaving the caller's null
     * check to decide.
     */
    private static boolean parseServerResponse_0_0(ServerResponseForMeta response)
    {
        boolean ret = true;

        try
        {
            if(response.encryptMethod == 0 && response.encryptKeyType == 0)
            {
                Gson gson = new Gson();
                response.metaInfoList = gson.fromJson(response.dataStr, new TypeToken<List<ServerResponseForMeta.MetaInfo>>(){}.getType());
                if(response.metaInfoList == null)
                {
                    setLastError("Server response has no data");
                    ret = false;
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "[parseServerResponse_0_0()] failed, error: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Collects each distinct non-empty data id across all stored records, in query order.
     * contains() runs a linear scan per record, and an exception returns whatever was gathered up
     * to that point.
     */
    public List<String> decideSearchableDataIds(Context context)
    {
        List<String> dataIds = new LinkedList<String>();

        try
        {
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaStorageHelper.queryKnowledgeMetasByConditions(context, null);
            if(knowledgeMetas != null && knowledgeMetas.size() > 0)
            {
                for(KnowledgeMeta knowledgeMeta : knowledgeMetas)
                {
                    if(knowledgeMeta != null)
                    {
                        if(knowledgeMeta.getDataId() != null && !knowledgeMeta.getDataId().equals(""))
                        {
                            if(!dataIds.contains(knowledgeMeta.getDataId()))
                            {
                                dataIds.add(knowledgeMeta.getDataId());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return dataIds;
    }

    /**
     * True only when the first non-null DATA_SOURCE record has a storage path and a data
     * subdirectory exists under root/storagePath/dataId. Unknown storage types, an unmounted
     * external store or any exception give false.
     */
    public static boolean localDataExists(Context context, String dataId)
    {
        boolean ret = false;

        try
        {
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaStorageHelper.queryKnowledgeMetas(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            if(knowledgeMetas != null && knowledgeMetas.size() > 0)
            {
                KnowledgeMeta targetKnowledgeMeta = null;
                for(KnowledgeMeta knowledgeMeta : knowledgeMetas)
                {
                    if(knowledgeMeta == null)
                    {
                        continue;
                    }

                    targetKnowledgeMeta = knowledgeMeta;
                    break;
                }

                if(targetKnowledgeMeta != null && targetKnowledgeMeta.getDataStoragePath() != null && !targetKnowledgeMeta.getDataStoragePath().equals(""))
                {
                    String dataPath = null;
                    switch(targetKnowledgeMeta.getDataStorageType())
                    {
                        case DATA_STORAGE_INTERNAL_STORAGE:
                        {
                            String internalDataRootDir = getInternalDataRootPath(context);
                            if(internalDataRootDir != null && !internalDataRootDir.equals(""))
                            {
                                dataPath = internalDataRootDir + File.separator + targetKnowledgeMeta.getDataStoragePath() + File.separator + targetKnowledgeMeta.getDataId();
                            }
                        }
                        break;

                        case DATA_STORAGE_EXTERNAL_STORAGE:
                        {
                            String externalDataRootDir = getExternalDataRootPath(context);
                            if(externalDataRootDir != null && !externalDataRootDir.equals(""))
                            {
                                dataPath = externalDataRootDir + File.separator + targetKnowledgeMeta.getDataStoragePath() + File.separator + targetKnowledgeMeta.getDataId();
                            }
                        }
                        break;

                        default:
                        {
                        }
                        break;
                    }
                    if(dataPath != null && !dataPath.equals(""))
                    {
                        // A storage path that already ends in the id gives a doubled ending such
                        // as root/books/b1/b1; that path goes to StringUtil.trim with the
                        // separator-plus-id suffix before the data directory is appended.
                        if(dataPath.endsWith(dataId + File.separator + dataId))
                        {
                            dataPath = StringUtil.trim(dataPath, File.separator + dataId);
                        }
                        String dataDirPath = dataPath + File.separator + "data";
                        File file = new File(dataDirPath);
                        if(file.exists())
                        {
                            ret = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The root is the knowledge_data folder inside the app's private files directory; no check is
     * made that it exists.
     */
    private static String getInternalDataRootPath(Context context)
    {
        return context.getFilesDir() + File.separator + "knowledge_data";
    }

    /**
     * Returns null unless external storage is mounted. When the app-specific external directory is
     * unavailable, it builds a path under the top-level external directory named after the
     * package.
     */
    private static String getExternalDataRootPath(Context context)
    {
        String ret = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File dir = context.getExternalFilesDir(null);
            if(dir == null)
            {
                ret = Environment.getExternalStorageDirectory().getPath() + File.separator + context.getPackageName() + File.separator + "knowledge_data";
            }
            else
            {
                ret = dir.getPath() + File.separator + "knowledge_data";
            }
        }

        return ret;
    }

    /**
     * Walks the directory tree and adds the paths of files whose names end in metaFilename.
     * Directories whose path contains "/." are skipped. When isIterative is false, the loop stops
     * at the first plain file it meets, whether or not that file matched. Results go into the list
     * that was passed in.
     */
    private boolean getLocalMetaFiles(String path, String metaFilename, boolean isIterative, List<String> metaFiles)
    {
        if(metaFiles == null)
        {
            metaFiles = new LinkedList<String>();
        }

        File mainFile = new File(path);
        File[] files = mainFile.listFiles();

        File f = null;
        // listFiles order is not defined, so in the non-iterative case which file stops the scan
        // depends on the file system.
        for(int i = 0; i < files.length; ++i)
        {
            f = files[i];
            if(f.isFile())
            {
                if(f.getPath().substring(f.getPath().length() - metaFilename.length()).equals(metaFilename))
                {
                    metaFiles.add(f.getPath());
                }

                if(!isIterative)
                {
                    break;
                }
            }
            else if(f.isDirectory() && f.getPath().indexOf("/.") == -1)
            {
                getLocalMetaFiles(f.getPath(), metaFilename, isIterative, metaFiles);
            }
        }

        return true;
    }

    /**
     * Static, so the value reflects the last failure from any caller on any thread, not just the
     * current one.
     */
    public static String getLastError()
    {
        return lastError;
    }

    public static void setLastError(String lastError)
    {
        KnowledgeMetaManager.lastError = lastError;
    }

}
