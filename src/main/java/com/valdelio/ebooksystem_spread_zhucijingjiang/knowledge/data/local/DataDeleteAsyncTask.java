/*
 * Runs on an AsyncTask worker thread and deletes each pending knowledge entry: first its database
 * metadata when flagged, then its directory on disk. Entries whose disk delete succeeds are
 * dropped from the persisted delete records and from the list given to the constructor. Failed
 * entries stay in both, so a later task can retry them. The disk path comes from the recorded
 * storage type and subpath, with a fallback of the internal root plus the id.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.StringUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 删除知识课件的异步任务类，如果删除失败，知识课件的删除信息会被保留
 */

public class DataDeleteAsyncTask extends AsyncTask<String, String, String> {

    private static final String TAG = DataDeleteAsyncTask.class.getSimpleName();
    private Context context = null;
    /**
     * Held by reference, so removals made by doInBackground are visible to whoever passed the list
     * in.
     */
    private List<DataDeleteInfo> dataDeleteInfoList = null;

    public DataDeleteAsyncTask(Context context, List<DataDeleteInfo> dataDeleteInfoList) {
        this.context = context;
        this.dataDeleteInfoList = dataDeleteInfoList;
    }

    @Override
    protected String doInBackground(String... strings) {
        // 先按需删除数据库中的元数据，然后删除物理文件
        if (dataDeleteInfoList != null && dataDeleteInfoList.size() > 0) {
            // An explicit iterator is used so itr.remove() can drop entries while the loop is
            // running, which a for-each loop would reject with ConcurrentModificationException.
            Iterator<DataDeleteInfo> itr = dataDeleteInfoList.listIterator();
            while (itr.hasNext()) {
                DataDeleteInfo dataDeleteInfo = itr.next();
                // Entries that are null or have an empty id are skipped and left in the list.
                if (dataDeleteInfo != null
                        && dataDeleteInfo.dataId != null
                        && !dataDeleteInfo.dataId.equals("")) {
                    if (dataDeleteInfo.shouldDeleteFromDB) {
                        // Metadata is removed before the file delete is tried, so a failed disk
                        // delete can leave files with no database row but still recorded for
                        // retry.
                        KnowledgeMetaManager.deleteLocalMeta(context, dataDeleteInfo.dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
                    }
                    // 从物理文件中删除
                    boolean ret = deleteDataNode(dataDeleteInfo);
                    // A false result leaves the entry in the list and in the stored delete
                    // records.
                    if (ret) {
                        // 删除成功，移除此条删除信息
                        KnowledgeManager.removeDeleteInfo(context, dataDeleteInfo);
                        // 删除成功，从列表中删除此条记录
                        itr.remove();
                    }
                }
            }
        }

        // The result is unused; the outcome is shown only by which entries remain in the list.
        return null;
    }

    /**
     * 从设备磁盘中删除对应的课件数据
     */
    private boolean deleteDataNode(DataDeleteInfo dataDeleteInfo) {
        // Returning false here keeps the entry pending rather than discarding it.
        if (context == null
                || dataDeleteInfo == null
                || dataDeleteInfo.dataId == null
                || dataDeleteInfo.dataId.equals("")
                || (dataDeleteInfo.dataStorageType == KnowledgeDataDef.DataStorageType.DATA_STORAGE_TYPE_UNKNOWN)
                || dataDeleteInfo.dataStoragePath == null
                || dataDeleteInfo.dataStoragePath.equals("")) {
            return false;
        }

        try {
            // 要从两处逐次查看路径
            String fullDataStoragePath = null;
            // 1，检测最后存放路径
            switch (dataDeleteInfo.dataStorageType) {
                case DATA_STORAGE_INTERNAL_STORAGE:
                    dataDeleteInfo.dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
                    String internalDataRootDir = getInternalDataRootPath(context);
                    if (internalDataRootDir != null
                            && !internalDataRootDir.equals("")) {
                        // Example: root ".../files/knowledge_data", storage path "books", id "x"
                        // gives ".../files/knowledge_data/books/x".
                        fullDataStoragePath = internalDataRootDir
                                + File.separator
                                + dataDeleteInfo.dataStoragePath
                                + File.separator
                                + dataDeleteInfo.dataId;
                    }
                    break;
                case DATA_STORAGE_EXTERNAL_STORAGE:
                    dataDeleteInfo.dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_EXTERNAL_STORAGE;
                    // Returns null when external storage is not mounted, which sends control to
                    // the internal fallback below.
                    String externalDataRootDir = getExternalDataRootPath(context);
                    if (externalDataRootDir != null
                            && !externalDataRootDir.equals("")) {
                        fullDataStoragePath = externalDataRootDir
                                + File.separator
                                + dataDeleteInfo.dataStoragePath
                                + File.separator
                                + dataDeleteInfo.dataId;

                    }
                    break;
                default:
                    break;
            }
            // 2，如果在最后存放路径中没有找到
            if (fullDataStoragePath == null
                    || fullDataStoragePath.equals("")) {
                // The fallback also overwrites the entry's storage type, so the mutated object no
                // longer reflects what was recorded.
                dataDeleteInfo.dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;
                String internalDataRootDir = getInternalDataRootPath(context);
                if (internalDataRootDir != null
                        && !internalDataRootDir.equals("")) {
                    // 此时，对dataId数据项进行删除
                    fullDataStoragePath = internalDataRootDir
                            + File.separator
                            + dataDeleteInfo.dataId;
                }
            }
            // 3，如果所有路径都找不到，则无法删除
            if (fullDataStoragePath == null
                    || fullDataStoragePath.equals("")) {
                Log.e(TAG, "[deleteDataNode()] failed to delete data node, could not find data path for data id: " + dataDeleteInfo.dataId);
                return false;
            }

            // 查看fullDataStoragePath是否含有两个连续的“dataId”
            // 如果含有，则去除其尾部结尾的那个“dataId”
            if (fullDataStoragePath.endsWith(dataDeleteInfo.dataId + File.separator + dataDeleteInfo.dataId)) {
                fullDataStoragePath = StringUtil.trim(fullDataStoragePath, File.separator + dataDeleteInfo.dataId);
            }
            File toFile = new File(fullDataStoragePath);
            if (toFile.exists()) {
                DataUtil.delete(fullDataStoragePath);
                Log.d(TAG, "[deleteDataNode()] deleted data node for data id: " + dataDeleteInfo.dataId);
            } else {
                Log.w(TAG, "[deleteDataNode()] do nothing, file not exists for data id: " + dataDeleteInfo.dataId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 获得课件存放于设备内部存储的根目录
     */
    private String getInternalDataRootPath(Context context) {
        // Always non-empty, since the "knowledge_data" suffix is appended even to the files
        // directory.
        return context.getFilesDir() + File.separator + "knowledge_data";
    }

    /**
     * 获得课件存放于设备外部存储的根目录
     */
    private String getExternalDataRootPath(Context context) {
        String rootDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = context.getExternalFilesDir(null);
            // If the app-specific external directory is unavailable, a path under the shared
            // storage root named after the package is built instead.
            if (f == null) {
                rootDir = Environment.getExternalStorageDirectory().getPath()
                        + File.separator + context.getPackageName()
                        + File.separator + "knowledge_data";
            } else {
                rootDir = f.getPath() + File.separator + "knowledge_data";
            }
        }
        return rootDir;
    }
}
