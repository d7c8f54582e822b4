/*
 * Keeps one process-wide manager for the app's local knowledge data (books). It registers bundled
 * metadata at first start, drives download, packaging, update and deletion, and answers lookups
 * with JSON strings built by hand. getInstance runs init once, and init starts a LooperThread
 * whose delegate sends download-manager events and data-status messages to the onDownload* and
 * onDataStatusChanged callbacks. Every background task (download, update, package, remote fetch)
 * gets that looper's handler, so its results come back to those callbacks, which turn stage
 * percentages into one overall percent and write the status into local metadata through
 * KnowledgeMetaManager. Deletion takes two steps: pending deletions are saved in a
 * SharedPreferences list before an async task removes the files, and startHouseKeeping runs that
 * list again after a restart.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppState;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppStateStorageHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.StudyDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Bean;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.CommonDownloadManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Conf;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.BookCoverUpdateAsyncTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.DataDownloadAsyncTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.DataPackageAsyncTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.DataUpdateAsyncTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.GetStuffFromRemoteTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.LooperThread;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.ProgressInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.AlarmManagerUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.TimeWatcher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Instance methods rely on looperThread and context, which only exist after init, so callers reach
 * them through getInstance; the static helpers work from any Context without the singleton.
 */
public class KnowledgeManager {

    private static final String TAG = KnowledgeManager.class.getSimpleName();
    /**
     * Key in the default SharedPreferences. initKnowledgeDataSync writes it after registering the
     * bundled metadata, and initKnowledgeData reads it through knowledgeDataInited, so
     * registration is skipped once the key holds true.
     */
    private static final String FLAG_KNOWLEDGE_DATA_INITED = "knowledgeDataInited";

    /**
     * Guards init so that getInstance starts only one LooperThread and schedules the repeating
     * update check only once for the life of the singleton.
     */
    private boolean inited = false;

    /**
     * Selects how initKnowledgeData runs the asset registration: SYNC on the calling thread, ASYNC
     * inside a DataInitAsyncTask, and NONE matches no case, so nothing is registered.
     */
    private DataInitMode dataInitMode = DataInitMode.DATA_INIT_MODE_NONE;
    /**
     * startCheckDataUpdateRepeat schedules the repeating update broadcast only while this is true.
     */
    private boolean shouldCheckDataUpdateRepeat = false;

    /**
     * Cached by getDownloadManager, which also points it back at this manager's looper handler on
     * every call so download events arrive at the delegate built in init.
     */
    private CommonDownloadManager knowledgeDownloadManager  = null;
    private KnowledgeMetaManager knowledgeMetaManager = null;
    private KnowledgeDataManager knowledgeDataManager = null;
    /**
     * The task fields hold only the most recently started task of each kind; starting another
     * replaces the reference without touching the previous task.
     */
    private DataDownloadAsyncTask dataDownloadAsyncTask = null;
    private DataUpdateAsyncTask dataUpdateAsyncTask = null;
    private DataPackageAsyncTask dataPackageAsyncTask = null;
    private KnowledgeDataLoader knowledgeDataLoader = null;
    private LooperThread looperThread = null;
    private LooperThread.LooperThreadDelegate looperThreadDelegate = null;
    private Context context = null;
    /**
     * Receives the data-init progress messages: what 1 at the start, 2 after each processed meta
     * file and 3 at the end, with the text under the "msg" key. While it is null,
     * postDataInitProgressMessage sends nothing.
     */
    public Handler dataInitProgressHandler = null;
    private GetStuffFromRemoteTask getStuffTask=null;
    /**
     * Progress per data id for fetches started by getOneBook; queryBookStatus2 answers from these
     * entries before it falls back to stored metadata status.
     */
    public HashMap<String, ProgressInfo> progressTable=new HashMap<String,ProgressInfo>();
    public ProgressInfo curProgress=null;
    /**
     * getOneBook starts a fetch only while this still holds the empty literal and sets it to the
     * requested id when it does, so at most one such fetch is started from here at a time.
     */
    public String curDataId="";
    public enum DataInitMode {
        DATA_INIT_MODE_NONE,
        DATA_INIT_MODE_SYNC,
        DATA_INIT_MODE_ASYNC
    }

    /**
     * Private so that the only instance is the one created by SingletonHolder.
     */
    private KnowledgeManager() {}

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this nested class, and
     * class initialization makes that creation happen once even with several threads.
     */
    private static class SingletonHolder {
        private static final KnowledgeManager INSTANCE = new KnowledgeManager() ;
    }

    /**
     * Only the first call's context is used for init; later calls return the same instance and
     * ignore their argument.
     */
    public static final KnowledgeManager getInstance(Context context) {
        if(!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }
        return SingletonHolder.INSTANCE ;
    }

    public boolean releaseInstance(Context context) {
        return true ;
    }

    private boolean init(Context context) {
        if(!inited) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity; startCheckDataUpdateRepeat and removePartialData
            // read this field.
            this.context = context.getApplicationContext();

            final Context appContext = context.getApplicationContext();
            // Runs on the LooperThread. Each download case reads the Bean serialized under "bean"
            // and drops the message when it is missing, so the callbacks can assume a non-null
            // bean.
            looperThreadDelegate = new LooperThread.LooperThreadDelegate() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch(msg.what) {
                            case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_READY: {
                                Bean bean = (Bean)msg.getData().getSerializable("bean");
                                if(bean != null) {
                                    KnowledgeManager.this.onDownloadReady(appContext, bean);
                                }
                                break ;
                            }
                            case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_DOWNLOADING: {
                                Bean bean = (Bean)msg.getData().getSerializable("bean");
                                if(bean != null) {
                                    KnowledgeManager.this.onDownloading(appContext, bean);
                                }
                                break ;
                            }
                            case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_PAUSE: {
                                Bean bean = (Bean) msg.getData().getSerializable("bean");
                                if (bean != null) {
                                    KnowledgeManager.this.onDownloadPause(appContext, bean);
                                }
                                break;
                            }
                            case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_COMPLETE: {
                                Bean bean = (Bean)msg.getData().getSerializable("bean");
                                if(bean != null) {
                                    KnowledgeManager.this.onDownloadComplete(appContext, bean);
                                }
                                break ;
                            }
                            case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL: {
                                Bean bean = (Bean)msg.getData().getSerializable("bean");
                                if(bean != null) {
                                    // Failure messages also carry an error code and two texts, one
                                    // for logs and statistics and one meant for users.
                                    int errorCode = msg.getData().getInt("error_code");
                                    String errorMessageForDev = msg.getData().getString("error_message_for_dev");
                                    String errorMessageForUser = msg.getData().getString("error_message_for_user");
                                    KnowledgeManager.this.onDownloadFail(appContext, bean, errorCode
                                            , errorMessageForDev
                                            , errorMessageForUser);
                                }
                                break ;
                            }
                            case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_CANCEL: {
                                Bean bean = (Bean)msg.getData().getSerializable("bean");
                                if(bean != null) {
                                    KnowledgeManager.this.onDownloadCancel(appContext, bean);
                                }
                                break ;
                            }
                            case Conf.MSG_DOWNLOAD_PROGRESS_CHANGED: {
                                Bean bean = (Bean)msg.getData().getSerializable("bean");
                                if(bean != null) {
                                    KnowledgeManager.this.onDownloadProgress(appContext, bean);
                                }
                                break ;
                            }
                            // Data-status messages come from the update, package and fetch tasks,
                            // which were handed the looper handler. The status arrives as an enum
                            // constant name and is turned back into the enum here.
                            case KnowledgeDataDef.MSG_DATA_STATUS_CHANGED: {
                                Bundle bundle = msg.getData();
                                String dataId = bundle.getString("data_id");
                                String dataStatusName = bundle.getString("data_status");
                                // valueOf throws for a null or unknown name; the outer catch then
                                // prints the trace and the status change is dropped.
                                KnowledgeDataDef.DataStatus dataStatus = KnowledgeDataDef.DataStatus.valueOf(dataStatusName);
                                String dataStatusDetail = bundle.getString("data_status_detail");
                                int errorCode = bundle.getInt("error_code");
                                String errorMessageForDev = bundle.getString("error_message_for_dev");
                                String errorMessageForUser = bundle.getString("error_message_for_user");
                                KnowledgeManager.this.onDataStatusChanged(appContext, dataId, dataStatus, dataStatusDetail, errorCode, errorMessageForDev, errorMessageForUser);
                                break ;
                            }

                            // Lets background tasks show a toast through this looper. A duration
                            // of "long" in any letter case gives LENGTH_LONG; anything else, null
                            // included, gives LENGTH_SHORT.
                            case KnowledgeDataDef.MSG_SHOW_TOAST: {
                                Bundle bundle = msg.getData();
                                bundle.getString("data_id");
                                String message = bundle.getString("message");
                                String duration = bundle.getString("duration");
                                boolean isDurationLong = false;
                                if(duration != null && duration.equalsIgnoreCase("long")) {
                                    isDurationLong = true;
                                }
                                if(isDurationLong) {
                                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                                }
                                break ;
                            }

                            default:
                                break ;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The thread must be started before any task asks for getLooperHandler(), because
            // every task and the download manager post their results to that handler.
            looperThread = new LooperThread(looperThreadDelegate);
            looperThread.start();

            // Called only after this.context has been set above, because
            // startCheckDataUpdateRepeat passes that field to the alarm utility.
            startCheckDataUpdateRepeat();

            inited = true;
        }
        return true ;
    }

