/*
 * Reads a knowledge data set's whole data.json file as a UTF-8 string from the app assets, the
 * app's internal files directory or its external files directory, as chosen by the metadata's
 * storage type. getLocalData dispatches on the storage type to one reader per location. Each
 * reader rechecks the type and path, builds the full file path and reads the bytes through
 * DataUtil. The shared instance lives in a holder class, getInstance marks it initialised on first
 * use, and getRemoteData returns null without fetching anything.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class KnowledgeDataManager {

    private static final String TAG = KnowledgeDataManager.class.getSimpleName();

    /**
     * Set by init on the first getInstance call; init does nothing else, so later calls just
     * return the instance.
     */
    private boolean inited = false;

    /**
     * The holder class is loaded on first access to INSTANCE, so the class loader creates the
     * manager lazily and only once.
     */
    private static class SingletonHolder {
        private static final KnowledgeDataManager INSTANCE = new KnowledgeDataManager();
    }

    private KnowledgeDataManager() {

    }

    public static final KnowledgeDataManager getInstance(Context context) {
        if (!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }
        return SingletonHolder.INSTANCE;
    }

    public boolean releaseInstance(Context context) {
        return true;
    }

    private boolean init(Context context) {
        if (!inited) {
            inited = true;
        }
        return true;
    }

    /**
     * Returns null for a null context or metadata, for a storage type not listed below, or when
     * the chosen reader finds no file or an empty one. Package-private, so only classes in this
     * package can call it.
     */
    String getLocalData(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;
        if (null == context || null == knowledgeMeta) {
            return data;
        }
        switch (knowledgeMeta.getDataStorageType()) {
            case DATA_STORAGE_APP_ASSETS:
                data = getLocalDataFromAssets(context, knowledgeMeta);
                break;
            case DATA_STORAGE_INTERNAL_STORAGE:
                data = getLocalDataFromInternalStorage(context, knowledgeMeta);
                break;
            case DATA_STORAGE_EXTERNAL_STORAGE:
                data = getLocalDataFromExternalStorage(context, knowledgeMeta);
                break;
            default:
                break;
        }
        return data;
    }

    private String getLocalDataFromAssets(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;
        if (null == context || null == knowledgeMeta ||
                knowledgeMeta.getDataStorageType() != KnowledgeDataDef.DataStorageType.DATA_STORAGE_APP_ASSETS ||
                null == knowledgeMeta.getDataStoragePath() ||
                knowledgeMeta.getDataStoragePath().equals("")) {
            return data;
        }

        // Asset paths are relative to the assets root and get no prefix. "data.json" is appended
        // unless the path already names it, so "dict" becomes "dict/data.json".
        String dataPath = knowledgeMeta.getDataStoragePath();
        if (!dataPath.endsWith("data.json")) {
            dataPath = dataPath + File.separator + "data.json";
        }
        byte[] dataBytes = DataUtil.readFromAssets(context, dataPath);
        data = null;
        // Empty or missing bytes leave the result null rather than an empty string.
        if (null != dataBytes && dataBytes.length > 0) {
            try {
                data = new String(dataBytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private String getLocalDataFromInternalStorage(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;
        if (null == context || null == knowledgeMeta ||
                knowledgeMeta.getDataStorageType() != KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE ||
                null == knowledgeMeta.getDataStoragePath() ||
                knowledgeMeta.getDataStoragePath().equals("")) {
            return data;
        }

        String dataPath = knowledgeMeta.getDataStoragePath();
        // Paths not already under the "knowledge_data" folder of the app's files directory are
        // placed there. For example, "dict" becomes "<files dir>/knowledge_data/dict/data.json".
        String prefix = context.getFilesDir() + File.separator + "knowledge_data";
        if (!knowledgeMeta.getDataStoragePath().startsWith(prefix)) {
            dataPath = prefix + File.separator + knowledgeMeta.getDataStoragePath();
        }
        if (!dataPath.endsWith("data.json")) {
            dataPath = dataPath + File.separator + "data.json";
        }
        byte[] dataBytes = DataUtil.readFromInternalStorageWithFilePath(context, dataPath);
        data = null;
        if (null != dataBytes && dataBytes.length > 0) {
            try {
                data = new String(dataBytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private String getLocalDataFromExternalStorage(Context context, KnowledgeMeta knowledgeMeta) {
        String data = null;
        if (null == context || null == knowledgeMeta ||
                knowledgeMeta.getDataStorageType() != KnowledgeDataDef.DataStorageType.DATA_STORAGE_EXTERNAL_STORAGE ||
                null == knowledgeMeta.getDataStoragePath() ||
                knowledgeMeta.getDataStoragePath().equals("")) {
            return data;
        }

        String dataPath = knowledgeMeta.getDataStoragePath();
        // Same layout as internal storage, but rooted at the app's external files directory.
        String prefix = context.getExternalFilesDir(null) + File.separator + "knowledge_data";
        if (! knowledgeMeta.getDataStoragePath().startsWith(prefix)) {
            dataPath = prefix + File.separator + knowledgeMeta.getDataStoragePath();
        }
        if (!dataPath.endsWith("data.json")) {
            dataPath = dataPath + File.separator + "data.json";
        }
        byte[] dataBytes = DataUtil.readFromExternalStorageWithFilePath(context, dataPath);
        data = null;
        if (null != dataBytes && dataBytes.length > 0) {
            try {
                data = new String(dataBytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns null regardless of its arguments, so callers get no remote data from this class.
     */
    public String getRemoteData(Context context, String dataId, KnowledgeDataDef.DataType dataType) {
        return null;
    }

}
