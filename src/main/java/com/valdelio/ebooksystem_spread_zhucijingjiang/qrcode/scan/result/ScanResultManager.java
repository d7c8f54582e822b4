/*
 * Loads tab-separated QR map files and answers which result items belong to a scanned query id
 * within one data set. getScanResultItems finds the data directory through getDataPath and reads
 * its "QR_map" file with loadMapForData when the cache has no non-empty list for the query. It
 * then returns a fresh list with duplicates removed. The single instance keeps a two-level cache,
 * keyed by data id and then by query id, that every call shares. Only getInstance is synchronized.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScanResultManager {
    private static final String TAG = ScanResultManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ScanResultManager instance = null;

    private Context context = null;
    /**
     * Maps data id to query id to items in map-file order; stays null until the first load.
     */
    private Map<String, Map<String, List<ScanResultItem>>> dataQueryMap = null;

    private ScanResultManager(Context context) {
        this.context = context;
    }

    public static synchronized  ScanResultManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context rather than the caller's stops the long-lived
            // singleton from holding on to a shorter-lived context such as an Activity.
            instance = new ScanResultManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null, not an empty list, on any failure: no data path, a load error, or no non-empty
     * list for queryId.
     */
    public ArrayList<ScanResultItem> getScanResultItems(String dataId, String queryId) {
        ArrayList<ScanResultItem> result = new ArrayList<ScanResultItem>();

        String dataPath = getDataPath(context, dataId);
        // getDataPath gives "" rather than null when no usable metadata exists, so both cases are
        // checked.
        if (dataPath == null || dataPath.equals("")) {
            Log.w(TAG, "[getScanResultItems()] failed to decide file path for data id: " + dataId);
            return null;
        }

        // Reloads whenever no non-empty list exists for queryId. Reloading replaces the data's
        // cached lists with those read from the file.
        boolean isNeedLoadMap = false;
        if (dataQueryMap == null) {
            isNeedLoadMap = true;
        }
        else if (!dataQueryMap.containsKey(dataId)) {
            isNeedLoadMap = true;
        }
        else {
            Map<String, List<ScanResultItem>> queryMap = dataQueryMap.get(dataId);
            if (queryMap == null) {
                isNeedLoadMap = true;
            }
            else if (!queryMap.containsKey(queryId)) {
                isNeedLoadMap = true;
            }
            else {
                List<ScanResultItem> items = queryMap.get(queryId);
                if (items == null || items.size() <= 0) {
                    isNeedLoadMap = true;
                }
            }
        }

        if (isNeedLoadMap) {
            // For example, a data path of "/root/book1/data" reads "/root/book1/data/QR_map".
            final String fullIndexFilepath = dataPath + File.separator + "QR_map";
            boolean ret = loadMapForData(context, fullIndexFilepath, dataId);
            if (!ret) {
                Log.e(TAG, "[getScanResultItems()] failed since fail to load map from file: " + fullIndexFilepath);
                return null;
            }
        }

        // A successful load can still lack queryId, for instance when the file has no line for it,
        // so the cache is checked again here.
        if (dataQueryMap == null) {
            Log.w(TAG, "[getScanResultItems()] failed since no map");
            result = null;
        }
        else if (!dataQueryMap.containsKey(dataId)) {
            Log.w(TAG, "[getScanResultItems()] failed since found no map for data id: " + dataId);
            result = null;
        }
        else {
            Map<String, List<ScanResultItem>> queryMap = dataQueryMap.get(dataId);
            if (queryMap == null) {
                Log.w(TAG, "[getScanResultItems()] failed since list is invalid for data id: " + dataId);
                result = null;
            }
            else if (!queryMap.containsKey(queryId)) {
                Log.w(TAG, "[getScanResultItems()] failed since found no query map for query id: " + queryId);
                result = null;
            }
            else {
                List<ScanResultItem> items = queryMap.get(queryId);
                if (items == null || items.size() <= 0) {
                    Log.w(TAG, "[getScanResultItems()] failed since item list is invalid for query id: " + queryId);
                    result = null;
                }
                else {
                    for (ScanResultItem item : items) {
                        // Drops repeated lines of the map file.
                        if (item != null && !result.contains(item)) {
                            result.add(item);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses only the first local data-source metadata entry. A storage path that already begins
     * with the storage root prefix is used unchanged. Otherwise it becomes prefix/path/data, so
     * prefix "/root" and path "book1" give "/root/book1/data". Returns "" when there is no
     * metadata or the path is empty.
     */
    public String getDataPath(Context context, String dataID) {
        String ret = "";

        final List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataID, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if (knowledgeMetas != null && knowledgeMetas.size() > 0) {
            final KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
            if (knowledgeMeta != null && knowledgeMeta.getDataStoragePath() != null && !knowledgeMeta.getDataStoragePath().equals("")) {
                String dataPath = knowledgeMeta.getDataStoragePath();
                String prefix = Def.KnowledgeData.getDataRootPath(context, knowledgeMeta.getDataStorageType());
                if (!knowledgeMeta.getDataStoragePath().startsWith(prefix)) {
                    dataPath = prefix + File.separator + knowledgeMeta.getDataStoragePath() + File.separator + "data";
                }
                ret = dataPath;
            }
        }
        return ret;
    }

    /**
     * Returns false when the file cannot be opened or read; such errors are printed, and the data
     * keeps no lines parsed before them.
     */
    private boolean loadMapForData(Context context, String queryMapFilepath, String dataId) {
        if (dataQueryMap == null) {
            dataQueryMap = new HashMap<String, Map<String, List<ScanResultItem>>>();
        }
        // A new empty map replaces any earlier entries for dataId, so reloading does not add
        // duplicates on top of old lists.
        dataQueryMap.put(dataId, new HashMap<String, List<ScanResultItem>>());

        String encoding = "utf-8";
        InputStreamReader isr = null;
        BufferedInputStream bis = null;
        BufferedReader br = null;
        try {
            String assetsPathPrefix = "file:///android_asset/";
            boolean isFromAssets = false;

            // Paths under the asset URL prefix are read through AssetManager with the platform
            // default charset. Other paths are read from disk as UTF-8 with a 1 MiB buffer.
            if (queryMapFilepath.startsWith(assetsPathPrefix)) {
                isFromAssets = true;
                queryMapFilepath = queryMapFilepath.replaceFirst(assetsPathPrefix, "");
            }

            if (isFromAssets) {
                isr = new InputStreamReader(context.getResources().getAssets().open(queryMapFilepath));
            }
            else {
                bis = new BufferedInputStream(new FileInputStream(queryMapFilepath));
                br = new BufferedReader(new InputStreamReader(bis, encoding), 1024 * 1024);
            }

            if (isFromAssets) {
                br = new BufferedReader(isr);
            }

            int num = 0;
            // Reading stops when the reader reports no ready input or readLine returns null.
            while (br.ready()) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                ++num;
                // Expected columns are book id, query id, page id, description and page args.
                // Lines with fewer than five fields are logged and skipped, and extra fields are
                // ignored. split drops trailing empty strings, so "b\tq\tp\td\t" gives four fields
                // and is skipped.
                String[] arr = line.split("\t");
                if (arr.length < 5) {
                    // num - 1 is the zero-based index of the line just read.
                    Log.w(TAG, "解析map文件第 " + (num - 1) + " 行出错： "+ line + ", 忽略");
                    continue;
                }
                ScanResultItem item = new ScanResultItem();
                try {
                    String bookId = arr[0];
                    String queryId = arr[1];
                    // Items are filed under the dataId argument, not under the line's own book id,
                    // which is only checked for being non-empty.
                    if (bookId == null || bookId.equals("") || queryId == null || queryId.equals("")) {
                        continue;
                    }

                    item.dataId = bookId;
                    item.queryId = queryId;
                    item.pageId = arr[2];
                    item.pageArgs = arr[4];
                    item.desc = arr[3];
                    Map<String, List<ScanResultItem>> queryMap = dataQueryMap.get(dataId);
                    if (queryMap == null) {
                        queryMap = new HashMap<String, List<ScanResultItem>>();
                    }
                    if (!queryMap.containsKey(queryId)) {
                        queryMap.put(queryId, new LinkedList<ScanResultItem>());
                    }

                    List<ScanResultItem> indexItems = queryMap.get(queryId);
                    if (indexItems == null) {
                        indexItems = new LinkedList<ScanResultItem>();
                        queryMap.put(queryId, indexItems);
                    }

                    indexItems.add(item);
                } catch (Exception e) {
                    // An exception on one line is logged and that line is skipped; parsing goes on
                    // with the next line.
                    Log.w(TAG, e.getMessage());
                }

            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Removing the entry drops any lines parsed before the error, so the next request
            // tries the load again from scratch.
            dataQueryMap.remove(dataId);
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            dataQueryMap.remove(dataId);
            return false;
        }
        finally {
            // Close errors are swallowed so that a failure in cleanup cannot change the result.
            try {
                if (isr != null) {
                    isr.close();
                }
                if (br != null) {
                    br.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
            catch (Exception e) {
            }
        }
        // true is returned even if no line parsed; the caller then reports the missing query id.
        return true;
    }

}