    /**
     * Returns false when the key has never been written, e.g. on a fresh install.
     */
    public boolean knowledgeDataInited(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(FLAG_KNOWLEDGE_DATA_INITED, false);
    }

    private boolean updateInitKnowledgeDataFlag(Context context, boolean knowledgeDataInited) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(FLAG_KNOWLEDGE_DATA_INITED, knowledgeDataInited);
        // commit writes synchronously, so the flag is stored before initKnowledgeDataSync returns.
        edit.commit();
        return true;
    }

    /**
     * Gives STUDY_TYPE_UNKNOWN when no app state is stored or reading it throws.
     */
    public static StudyDef.StudyType getCurStudyType(Context context) {
        StudyDef.StudyType studyType = StudyDef.StudyType.STUDY_TYPE_UNKNOWN;
        try {
            AppState curState = AppStateStorageHelper.getCurAppState(context);
            if(curState != null) {
                studyType = curState.curStudyType;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return studyType;
    }

    /**
     * Maps a string onto the StudyType constant whose studyTypeValue() equals it. A null,
     * unmatched or UNKNOWN-valued string gives false and stores nothing; on a match the enum
     * overload stores the type and its result is returned.
     */
    @JavascriptInterface
    public static boolean setCurStudyType(Context context, String studyTypeStr) {
        boolean ret = true;
        try {
            StudyDef.StudyType targetStudyType = StudyDef.StudyType.STUDY_TYPE_UNKNOWN;
            StudyDef.StudyType[] allStudyTypes = StudyDef.StudyType.values();
            for(StudyDef.StudyType studyType: allStudyTypes) {
                if(studyTypeStr != null && studyTypeStr.equals(studyType.studyTypeValue())) {
                    targetStudyType = studyType;
                }
            }
            if(targetStudyType == StudyDef.StudyType.STUDY_TYPE_UNKNOWN) {
                ret = false;
            } else {
                ret = setCurStudyType(context, targetStudyType);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Creates a fresh state with id "cur_state" when none is stored, then overwrites only
     * curStudyType and saves the whole state. It returns false only when loading or saving throws.
     */
    public static boolean setCurStudyType(Context context, StudyDef.StudyType studyType) {
        boolean ret = true;
        try {
            AppState curState = AppStateStorageHelper.getCurAppState(context);
            if(curState == null) {
                curState = new AppState();
                curState.stateId = "cur_state";
            }
            curState.curStudyType = studyType;
            AppStateStorageHelper.saveAppState(context, curState);
        } catch(Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Builds a JSON array string for the books of one category, one object per non-null meta,
     * joined by commas through the isFirst flag. If an exception stops the loop, the closing "]"
     * is still appended and the text built so far is returned.
     */
    public String getBookList(Context context, String bookCategory) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        try {
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMetas(context, bookCategory);
            if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
                boolean isFirst = true;
                for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                    if(knowledgeMeta != null) {
                        if(isFirst) {
                            isFirst = false;
                        } else {
                            sb.append(",");
                        }
                        StringBuilder json = new StringBuilder();
                        json.append("{");
                        // Values are written between quotes as they are, with no escaping, so ids,
                        // statuses and paths are expected to hold no quote characters.
                        json.append("\"book_id\":").append("\"").append(knowledgeMeta.getDataId()).append("\"");

                        json.append(",\"book_category\":").append("\"").append(knowledgeMeta.getDataCategoryLevel1().categoryValue()).append("\"");

                        // getBookCover may also start a cover download task as a side effect, so
                        // listing books can trigger network work for books that have no cover yet.
                        String bookCover = KnowledgeManager.getInstance(context).getBookCover(context, knowledgeMeta.getDataId());
                        json.append(",\"book_cover\":").append("\"" + bookCover + "\"");

                        json.append(",\"book_status\":").append("\"" + knowledgeMeta.getDataStatus().statusName() + "\"");
                        String dataStatusDetail = knowledgeMeta.getDataStatusDetail();
                        if(dataStatusDetail == null) {
                            dataStatusDetail = "";
                        }
                        json.append(",\"book_status_detail\":").append("\"" + dataStatusDetail + "\"");
                        json.append(",\"update_status\":").append("\"").append(knowledgeMeta.getDataUpdateStatus().statusName()).append("\"");
                        // "book_avail" is "1" or "0" depending on whether KnowledgeMetaManager
                        // finds the book's data on the device, separate from the recorded status.
                        boolean dataExists = KnowledgeMetaManager.localDataExists(context, knowledgeMeta.getDataId());
                        json.append(",\"book_avail\":").append("\"").append(dataExists?"1":"0").append("\"");

                        json.append(",\"cur_version\":").append("\"").append(knowledgeMeta.getCurVersion()).append("\"");
                        json.append(",\"book_read_type\":").append("\"").append(knowledgeMeta.getDataReadType().readTypeName()).append("\"");
                        json.append(",\"complete_book_id\":").append("\"").append(knowledgeMeta.getHostDataId()).append("\"");
                        // The meta object goes in as raw Gson output with no surrounding quotes,
                        // so "book_meta_json" is a nested JSON value, not a string.
                        json.append(",\"book_meta_json\":").append(new Gson().toJson(knowledgeMeta.getDataMeta()));
                        json.append("}");
                        sb.append(json);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns a URL for the cover image of the book's first non-null source meta. A missing cover
     * or the bundled default cover also starts BookCoverUpdateAsyncTask, so a later call may find
     * the downloaded image.
     */
    public String getBookCover(Context context, String bookId) {
        String coverImagePath = null;
        try {
            KnowledgeMeta targetKnowledgeMeta = null;
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, bookId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
                for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                    if(knowledgeMeta != null) {
                        targetKnowledgeMeta = knowledgeMeta;
                        break;
                    }
                }
            }
            if(targetKnowledgeMeta != null) {
                coverImagePath = targetKnowledgeMeta.getCoverImageLocalPath();
                if(coverImagePath == null || coverImagePath.equals("file:///android_asset/default_pages/default_book_cover.png")) {
                    startBookCoverTask(context, bookId);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(coverImagePath == null || coverImagePath.equals("")) {
            coverImagePath = "file:///android_asset/default_pages/default_book_cover.png";
        } else {
            String filePrefix = "file://";
            if(coverImagePath != null && !coverImagePath.equals("") && !coverImagePath.startsWith(filePrefix)) {
                coverImagePath = filePrefix + coverImagePath;
            }
        }

        Log.d(TAG, "[getBookCover()] coverImagePath: " + coverImagePath);

        return coverImagePath;
    }

    /**
     * Takes a JSON array of data ids such as ["a","b"]; the length check asks for at least the two
     * characters of "[]". Only metas whose status passes shouldRemove are deleted, so downloads or
     * unpacks in progress keep their records and files. Returns false only when parsing or
     * deleting throws.
     */
    public boolean removeLocalBooks(Context context, String bookIdsInJson) {
        boolean ret = true;
        try {
            if(bookIdsInJson != null && !bookIdsInJson.equals("") && bookIdsInJson.length() >= 2) {
                Gson gson = new Gson();
                String[] dataIds = gson.fromJson(bookIdsInJson, String[].class);
                if(dataIds != null && dataIds.length > 0) {
                    List<DataDeleteInfo> dataDeleteInfoList = new LinkedList<>();
                    for(String dataId: dataIds) {
                        if(dataId != null && !dataId.equals("")) {
                            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                            if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
                                for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                                    if(shouldRemove(knowledgeMeta)) {
                                        // The meta record is removed at once, while the files are
                                        // only queued; the loader's in-memory index is dropped as
                                        // well, so lookups stop finding the book before its files
                                        // are gone.
                                        KnowledgeMetaManager.deleteLocalMeta(context, knowledgeMeta);
                                        DataDeleteInfo dataDeleteInfo = new DataDeleteInfo(knowledgeMeta.getDataId()
                                                , knowledgeMeta.getDataStorageType()
                                                , knowledgeMeta.getDataStoragePath()
                                                , true);
                                        dataDeleteInfoList.add(dataDeleteInfo);
                                        KnowledgeDataLoader loader = getKnowledgeDataLoader(context);
                                        if(loader != null) {
                                            loader.removeIndexFromMemory(context, knowledgeMeta.getDataId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The pending list is saved, merged with earlier entries, before the async
                    // deletion starts. If the process dies mid-delete, startHouseKeeping finds the
                    // entries again and retries.
                    saveDeleteInfoList(context, dataDeleteInfoList, true);
                    deleteDataList(context, dataDeleteInfoList);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Meant for app start: it first resets work that was interrupted, then runs again any deletion
     * left in the saved pending list. It always returns true and only prints exceptions.
     */
    public static boolean startHouseKeeping(Context context) {
        try {
            resetUnfinishedDownloadOrUpdate(context);
            List<DataDeleteInfo> dataDeleteInfoList = getDeleteInfoList(context);
            if(dataDeleteInfoList != null && dataDeleteInfoList.size() > 0) {
                deleteDataList(context, dataDeleteInfoList);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * SharedPreferences file and key holding the pending-deletion list as Gson JSON of a
     * LinkedList<DataDeleteInfo>.
     */
    private static String dataDeletePreferenceFileName = "data_delete_info";
    private static String dataDeleteInfoListPreferenceKey = "data_delete_info_list";
    /**
     * Returns null, not an empty list, when nothing is stored or the JSON cannot be parsed, so
     * every caller checks for null.
     */
    public static List<DataDeleteInfo> getDeleteInfoList(Context context) {
        List<DataDeleteInfo> dataDeleteInfoList = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(dataDeletePreferenceFileName, Context.MODE_PRIVATE);
            String json = sp.getString(dataDeleteInfoListPreferenceKey, "");
            if(json != null && !json.equals("")) {
                Gson gson = new Gson();
                dataDeleteInfoList = gson.fromJson(json, new TypeToken<LinkedList<DataDeleteInfo>>(){}.getType());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dataDeleteInfoList;
    }

    /**
     * Writes the given list as the new pending list. With merge, stored entries not already in the
     * list (by DataDeleteInfo.equals through contains) are appended to the caller's own list
     * object, e.g. new [A] plus stored [B] is saved as [A, B]. A null list becomes empty, so a
     * null list with merge false clears the stored list.
     */
    public static boolean saveDeleteInfoList(Context context, List<DataDeleteInfo> dataDeleteInfoList, boolean merge) {
        if(dataDeleteInfoList == null) {
            dataDeleteInfoList = new LinkedList<>();
        }
        if(merge) {
            List<DataDeleteInfo> originalDataDeleteInfoList = getDeleteInfoList(context);
            if(originalDataDeleteInfoList != null && originalDataDeleteInfoList.size() > 0) {
                for (DataDeleteInfo dataDeleteInfo : originalDataDeleteInfoList) {
                    if (dataDeleteInfo != null && !dataDeleteInfoList.contains(dataDeleteInfo)) {
                        dataDeleteInfoList.add(dataDeleteInfo);
                    }
                }
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(dataDeleteInfoList, new TypeToken<LinkedList<DataDeleteInfo>>(){}.getType());
        SharedPreferences sp = context.getSharedPreferences(dataDeletePreferenceFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(dataDeleteInfoListPreferenceKey, json);
        editor.commit();

        return true;
    }

    /**
     * Drops every stored entry whose dataId equals the given one and writes the rest back. A null
     * entry or id, or an empty stored list, leaves storage untouched.
     */
    public static boolean removeDeleteInfo(Context context, DataDeleteInfo dataDeleteInfoToRemove) {
        if(dataDeleteInfoToRemove != null && dataDeleteInfoToRemove.dataId != null) {
            List<DataDeleteInfo> dataDeleteInfoList = getDeleteInfoList(context);
            if (dataDeleteInfoList != null && dataDeleteInfoList.size() > 0) {
                Iterator<DataDeleteInfo> itr = dataDeleteInfoList.listIterator();
                while (itr.hasNext()) {
                    DataDeleteInfo dataDeleteInfo = itr.next();
                    if (dataDeleteInfo != null) {
                        if(dataDeleteInfo.dataId != null) {
                            if(dataDeleteInfo.dataId.equals(dataDeleteInfoToRemove.dataId)) {
                                itr.remove();
                            }
                        }
                    }
                }

                Gson gson = new Gson();
                String json = gson.toJson(dataDeleteInfoList, new TypeToken<LinkedList<DataDeleteInfo>>() {
                }.getType());
                SharedPreferences sp = context.getSharedPreferences(dataDeletePreferenceFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(dataDeleteInfoListPreferenceKey, json);
                editor.commit();
            }
        }
        return true;
    }

    /**
     * Starts getting one book onto the device. Data already downloading or queued returns true
     * with no change. Otherwise a placeholder meta is made if needed, the local meta is replaced
     * with the remote one, and the download and the cover task are started. Any failure leaves the
     * meta marked DOWNLOAD_FAIL.
     */
    public boolean fetchBookToLocal(Context context, String dataId) {
        CommonDownloadManager theDownloadManager = CommonDownloadManager.getInstance(context, null);

        boolean ret = true;

        if(theDownloadManager.isDownloading(dataId)) {
            ret = true;
            Log.w(TAG, "[addBookToLocal()] refused to add to local for data " + dataId + ", since it is downloading");
        } else if(theDownloadManager.isWaiting(dataId)) {
            ret = true;
            Log.w(TAG, "[addBookToLocal()] refused to add to local for data " + dataId + ", since it is waiting to download");
        } else {
            // The placeholder must exist before the remote meta is fetched so that later status
            // writes find a record even when the remote fetch fails.
            prepareDbBeforeDownload(context, dataId);

            boolean metaUpdateRet = updateLocalMetaAccordingToRemote(context, dataId);
            if(!metaUpdateRet) {
                Log.e(TAG, "[addBookToLocal()] failed to update local meta according to the remote for data id " + dataId);
                // The toast text appends KnowledgeMetaManager.getLastError() in parentheses when
                // it is non-empty.
                if(context != null) {
                    String errorMessage = "启动下载失败, 无法获取书籍描述信息";
                    String errorDetail = KnowledgeMetaManager.getLastError();
                    if(errorDetail != null && !errorDetail.equals("")) {
                        errorMessage += "(" + errorDetail + ")";
                    }
                    Toast.makeText(context.getApplicationContext(), errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
                ret = false;
            } else {
                if(ret) {
                    KnowledgeMetaManager.setLocalDataStatus(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, "0");
                }

                // startDownload runs its own downloading/waiting check and placeholder step again,
                // then posts the download task to the looper handler, so this method returns
                // before any data arrives.
                boolean downloadRet = startDownload(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                if(!downloadRet) {
                    Log.e(TAG, "[addBookToLocal()] failed to start download for data id " + dataId);
                    ret = false;
                } else {
                    startBookCoverTask(context, dataId);
                }
            }
        }

        // Every failed path ends here, so the book shows a failed status with detail "0" and does
        // not stay marked as downloading.
        if(!ret) {
            KnowledgeMetaManager.setLocalDataStatus(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0");
        }

        return ret;
    }

    /**
     * Only acts when no source meta exists for the id, so a stored record is never overwritten.
     * The placeholder's level-1 category follows the current study type: POSTGRADUATE and TEACHER
     * map to their categories, anything else to DATA_CATEGORY_UNKNOWN.
     */
    private void prepareDbBeforeDownload(Context context, String dataId) {
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if(knowledgeMetas == null || knowledgeMetas.size() <= 0) {
            KnowledgeMeta knowledgeMeta = new KnowledgeMeta();
            knowledgeMeta.setDataId(dataId);
            KnowledgeDataDef.DataCategory dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_UNKNOWN;
            StudyDef.StudyType studyType = getCurStudyType(context);
            if (studyType == StudyDef.StudyType.STUDY_TYPE_POSTGRADUATE) {
                dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_POSTGRADUATE;
            } else if(studyType == StudyDef.StudyType.STUDY_TYPE_TEACHER) {
                dataCategory = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_TEACHER;
            }
            knowledgeMeta.setDataCategoryLevel1(dataCategory);
            knowledgeMeta.setDataType(KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            knowledgeMeta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING);
            knowledgeMeta.setDataStatusDetail("0");
            KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
        }
    }

    /**
     * Starts BookCoverUpdateAsyncTask with the first non-null meta's id and cover URL and returns
     * at once; false means no meta was found and nothing was started.
     */
    private boolean startBookCoverTask(Context context, String bookId) {
        boolean started = false;
        KnowledgeMeta targetKnowledgeMeta = null;
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, bookId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
            for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                if(knowledgeMeta != null) {
                    targetKnowledgeMeta = knowledgeMeta;
                    break;
                }
            }
        }
        if(targetKnowledgeMeta != null) {
            BookCoverUpdateAsyncTask task = new BookCoverUpdateAsyncTask(context, targetKnowledgeMeta.getDataId(), targetKnowledgeMeta.getCoverImageUrl());
            task.execute();
            started = true;
        }
        return started;
    }

    /**
     * Returns the asset decoded as UTF-8, or null for a null context, a missing or empty asset, or
     * a decoding error.
     */
    private String readFromAssets(Context context, String filename) {
        String data = null;
        if(context != null) {
            byte[] content = DataUtil.readFromAssets(context, filename);
            if (content != null && content.length > 0) {
                data = null;
                try {
                    data = new String(content, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Starts a remote fetch for one data id through GetStuffFromRemoteTask, which receives this
     * manager and the looper handler. An empty id returns false, and so does a call while
     * curDataId is already set. A new ProgressInfo is reset and stored under the id before the
     * task starts, so queryBookStatus2 can report it at once.
     */
    public boolean getOneBook(Context context,  String dataId) {
        String msg = "succ";
        boolean ret = true;

        if("".equals(dataId)) {
            msg = "dataId is empty";
            ret = false;
        } else if(curDataId == "") {
            curDataId = dataId;
            ProgressInfo progress=new ProgressInfo();
            progress.reset();
            progressTable.put(curDataId, progress);
            curProgress=progressTable.get(curDataId);

            getStuffTask = new GetStuffFromRemoteTask(context.getApplicationContext(), this, dataId, "", looperThread.getLooperHandler());
            getStuffTask.execute("");

            // The start statistic is sent as soon as the task is queued, not when it finishes.
            StatisticsManager.sendStaticsForStartDownload(dataId);
        } else {
            msg = "some task is running, please wait";
            ret = false;
        }
        Log.i("LWX", "getOneBook start:" + msg);
        return ret;
    }

    public String getDataPathById(Context context,  String dataId) {
        String dataPath = null;
        KnowledgeMetaManager theKnowledgeMetaManager = this.getKnowledgeMetaManager(context);
        if (theKnowledgeMetaManager == null) {
            dataPath = null;
        } else {
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
                KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
                if(knowledgeMeta != null && knowledgeMeta.getDataStoragePath() != null && !knowledgeMeta.getDataStoragePath().equals("")) {
                    dataPath = knowledgeMeta.getDataStoragePath();
                    String prefix = "";
                    switch (knowledgeMeta.getDataStorageType()) {
                        case DATA_STORAGE_APP_ASSETS:
                            prefix = "file:///android_asset";
                            break;
                        case DATA_STORAGE_INTERNAL_STORAGE:
                            prefix = context.getFilesDir() + File.separator + "knowledge_data";
                            break;
                        case DATA_STORAGE_EXTERNAL_STORAGE:
                            prefix = context.getExternalFilesDir(null) + File.separator + "knowledge_data";
                            break;
                        default:
                            break;
                    }
                    // An unknown storage type leaves the prefix empty; every string starts with
                    // "", so such a path is used unchanged.
                    if (!knowledgeMeta.getDataStoragePath().startsWith(prefix)) {
                        dataPath = prefix + File.separator + knowledgeMeta.getDataStoragePath();
                    }
                    File file = new File(dataPath);
                    boolean exists = file.exists();
                    String assetPrefix = "file:///android_asset/";
                    if (dataPath.startsWith(assetPrefix)) {
                        // an asset folder is no file on the device; it exists when it lists entries
                        try {
                            exists = context.getAssets().list(dataPath.substring(assetPrefix.length())).length > 0;
                        } catch (IOException e) {
                            exists = false;
                        }
                    }
                    if (!exists) {
                        dataPath = null;
                    } else {
                        String filePrefix = "file://";
                        if(dataPath != null && !dataPath.equals("") && !dataPath.startsWith(filePrefix)) {
                            dataPath = filePrefix + dataPath;
                        }
                    }
                }
            }
        }
        return dataPath;
    }

    public String getDataById(Context context, String dataId){
        return getLocalData(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
    }

    /**
     * Runs one query against every data id KnowledgeMetaManager marks searchable and merges the
     * results without duplicates, in the order first seen. Returns null when no meta manager or
     * loader is available or nothing is searchable, and an empty list when no data matched.
     */
    public List<String> searchData(Context context, String searchId){

        List<String> searchResult = null;
        KnowledgeMetaManager theKnowledgeMetaManager = this.getKnowledgeMetaManager(context);
        if (theKnowledgeMetaManager != null) {
            List<String> searchableDataIds = theKnowledgeMetaManager.decideSearchableDataIds(context);
            if(searchableDataIds != null && searchableDataIds.size() > 0){
                KnowledgeDataLoader dataLoader = this.getKnowledgeDataLoader(context);
                if (dataLoader != null) {
                    searchResult =  new LinkedList<String>();
                    for(String dataId : searchableDataIds){
                        List<String> datas = dataLoader.getDataByIdAndQueryId(context, dataId, searchId);
                        if(datas != null && datas.size() > 0){
                            for(String data : datas){
                                if(searchResult.contains(data) == false){
                                    searchResult.add(data);
                                }
                            }
                        }
                    }
                }
            }
        }

        return searchResult;
    }

    /**
     * Returns the first non-empty string the loader yields for the pair, or "" when there is none
     * or no loader.
     */
    public String getDataByIdAndQueryId(Context context, String dataID, String queryID){
        String result = "";
        KnowledgeDataLoader dataLoader = this.getKnowledgeDataLoader(context);
        if(dataLoader != null){
            List<String> dataList = dataLoader.getDataByIdAndQueryId(context, dataID, queryID);
            if(dataList != null) {
                for(String data : dataList){
                    if(data != null && !data.equals("")){
                        result = data;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The getters below create their collaborator on first use and cache it in the matching field
     * for the rest of the singleton's life.
     */
    private KnowledgeMetaManager getKnowledgeMetaManager(Context context) {
        if(knowledgeMetaManager == null) {
            knowledgeMetaManager = KnowledgeMetaManager.getInstance(context);
        }
        return knowledgeMetaManager;
    }

    private KnowledgeDataManager getKnowledgeDataManager(Context context) {
        if(knowledgeDataManager == null) {
            knowledgeDataManager = KnowledgeDataManager.getInstance(context);
        }
        return knowledgeDataManager;
    }

    private KnowledgeDataLoader getKnowledgeDataLoader(Context context) {
        if(knowledgeDataLoader == null) {
            knowledgeDataLoader = KnowledgeDataLoader.getInstance();
        }
        return knowledgeDataLoader;
    }

    /**
     * Returns false without sending anything while no progress handler has been set by
     * initKnowledgeData.
     */
    private boolean postDataInitProgressMessage(Context context, int what, String msg) {
        if (dataInitProgressHandler == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        Message message = dataInitProgressHandler.obtainMessage(what);
        message.setData(bundle);
        dataInitProgressHandler.sendMessage(message);
        return true;
    }

    /**
     * Uses only the first meta found for the id and type; null when there is none or no data
     * manager.
     */
    public String getLocalData(Context context, String dataId, KnowledgeDataDef.DataType dataType) {
        String dataValue = null;
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, dataType);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
            KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
            if (knowledgeMeta != null) {
                KnowledgeDataManager theKnowledgeDataManager = this.getKnowledgeDataManager(context);
                if (theKnowledgeDataManager != null) {
                    dataValue = theKnowledgeDataManager.getLocalData(context, knowledgeMeta);
                }
            }
        }
        return dataValue;
    }

    /**
     * Registers every meta file listed in the asset "knowledge.index", one relative path per
     * non-empty line. The file is read twice: once to count lines so progress can be a percentage,
     * then to load and save each meta. Start and end messages are posted even when reading fails;
     * false means the second pass threw.
     */
    private boolean registerLocalDataFilesInAssets(Context context) {
        boolean ret = true;
        postDataInitProgressMessage(context, 1, "数据初始化开始...");

        int totalMetaFileNum = 0;
        String metaFileListFilePath = "knowledge.index";
        // count the meta files first so that progress can be reported as a percentage
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(metaFileListFilePath));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                if(line != null && !line.equals("")) {
                    ++totalMetaFileNum;
                }
            }
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStreamReader reader = null;
        BufferedReader br = null;
        try {
            reader = new InputStreamReader(context.getResources().getAssets().open(metaFileListFilePath));
            br = new BufferedReader(reader);
            String line = null;
            int nIndex = 0;

            while ((line = br.readLine()) != null) {
                if(line != null && !line.equals("")) {
                    ++nIndex;

                    // Each line is resolved under the asset data root, and the loaded meta is
                    // forced to asset storage and source type before saving, since getDataPathById
                    // later picks the asset prefix from that storage type.
                    String fullMetaFilepath = Def.KnowledgeData.getDataRootPath(context, KnowledgeDataDef.DataStorageType.DATA_STORAGE_APP_ASSETS) + File.separator + line;
                    KnowledgeMeta knowledgeMeta = KnowledgeMetaManager.loadLocalMeta(context, fullMetaFilepath);
                    if(knowledgeMeta != null) {
                        knowledgeMeta.setDataStorageType(KnowledgeDataDef.DataStorageType.DATA_STORAGE_APP_ASSETS);
                        knowledgeMeta.setDataType(KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                        boolean saveMetaRet = KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
                        if(saveMetaRet) {
                            Log.i(TAG, "[KnowledgeManager-registerLocalDataFiles()] register meta succefully, meta file: " + fullMetaFilepath);
                        } else {
                            Log.e(TAG, "[KnowledgeManager-registerLocalDataFiles()] register meta failed, meta file: " + fullMetaFilepath);
                        }
                    }
                    // Integer percentage: with 3 files the messages read 33, 66 and 100. When the
                    // count is unknown or the percentage rounds down to 0 (e.g. the first of 200
                    // files), the plain processed-file count is posted instead.
                    String info = "数据初始化, 已处理文件数: " + nIndex;
                    if(totalMetaFileNum > 0) {
                        int progress = nIndex * 100 / totalMetaFileNum;
                        if(progress > 0) {
                            info = "数据初始化, 已处理" + progress + "%";
                        }
                    }
                    postDataInitProgressMessage(context, 2, info);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        postDataInitProgressMessage(context, 3, "数据初始化完成");
        return ret;
    }

    /**
     * Scans "knowledge_data" under internal files or the public external storage root for
     * "meta.json" files. Other storage types return false without scanning; a scan that runs
     * returns true.
     */
    private boolean registerLocalDataFiles(Context context, KnowledgeDataDef.DataStorageType dataStorageType) {
        String dataRootPath = null;
        boolean ret = false;

        if(dataStorageType == KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE) {
            dataRootPath = context.getFilesDir() + File.separator + "knowledge_data";
        } else if(dataStorageType == KnowledgeDataDef.DataStorageType.DATA_STORAGE_EXTERNAL_STORAGE) {
            File sdPath = Environment.getExternalStoragePublicDirectory("");
            dataRootPath = sdPath.getAbsolutePath() + File.separator + "knowledge_data";
        }

        if(dataRootPath != null) {
            ret = registerLocalDataFilesRecursively(context, dataRootPath, "meta.json");
        }

        return ret;
    }

    /**
     * Walks the tree depth first. Any path whose list() is null or empty counts as a leaf, and a
     * leaf named metaFilename is loaded and saved as a source meta; storage type is left as the
     * meta file gives it. An exception abandons the current subtree, but the method still returns
     * true.
     */
    private boolean registerLocalDataFilesRecursively(Context context, String path, String metaFilename) {
        try {
            File theFile = new File(path);
            String[] files = theFile.list();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {

                    String nextNewPath = path + File.separator + files[i];
                    registerLocalDataFilesRecursively(context, nextNewPath, metaFilename);

                }
            } else {
                String curFilename = theFile.getName();
                if (curFilename.equals(metaFilename)) {
                    KnowledgeMeta knowledgeMeta = KnowledgeMetaManager.loadLocalMeta(context, path);
                    if(knowledgeMeta != null) {
                        knowledgeMeta.setDataType(KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                        boolean ret = KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
                        if(ret) {
                            Log.i(TAG, "register meta succefully, meta file: " + theFile.getAbsolutePath());
                        } else {
                            Log.e(TAG, "register meta failed, meta file: " + theFile.getAbsolutePath());
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "registerLocalDataFiles() error:");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Starts an update check only while the download manager reports no active download. Category
     * "0" maps to postgraduate and "1" to teacher; anything else, null included, is passed as
     * unknown. It returns "1" whether or not a check was started.
     */
    public String checkDataUpdate(Context context, String dataCategory, String dataId) {
        CommonDownloadManager downloadManager = this.getDownloadManager(context);
        boolean downloading = false;
        if(downloadManager != null) {
            downloading = downloadManager.isDownloading();
        }
        if(!downloading) {
            KnowledgeDataDef.DataCategory dataCategoryLevel1 = KnowledgeDataDef.DataCategory.DATA_CATEGORY_UNKNOWN;
            if(dataCategory != null && dataCategory.equalsIgnoreCase("0")) { //postgraduate
                dataCategoryLevel1 = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_POSTGRADUATE;
            } else if(dataCategory != null && dataCategory.equalsIgnoreCase("1")) { //teacher
                dataCategoryLevel1 = KnowledgeDataDef.DataCategory.DATA_CATEGORY_LEVEL_1_TEACHER;
            }
            dataUpdateAsyncTask = new DataUpdateAsyncTask(context.getApplicationContext(), dataCategoryLevel1, dataId, looperThread.getLooperHandler());
            dataUpdateAsyncTask.execute("");
        }
        return "1";
    }

    /**
     * Schedules the repeating update broadcast through AlarmManagerUtil with the context stored by
     * init; returns false without scheduling while shouldCheckDataUpdateRepeat is false.
     */
    public boolean startCheckDataUpdateRepeat() {
        boolean started = false;
        if(!shouldCheckDataUpdateRepeat) {
            started = false;
        } else {
            // 3,600,000 ms, one hour between update broadcasts.
            int repeatInterval = Def.KnowledgeData.dataUpdateCheckIntervalInMs;
            AlarmManagerUtil.sendDataUpdateBroadcastRepeat(context, repeatInterval);
            started = true;
        }
        return started;
    }

    /**
     * In every download callback the bean's title is used as the data id for status writes. The
     * download's own percent is mapped into the 0 to 80 band of the overall progress.
     */
    public boolean onDownloadReady(Context context, Bean bean) {
        Log.d(TAG, "[onDownloadReady()] bean guid: " + bean.getGuid()
                + ", title: " + bean.getTitle()
                + ", downloadUrl: " + bean.getDownloadUrl()
                + ", percent: " + bean.getPercent()
                + ", completeSize: " + bean.getCompleteSize()
                + ", totalSize: " + bean.getTotalSize());

        int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, bean.getPercent());
        KnowledgeMetaManager.setLocalDataStatus(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, "" + globalPercent);

        return true;
    }

    public boolean onDownloading(Context context, Bean bean) {
        // Only even percents are stored, which halves the status writes: 37 is skipped, 38 is
        // stored as 30 (38 times 0.8 gives 30.4, truncated).
        if (bean.getPercent() % 2 == 0) {
            Log.d(TAG, "[onDownloading()] bean guid: " + bean.getGuid()
                    + ", title: " + bean.getTitle()
                    + ", downloadUrl: " + bean.getDownloadUrl()
                    + ", percent: " + bean.getPercent()
                    + ", completeSize: " + bean.getCompleteSize()
                    + ", totalSize: " + bean.getTotalSize());

            int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, bean.getPercent());
            KnowledgeMetaManager.setLocalDataStatus(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, "" + globalPercent);
        }
        return true;
    }

    public boolean onDownloadPause(Context context, Bean bean) {
        Log.d(TAG, "[onDownloadPause()] bean guid: " + bean.getGuid()
                + ", title: " + bean.getTitle()
                + ", downloadUrl: " + bean.getDownloadUrl()
                + ", percent: " + bean.getPercent()
                + ", completeSize: " + bean.getCompleteSize()
                + ", totalSize: " + bean.getTotalSize());

        int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_PAUSE, bean.getPercent());
        KnowledgeMetaManager.setLocalDataStatus(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_PAUSE, "" + globalPercent);

        return true;
    }

    /**
     * Marks metas still in a DOWNLOAD_ stage as DOWNLOAD_SUCC with the overall percent (100
     * becomes 80), then starts DataPackageAsyncTask on the looper handler. Its later
     * MSG_DATA_STATUS_CHANGED messages carry the book through validate, unpack and apply in
     * onDataStatusChanged.
     */
    public boolean onDownloadComplete(Context context, Bean bean) {
        Log.d(TAG, "[onDownloadComplete()] bean guid: " + bean.getGuid()
                + ", title: " + bean.getTitle()
                + ", downloadUrl: " + bean.getDownloadUrl()
                + ", percent: " + bean.getPercent()
                + ", completeSize: " + bean.getCompleteSize()
                + ", totalSize: " + bean.getTotalSize());

        int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_SUCC, bean.getPercent());
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
            for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                if(knowledgeMeta != null) {
                    KnowledgeDataDef.DataStatus curDataStatus = knowledgeMeta.getDataStatus();
                    // Metas that have already moved past the download stage keep their status, so
                    // a late completion event cannot move them backwards.
                    if(curDataStatus.name().startsWith("DATA_STATUS_DOWNLOAD_")) {
                        knowledgeMeta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_SUCC);
                        knowledgeMeta.setDataStatusDetail("" + globalPercent);
                        KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
                    }
                }
            }
        }

        dataPackageAsyncTask = new DataPackageAsyncTask(context.getApplicationContext(), bean, looperThread.getLooperHandler());
        dataPackageAsyncTask.execute("");

        // The in-memory index of the book is dropped so the next lookup reloads it from the new
        // data.
        KnowledgeDataLoader.getInstance().removeIndexFromMemory(context, bean.getTitle());
        return true;
    }

    /**
     * Stores DOWNLOAD_FAIL with the mapped percent, shows a short toast with the error code, and
     * reports the failure with the developer message.
     */
    public boolean onDownloadFail(Context context, Bean bean, int errorCode, String errorMessageForDev, String errorMessageForUser) {
        Log.d(TAG, "[onDownloadFail()] bean guid: " + bean.getGuid()
                + ", title: " + bean.getTitle()
                + ", downloadUrl: " + bean.getDownloadUrl()
                + ", percent: " + bean.getPercent()
                + ", completeSize: " + bean.getCompleteSize()
                + ", totalSize: " + bean.getTotalSize()
                + ". errorCode: " + errorCode
                + ", errorMessageForDev: " + errorMessageForDev
                + ", errorMessageForUser: " + errorMessageForUser);

        int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, bean.getPercent());
        KnowledgeMetaManager.setLocalDataStatus(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "" + globalPercent);

        if(context != null) {
            Toast.makeText(context.getApplicationContext(), "下载失败(错误代码: " + errorCode + ")",
                    Toast.LENGTH_SHORT).show();
        }
        sendStatForDownloadResult(context, bean.getTitle(), false, errorCode, errorMessageForDev);
        return true;
    }

    /**
     * Chooses between update and download statistics: if any source meta for the id is flagged
     * DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE, the result counts as an update.
     */
    private void sendStatForDownloadResult(Context context, String dataId, boolean succ, int resultCode, String resultMessage) {
        boolean isUpdate = false;
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
            for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                if(knowledgeMeta != null) {
                    if(knowledgeMeta.getDataUpdateStatus() == KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE) {
                        isUpdate = true;
                        break;
                    }
                }
            }
        }

        if(isUpdate) {
            StatisticsManager.sendStaticsForUpdateResult(dataId, succ, resultCode, resultMessage);
        } else {
            StatisticsManager.sendStaticsForDownloadResult(dataId, succ, resultCode, resultMessage);
        }
    }

    public boolean onDownloadCancel(Context context, Bean bean) {
        Log.d(TAG, "[onDownloadCancel()] bean guid: " + bean.getGuid()
                + ", title: " + bean.getTitle()
                + ", downloadUrl: " + bean.getDownloadUrl()
                + ", percent: " + bean.getPercent()
                + ", completeSize: " + bean.getCompleteSize()
                + ", totalSize: " + bean.getTotalSize());

        int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_CANCEL, bean.getPercent());
        KnowledgeMetaManager.setLocalDataStatus(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_CANCEL, "" + globalPercent);

        return true;
    }

    /**
     * The mapped percent is raised to at least 5 so a started download never shows as 0; e.g. bean
     * percent 3 maps to 2 and is stored as 5.
     */
    public boolean onDownloadProgress(Context context, Bean bean) {
        Log.d(TAG, "[onDownloadProgress()] bean guid: " + bean.getGuid()
                + ", title: " + bean.getTitle()
                + ", downloadUrl: " + bean.getDownloadUrl()
                + ", percent: " + bean.getPercent()
                + ", completeSize: " + bean.getCompleteSize()
                + ", totalSize: " + bean.getTotalSize());

        int globalPercent = getGlobalPercent(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, bean.getPercent());
        if(globalPercent < 5) {
            globalPercent = 5;
        }
        KnowledgeMetaManager.setLocalDataStatus(context, bean.getTitle(), KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, "" + globalPercent);

        return true;
    }

    /**
     * Handles status messages from the update, package and fetch tasks. A numeric detail is mapped
     * to the overall percent (PACK_UNPACK_ with "40" gives 87); a null or non-numeric detail makes
     * the parse throw and is stored as it came.
     */
    public boolean onDataStatusChanged(Context context, String dataId, KnowledgeDataDef.DataStatus dataStatus, String dataStatusDetail, int errorCode, String errorMessageForDev, String errorMessageForUser) {
        String statusDetail = dataStatusDetail;
        try {
            int percent = Integer.valueOf(dataStatusDetail);
            int globalPercent = getGlobalPercent(dataStatus, percent);
            statusDetail = "" + globalPercent;
        } catch(Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "[onDataStatusChanged()] dataId: " + dataId
                + ", dataStatus: " + dataStatus.name()
                + ", dataStatusDetail: " + dataStatusDetail
                + ", global percent: " + statusDetail);

        boolean isUpdate = false;
        // AVAIL is written meta by meta rather than through setLocalDataStatus, because the update
        // flag has to be read before it is cleared to NO_UPDATE in the same save.
        if(dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL) {
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
                for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                    if(knowledgeMeta != null) {
                        if(knowledgeMeta.getDataUpdateStatus() == KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE) {
                            isUpdate = true;
                        }
                        knowledgeMeta.setDataUpdateStatus(KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_NO_UPDATE);
                        knowledgeMeta.setDataStatus(dataStatus);
                        knowledgeMeta.setDataStatusDetail(statusDetail);
                        KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
                    }
                }
            }
        } else {
            KnowledgeMetaManager.setLocalDataStatus(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, dataStatus, statusDetail);
        }

        if(dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL) {
            KnowledgeDataLoader.getInstance().removeIndexFromMemory(context, dataId);

            // once the full data is available, the partial data is no longer needed
            String suffix = "-partial";
            // Once the full data is available, the "-partial" copy of the same id is queued for
            // deletion; a partial id itself is skipped so it does not look for
            // "x-partial-partial".
            if(!dataId.endsWith(suffix)) {
                removePartialData(dataId);
            }
        }
        // Statistics are sent only for AVAIL, as success, and for statuses whose name ends in
        // "_FAIL", as failure with the code and developer message; intermediate stages send
        // nothing.
        if(dataStatus == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL) {
            if(isUpdate) {
                StatisticsManager.sendStaticsForUpdateResult(dataId, true, 0, "");
            } else {
                StatisticsManager.sendStaticsForDownloadResult(dataId, true, 0, "");
            }
        } else if(dataStatus.name().endsWith("_FAIL")) {
            if(isUpdate) {
                StatisticsManager.sendStaticsForUpdateResult(dataId, false, errorCode, errorMessageForDev);
            } else {
                StatisticsManager.sendStaticsForDownloadResult(dataId, false, errorCode, errorMessageForDev);
            }
        }
        return true;
    }

    /**
     * True for idle or finished statuses: will-download, every FAIL and CANCEL of download and
     * pack stages, download PAUSE, and AVAIL. False for stages still in progress, such as
     * downloading or unpacking, and for a null meta, so running work is never deleted under a
     * task.
     */
    private boolean shouldRemove(KnowledgeMeta knowledgeMeta) {
        boolean ret = true;
        if(knowledgeMeta != null) {
            if(knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_WILL_DOWNLOAD ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_CANCEL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_PAUSE ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_CANCEL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_FAIL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_CANCEL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_FAIL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_CANCEL ||
                    knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL) {
                ret = true;
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Queues deletion of the removable metas stored under the id with "-partial" appended. Unlike
     * removeLocalBooks it leaves the meta records and the in-memory index alone; the pending list
     * is saved before the async delete starts. Uses the context field set in init and always
     * returns true.
     */
    private boolean removePartialData(String dataId) {
        boolean ret = true;
        String suffix = "-partial";
        String partialDataId = dataId;
        if(!partialDataId.endsWith(suffix)) {
            partialDataId += suffix;
        }

        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, partialDataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if(knowledgeMetas != null && knowledgeMetas.size() > 0) {
            List<DataDeleteInfo> dataDeleteInfoList = new LinkedList<>();
            for(KnowledgeMeta knowledgeMeta: knowledgeMetas) {
                if (shouldRemove(knowledgeMeta)) {
                    DataDeleteInfo dataDeleteInfo = new DataDeleteInfo(knowledgeMeta.getDataId()
                            , knowledgeMeta.getDataStorageType()
                            , knowledgeMeta.getDataStoragePath()
                            , true);
                    dataDeleteInfoList.add(dataDeleteInfo);
                }
            }

            saveDeleteInfoList(context, dataDeleteInfoList, true);
            deleteDataList(context, dataDeleteInfoList);
        }

        return ret;
    }

    /**
     * Maps a stage percent onto one 0 to 100 scale by status name prefix: AVAIL 100, DOWNLOAD_ 0
     * to 80, PACK_VALIDATE_ 80 to 85, PACK_UNPACK_ 85 to 90, PACK_APPLY_ 90 to 95, UPDATE_ 95 to
     * 100. The cast truncates, e.g. download 99 gives 79 and apply 50 gives 92; statuses with no
     * matching prefix return the percent unchanged.
     */
    private int getGlobalPercent(KnowledgeDataDef.DataStatus dataStatus, int percent) {
        int globalPercent = percent;
        if(dataStatus.name().startsWith("DATA_STATUS_AVAIL")) {
            globalPercent = 100;
        } else if (dataStatus.name().startsWith("DATA_STATUS_DOWNLOAD_")) {
            globalPercent = 0 + (int)(percent * 0.80);
        } else if (dataStatus.name().startsWith("DATA_STATUS_PACK_VALIDATE_")) {
            globalPercent = 80 + (int)(percent * 0.05);
        } else if (dataStatus.name().startsWith("DATA_STATUS_PACK_UNPACK_")) {
            globalPercent = 85 + (int)(percent * 0.05);
        } else if (dataStatus.name().startsWith("DATA_STATUS_PACK_APPLY_")) {
            globalPercent = 90 + (int)(percent * 0.05);
        } else if (dataStatus.name().startsWith("DATA_STATUS_UPDATE_")) {
            globalPercent = 95 + (int)(percent * 0.05);
        }
        return globalPercent;
    }

    /**
     * The outside handler is set again on every call so download events keep reaching this
     * manager's looper even when another caller holds the same download manager.
     */
    private CommonDownloadManager getDownloadManager(Context context) {
        if (knowledgeDownloadManager == null) {
            knowledgeDownloadManager = CommonDownloadManager.getInstance(context, looperThread.getLooperHandler());
        }
        if (knowledgeDownloadManager != null) {
            knowledgeDownloadManager.setOutsideHandler(looperThread.getLooperHandler());
        }
        return knowledgeDownloadManager;
    }

    /**
     * Replaces the local meta with the remote one; false when the remote meta is null or saving
     * fails.
     */
    public boolean updateLocalMetaAccordingToRemote(Context context, String dataId) {
        KnowledgeMeta knowledgeMeta = KnowledgeMetaManager.getRemoteMeta(context, dataId, null, true);
        if(knowledgeMeta == null) {
            return false;
        } else {
            return KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);
        }
    }

    /**
     * Reports true when no download manager could be obtained.
     */
    public boolean isDownloading() {
        boolean isDownloading = true;
        CommonDownloadManager theDownloadManager = getDownloadManager(context);
        if (theDownloadManager != null) {
            isDownloading = theDownloadManager.isDownloading();
        }
        return isDownloading;
    }

    /**
     * Queues a DataDownloadAsyncTask for the id on the looper handler. A download already running
     * or waiting returns true with nothing new started. Otherwise the placeholder meta is made if
     * needed, status is set to downloading with detail "0", and the start statistic is sent before
     * the task runs.
     */
    public boolean startDownload(Context context, String dataId, KnowledgeDataDef.DataType dataType) {
        boolean ret = true;
        CommonDownloadManager theDownloadManager = CommonDownloadManager.getInstance(context, null);
        if(theDownloadManager.isDownloading(dataId)) {
            ret = true;
            Log.w(TAG, "[startDownload()] refused to start download for data " + dataId + ", since it is downloading");
        } else if(theDownloadManager.isWaiting(dataId)) {
            ret = true;
            Log.w(TAG, "[startDownload()] refused to start download for data " + dataId + ", since it is waiting to download");
        } else {
            prepareDbBeforeDownload(context, dataId);

            if(ret) {
                KnowledgeMetaManager.setLocalDataStatus(context, dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, "" + 0);
            }

            StatisticsManager.sendStaticsForStartDownload(dataId);

            dataDownloadAsyncTask = new DataDownloadAsyncTask(context.getApplicationContext(), dataId, dataType, looperThread.getLooperHandler());
            dataDownloadAsyncTask.execute("");
        }
        return ret;
    }

    /**
     * Joins the status JSON of each requested id, as returned by KnowledgeMetaManager, into an
     * array, skipping empty ids and empty results. Malformed input throws during parsing and is
     * swallowed, which gives "[]".
     */
    public String queryBookStatus(Context context, String bookIdsInJson) {
        StringBuilder allBookStatusInJson = new StringBuilder();
        allBookStatusInJson.append("[");
        if(bookIdsInJson != null && !bookIdsInJson.equals("") && bookIdsInJson.length() >= 2) {
            try {
                Gson gson = new Gson();
                String[] bookIds = gson.fromJson(bookIdsInJson, String[].class);
                boolean isFirst = true;
                for (String bookId : bookIds) {
                    if (bookId != null && !bookId.equals("")) {
                        String bookStatusInJson = KnowledgeMetaManager.getLocalDataStatus(context, bookId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                        if(bookStatusInJson != null && !bookStatusInJson.equals("")) {
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                allBookStatusInJson.append(", ");
                            }
                            allBookStatusInJson.append(bookStatusInJson);
                        }
                    }
                }
            } catch(Exception ex) {

            }
        }
        allBookStatusInJson.append("]");

        return allBookStatusInJson.toString();
    }

    /**
     * Like queryBookStatus, but ids present in progressTable are answered from their ProgressInfo:
     * msg as book_status, progress as book_status_detail, and book_avail "1" for STAGE_OK, "-1"
     * for STAGE_FAIL, otherwise "0". Ids without an entry fall back to the stored status JSON.
     */
    public String queryBookStatus2(Context context, String bookIdsInJson) {
        StringBuilder allBookStatusInJson = new StringBuilder();
        allBookStatusInJson.append("[");
        if(bookIdsInJson != null && !bookIdsInJson.equals("") && bookIdsInJson.length() >= 2) {
            try {
                Gson gson = new Gson();
                String[] bookIds = gson.fromJson(bookIdsInJson, String[].class);
                boolean isFirst = true;
                // This local shadows the curProgress field, so building the reply never changes
                // the manager's state.
                ProgressInfo curProgress=null;
                for (String bookId : bookIds) {
                    if (bookId != null && !bookId.equals("")) {
                        if (progressTable.containsKey(bookId)) {
                            curProgress=progressTable.get(bookId);
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                allBookStatusInJson.append(", ");
                            }
                            allBookStatusInJson.append("{");
                            allBookStatusInJson.append("\"book_id\":").append("\"" + bookId + "\"");
                            allBookStatusInJson.append(",\"book_status\":").append("\"" + curProgress.msg + "\"");
                            allBookStatusInJson.append(",\"book_status_detail\":").append("\"" + curProgress.progress+ "\"");
                            if (curProgress.stage == ProgressInfo.STAGE_OK) {
                                allBookStatusInJson.append(",\"book_avail\":\"1\"}");
                            } else if (curProgress.stage == ProgressInfo.STAGE_FAIL) {
                                allBookStatusInJson.append(",\"book_avail\":\"-1\"}");
                            } else {
                                allBookStatusInJson.append(",\"book_avail\":\"0\"}");
                            }
                        }else{
                            String bookStatusInJson = KnowledgeMetaManager.getLocalDataStatus(context, bookId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                            if (bookStatusInJson != null && !bookStatusInJson.equals("")) {
                                if (isFirst) {
                                    isFirst = false;
                                } else {
                                    allBookStatusInJson.append(", ");
                                }
                                allBookStatusInJson.append(bookStatusInJson);
                            }
                        }
                    }
                }
            } catch(Exception ex) {

            }
        }
        allBookStatusInJson.append("]");
        Log.i("bookstatus","allBookStatusInJson: "+allBookStatusInJson.toString());

        return allBookStatusInJson.toString();
    }

    /**
     * Asks the download manager for the download's percent; negatives give null and values above
     * 100 are clamped, e.g. 104 becomes "100".
     */
    public String getDownloadProgress(Context context, String dataId) {
        String progressText = null;

        Log.d(TAG, "[getDownloadProgress()] data id: " + dataId);

        CommonDownloadManager theDownloadManager = getDownloadManager(context);
        if (theDownloadManager != null) {
            int progress = theDownloadManager.getDownloadProgress(context, dataId);
            if (progress >= 0) {
                if(progress > 100) {
                    progress = 100;
                }
                progressText = String.valueOf(progress);
            }
        }

        return progressText;
    }

    /**
     * Resets work left unfinished by a previous run: every source meta in any download or pack
     * stage, SUCC stages included, whose id the download manager neither downloads nor queues goes
     * back to DOWNLOAD_WILL_DOWNLOAD with detail "0", and its stored data is queued for deletion.
     * AVAIL and will-download metas are left alone. The query passes a null id and the result is
     * treated as all source metas.
     */
    public static boolean resetUnfinishedDownloadOrUpdate(Context context) {
        boolean ret = true;
        try {
            List<KnowledgeMeta> allKnowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, null, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            if(allKnowledgeMetas != null && allKnowledgeMetas.size() > 0) {
                List<DataDeleteInfo> dataDeleteInfoList = new LinkedList<>();
                for(KnowledgeMeta knowledgeMeta: allKnowledgeMetas) {
                    if(knowledgeMeta != null) {
                        if (knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_CANCEL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_PAUSE
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_SUCC
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_CANCEL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_FAIL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_IS_UNPACKING
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_SUCC
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_UNPACK_WILL_UNPACK
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_CANCEL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_FAIL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_IS_VALIDATING
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_SUCC
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_VALIDATE_WILL_VALIDATE
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_CANCEL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_FAIL
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_IS_APPLYING
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_SUCC
                                || knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_PACK_APPLY_WILL_APPLY) {
                            CommonDownloadManager theDownloadManager = CommonDownloadManager.getInstance(context, null);
                            if(!theDownloadManager.isDownloading(knowledgeMeta.getDataId())
                                    && !theDownloadManager.isWaiting(knowledgeMeta.getDataId())) {
                                knowledgeMeta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_WILL_DOWNLOAD);
                                knowledgeMeta.setDataStatusDetail("0");
                                KnowledgeMetaManager.saveLocalMeta(context, knowledgeMeta);

                                DataDeleteInfo dataDeleteInfo = new DataDeleteInfo(knowledgeMeta.getDataId()
                                        , knowledgeMeta.getDataStorageType()
                                        , knowledgeMeta.getDataStoragePath()
                                        , false);
                                dataDeleteInfoList.add(dataDeleteInfo);
                            }
                        }
                    }
                }

                // These deletions start directly without going through the saved pending list,
                // unlike removeLocalBooks and removePartialData.
                deleteDataList(context, dataDeleteInfoList);
            }
        } catch(Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Does nothing for a null or empty list; otherwise the files are removed on a
     * DataDeleteAsyncTask, so callers return before deletion finishes.
     */
    private static void deleteDataList(Context context, List<DataDeleteInfo> dataDeleteInfoList) {
        if(dataDeleteInfoList != null && dataDeleteInfoList.size() > 0) {
            DataDeleteAsyncTask task = new DataDeleteAsyncTask(context, dataDeleteInfoList);
            task.execute("");
        }
    }

    /**
     * Sets every source meta's update status to NO_UPDATE and saves them all in one saveLocalMetas
     * call; false only when loading or saving throws.
     */
    public static boolean resetDataUpdateStatus(Context context) {
        boolean ret = true;
        try {
            List<KnowledgeMeta> allKnowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, null, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            if (allKnowledgeMetas != null && allKnowledgeMetas.size() > 0) {
                for (KnowledgeMeta knowledgeMeta : allKnowledgeMetas) {
                    if (knowledgeMeta != null) {
                        knowledgeMeta.setDataUpdateStatus(KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_NO_UPDATE);
                    }

                }
                KnowledgeMetaManager.saveLocalMetas(context, allKnowledgeMetas);
            }
        } catch(Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Runs checkDataUpdate with null category and id, so the update task is started with an
     * unknown category.
     */
    public boolean test(Context context) {
        checkDataUpdate(context, null, null);
        return true;
    }

    /**
     * Runs the bundled-metadata registration only while the stored flag is unset. The progress
     * handler is stored before the work starts so the start, per-file and end messages reach it,
     * and the dataInitMode field chooses the thread. Always returns true.
     */
    public boolean initKnowledgeData(Context context, Handler dataInitProgressHandler) {
        boolean shouldInitKnowledgeData = false;

        if(!this.knowledgeDataInited(context)) {
            shouldInitKnowledgeData = true;
        }

        if(shouldInitKnowledgeData) {
            this.dataInitProgressHandler = dataInitProgressHandler;
            switch(dataInitMode) {
                case DATA_INIT_MODE_SYNC:
                        initKnowledgeDataSync(context);
                        break ;
                case DATA_INIT_MODE_ASYNC:
                    DataInitAsyncTask dataInitAsyncTask = new DataInitAsyncTask();
                    dataInitAsyncTask.context = context;
                    dataInitAsyncTask.execute();
                    break ;
                default:
                    break ;
            }
        }
        return true;
    }

    /**
     * Runs initKnowledgeDataSync off the main thread; context must be assigned before execute, as
     * initKnowledgeData does.
     */
    class DataInitAsyncTask extends AsyncTask<String, String, Boolean> {
        Context context = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            initKnowledgeDataSync(context);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Registration runs before the flag is written, so if the process dies part way the flag stays
     * unset and the next initKnowledgeData call repeats the work.
     */
    private boolean initKnowledgeDataSync(Context context) {

        registerLocalDataFilesInAssets(context);
        updateInitKnowledgeDataFlag(context, true);
        return true;
    }

    /**
     * Copies the "knowledge_data" asset tree into internal storage under the same name and logs
     * how long the copy took.
     */
    private void copyAssetsKnowledgeData(Context context) {
        String assetsDataPath = "knowledge_data";
        String newDataPath = context.getFilesDir() + File.separator + "knowledge_data";

        TimeWatcher timeWatcher = new TimeWatcher();
        timeWatcher.start();
        DataUtil.copyAssetsFileOrDir2(context, assetsDataPath, newDataPath);
        timeWatcher.stop();

        String info = "copyAssetsKnowledgeData(), 耗时: " + timeWatcher.timeSpanStr();
        Log.d(TAG, info);
    }

    private boolean showTestData(Context context) {
        String testDataPath = context.getFilesDir() + File.separator + "knowledge_data";
        return DataUtil.showFileOrDir(context, testDataPath);
    }

    /**
     * Collects paths of files whose path ends in dataFilename, going into subdirectories but
     * skipping any path that contains "/.". When isIterative is false it returns at the first
     * plain file in the listing, whether or not that file matched.
     */
    private boolean getLocalDataFiles(String path, String dataFilename, boolean isIterative, List<String> dataFiles) {
        if (dataFiles == null) {
            dataFiles = new LinkedList<String>();
        }
        File[] files = new File(path).listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                if(f.getPath().substring(f.getPath().length() - dataFilename.length()).equals(dataFilename)) {
                    dataFiles.add(f.getPath());
                }
                if(!isIterative) {
                    return true;
                }
            } else if (f.isDirectory() && f.getPath().indexOf("/.") == -1) {
                getLocalDataFiles(f.getPath(), dataFilename, isIterative, dataFiles);
            }
        }
        return true;
    }
}
