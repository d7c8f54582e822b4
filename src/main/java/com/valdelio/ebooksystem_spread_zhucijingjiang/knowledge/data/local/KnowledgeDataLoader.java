/*
 * Looks up text records for a data set and query id through tab-separated index files. It caches
 * the index entries in memory, then reads each record as a byte range from a data file under the
 * data set's directory. getDataByIdAndQueryId drives the flow: it resolves the data set directory
 * from local metadata, picks one of 20 bucketed index files for the query id, loads the first
 * matching index line into indexMap, and reads the byte range that line names. A lookup first
 * buckets the raw query id, then its URL-encoded form, and if both yield nothing it drops the
 * cached index for the data set and repeats the pair once. Paths starting with the android_asset
 * URL prefix are opened from the APK assets, and all other paths from the file system; indexMap is
 * the only shared state, and only getInstance and removeIndexFromMemory are synchronized.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KnowledgeDataLoader {

    private static final String TAG = KnowledgeDataLoader.class.getSimpleName();

    /**
     * Created lazily by getInstance; the constructor is private, so that method is the only place
     * an instance is made.
     */
    private static KnowledgeDataLoader instance = null;

    /**
     * Cache from data id to query id to the index entries found for it. An entry for a data id is
     * created as soon as its index file is opened, even when no line matches. So
     * containsKey(dataId) alone does not mean the query id was found, which is why tryLoadIndex
     * and queryData also check the inner key. removeIndexFromMemory is the only method that drops
     * entries.
     */
    private Map<String, /** dataId */ HashMap<String, /** queryId */ List<IndexItem>>> indexMap = new HashMap<>();

    private KnowledgeDataLoader() {
    }

    /**
     * Synchronized so that two first calls cannot each create an instance.
     */
    public static synchronized KnowledgeDataLoader getInstance() {
        if (null == instance) {
            instance = new KnowledgeDataLoader();
        }
        return instance;
    }

    /**
     * Buckets a query id into one of 20 index files, named index_0 to index_19. Each step keeps the
     * bucket in 0..19, so the final modulo does not change it. Example: "a" (code point 97) gives (0 +
     * 97) * 31 % 20 = 7, so "index_7". An empty id gives "index_0". Changing the multiplier, the
     * bucket count or the formula changes which file is opened for every id.
     */
    private String decideIndexFilename(String queryId) {
        int multiplier = 31;
        int indexFileNum = 20;
        int bucket = 0;

        // Collects the code points only for the debug log line below; it plays no part in the
        // bucket.
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0, len = queryId.length(); i < len; ++i) {
            int code = queryId.codePointAt(i);
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
            sb.append(code);

            bucket = (bucket + code) * multiplier % indexFileNum;
        }

        bucket %= indexFileNum;
        String indexFilename = "index_" + bucket;
        Log.d(TAG, "[KnowledgeDataLoader::decideIndexFilename()] queryId: " + queryId + ", indexFilename: " + indexFilename
                + ", codes: " + sb.toString());
        return indexFilename;
    }

    /**
     * Uses the same bucketing as decideIndexFilename, but on the UTF-8 URL encoding of the query
     * id, so ids with spaces or non-ASCII characters can land in another file. Example: a single
     * space encodes to "+" (43), giving 43 * 31 % 20 = 13, so "index_13", while the raw space (32)
     * gives 992 % 20 = 12, so "index_12". An id made only of ASCII letters and digits encodes to
     * itself and gets the same file as its raw form.
     */
    private String decideIndexFilenameWithURLEncode(String queryId) {
        int multiplier = 31;
        int indexFileNum = 20;
        int bucket = 0;

        // If encoding throws, the empty string stays and the id is bucketed into "index_0".
        String encodedQueryId = "";
        try {
            encodedQueryId = URLEncoder.encode(queryId, "UTF-8");
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0, len = encodedQueryId.length(); i < len; ++i) {
            int code = encodedQueryId.codePointAt(i);
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
            sb.append(code);

            bucket = (bucket + code) * multiplier % indexFileNum;
        }

        bucket %= indexFileNum;
        String indexFilename = "index_" + bucket;
        Log.d(TAG, "[KnowledgeDataLoader::decideIndexFilenameWithURLEncode()] queryId: " + queryId + ", encodedQueryId: " + encodedQueryId +
                ", indexFilename: " + indexFilename + ", codes: " + sb.toString());
        return indexFilename;
    }

    /**
     * Scans one index file for the first line whose first tab field equals queryId (any non-empty
     * id when queryId is null). It appends one IndexItem, built from the next three fields (data
     * file name, byte offset, byte count), to indexMap under dataId and that id. It returns true
     * whenever it returns normally, including for a missing or unreadable file, since IOException
     * is caught; the caller then finds no entry for the query id in queryData.
     */
    private boolean loadIndexForData(Context context, String fullIndexFilepath, String dataId, String queryId) {
        boolean ret = true;
        InputStreamReader isr = null;
        BufferedReader br = null;
        BufferedInputStream bis = null;
        try {
            // The data id entry is created before the file is opened, so it exists even if nothing
            // is found.
            if (!indexMap.containsKey(dataId)) {
                indexMap.put(dataId, new HashMap<String, List<IndexItem>>());
            }

            // load from asset
            boolean loadFromAsset = false;
            String assetPrefix = "file:///android_asset/";
            if (fullIndexFilepath.startsWith(assetPrefix)) {
                loadFromAsset = true;
                fullIndexFilepath = fullIndexFilepath.replaceFirst(assetPrefix, "");
            }

            if (loadFromAsset) {
                // Assets are read with the platform default charset, while files below are read as
                // UTF-8 through a 1 MB buffer.
                isr = new InputStreamReader(context.getResources().getAssets().open(fullIndexFilepath));
                br = new BufferedReader(isr);
            } else {
                bis = new BufferedInputStream(new FileInputStream(fullIndexFilepath));
                br = new BufferedReader(new InputStreamReader(bis, "utf-8"), 1024 * 1024);
            }

            String line;
            String items[];
            int count = 0;
            while (br.ready() && (line = br.readLine()) != null) {
                ++count;
                items = line.split("\t");
                // Lines with fewer than four tab-separated fields are skipped; the logged number
                // is the zero-based line index.
                if (null == items || items.length < 4) {
                    Log.w(TAG, "解析index文件第 " + (count - 1) + " 行出错： " + line + ", 忽略");
                    continue;
                }
                IndexItem indexItem = new IndexItem();
                try {
                    String nodeId = items[0];
                    if (null != nodeId && !nodeId.equals("")) {
                        if (null == queryId || queryId.equals(nodeId)) {
                            indexItem.fileName = items[1];
                            // A non-numeric offset or count throws here. The catch below logs it
                            // and scanning moves to the next line, so a malformed matching line
                            // does not end the search.
                            indexItem.byteOffset = Long.parseLong(items[2]);
                            indexItem.byteCount = Integer.parseInt(items[3]);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    Map<String, List<IndexItem>> dataIdIndexMap = indexMap.get(dataId);
                    if (null == dataIdIndexMap) {
                        dataIdIndexMap = new HashMap();
                    }
                    if (!dataIdIndexMap.containsKey(nodeId)) {
                        dataIdIndexMap.put(nodeId, new LinkedList<IndexItem>());
                    }

                    List<IndexItem> nodeIndexItems = dataIdIndexMap.get(nodeId);
                    if (null == nodeIndexItems) {
                        nodeIndexItems = new LinkedList<IndexItem>();
                        dataIdIndexMap.put(nodeId, nodeIndexItems);
                    }
                    // Each call adds at most one item, taken from the first matching line, so a
                    // query id listed on several lines still yields a single record.
                    nodeIndexItems.add(indexItem);
                    // stop scanning once the first matching entry is stored
                    break;
                } catch (Exception exp) {
                    Log.w(TAG, exp.getMessage());
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close failures are swallowed so they never change the result.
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
            } catch (Exception exp) {

            }
        }
        return ret;
    }

    /**
     * One index hit: a data file name relative to the data set directory, plus the byte range to
     * read from it. The defaults of -1 fail the offset and count checks in readFileByOffset, which
     * then returns an empty string.
     */
    class IndexItem {
        public String fileName = "";
        public long byteOffset = -1;
        public int byteCount = -1;
        public long lastUsedTime;

    }

    /**
     * Makes sure indexMap holds at least one entry for queryId under dataId, loading from the
     * bucketed index file only on a cache miss. The cache is keyed by the raw query id in both
     * modes, and index lines are also matched against the raw id, so needEncodeQueryId only
     * changes which index file is opened. Returns false when the data set directory cannot be
     * resolved or an exception is thrown; otherwise it returns true whether or not an entry was
     * found.
     */
    private boolean tryLoadIndex(Context context, String dataId, String queryId, boolean needEncodeQueryId) {
        boolean ret = false;
        try {
            String dataPath = getDataPath(context, dataId);
            if (null == dataPath || dataPath.equals("")) {
                Log.w(TAG, "[tryLoadIndex()] failed to decide file path for data id: " + dataId);
                return ret;
            }

            boolean needLoadIndex = false;
            if (null == indexMap) {
                needLoadIndex = true;
            } else if (!indexMap.containsKey(dataId)) {
                needLoadIndex = true;
            } else { // 当前index中有记录
                Map<String, List<IndexItem>> dataIdIndexMap = indexMap.get(dataId);
                if (null == dataIdIndexMap) {
                    needLoadIndex = true;
                } else if (!dataIdIndexMap.containsKey(queryId)) {
                    needLoadIndex = true;
                } else { // 当前 index 的这个data中也有相应的记录
                    List<IndexItem> nodeIndexItems = dataIdIndexMap.get(queryId);
                    if (null == nodeIndexItems || nodeIndexItems.size() <= 0) {
                        needLoadIndex = true;
                    }
                }
            }
            if (needLoadIndex) {
                String indexFilename;
                if (!needEncodeQueryId) {
                    indexFilename = decideIndexFilename(queryId);
                } else {
                    indexFilename = decideIndexFilenameWithURLEncode(queryId);
                }
                String fullIndexFilepath = dataPath + File.separator + indexFilename;
                boolean loadRet = loadIndexForData(context, fullIndexFilepath, dataId, queryId);
                if (!loadRet) {
                    Log.e(TAG, "[tryLoadIndex()] failed since fail to load index from file: " + indexFilename);
                    return ret;
                }
            }
            ret = true;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads every cached index entry for queryId from its data file and returns the non-empty
     * results. Returns null when the data path is unresolved or no entry is cached for the id.
     * Returns an empty list when every read comes back empty, for example after a short read or a
     * negative offset.
     */
    private List<String> queryData(Context context, String dataId, String queryId) {
        List<String> resultList = null;
        String dataPath = getDataPath(context, dataId);
        if (null == dataPath || dataPath.equals("")) {
            Log.w(TAG, "[queryData()] failed to decide file path for data id: " + dataId);
            return resultList;
        }

        resultList = new LinkedList<>();
        if (null == indexMap) {
            Log.w(TAG, "[queryData()] failed since no index map");
            resultList = null;
            return resultList;
        }

        if (!indexMap.containsKey(dataId)) {
            Log.w(TAG, "[queryData()] failed since found no index map for data id: " + dataId);
            resultList = null;
            return resultList;
        }

        Map<String, List<IndexItem>> dataIdIndexMap = indexMap.get(dataId);
        if (null == dataIdIndexMap) {
            Log.w(TAG, "[queryData()] failed since index list is invalid for data id: " + dataId);
            resultList = null;
            return resultList;
        }

        if (!dataIdIndexMap.containsKey(queryId)) {
            Log.w(TAG, "[queryData()] failed since found no query map for query id: " + queryId);
            resultList = null;
            return resultList;
        }

        List<IndexItem> indexItems = dataIdIndexMap.get(queryId);
        if (null == indexItems || indexItems.size() <= 0) {
            Log.w(TAG, "[queryData()] failed since index item list is invalid for query id: " + queryId);
            resultList = null;
            return resultList;
        }

        for (IndexItem indexItem : indexItems) {
            if (null == indexItem) {
                continue;
            }
            // Data file names in the index are relative to the same directory that holds the index
            // files.
            String fullDataFilepath = dataPath + File.separator + indexItem.fileName;
            String data = readFileByOffset(context, fullDataFilepath, indexItem.byteOffset, indexItem.byteCount);
            if (null != data && !data.equals("")) {
                resultList.add(data);
            }
        }

        return resultList;
    }

    /**
     * Runs at most two rounds, each trying the raw-id index file and then the encoded-id one, and
     * returns the first non-empty list. After a failed first round tryCount becomes 1, which does
     * not exceed maxTryCount, so the data set's cached index is dropped and the round is repeated
     * from disk. After a second failure tryCount is 2 and the loop ends, returning whatever the
     * encoded attempt gave: null or an empty list.
     */
    public List<String> getDataByIdAndQueryId(Context context, String dataId, String queryId) {
        int tryCount = 0;
        int maxTryCount = 1;
        List<String> resultList = null;
        do {
            resultList = getDataByIdAndQueryIdWithRawQueryId(context, dataId, queryId);
            if (null != resultList && resultList.size() > 0) {
                return resultList;
            }
            resultList = getDataByIdAndQueryIdWithEncodedQueryId(context, dataId, queryId);
            if (null != resultList && resultList.size() > 0) {
                return resultList;
            }
            if (null != resultList && resultList.size() > 0) {
                continue;
            }
            tryCount += 1;
            if (tryCount > maxTryCount) {
                break;
            }
            // Dropping the whole data set's index forces the next round to reopen the index files
            // instead of reusing cached entries that led to empty reads.
            removeIndexFromMemory(context, dataId);
        } while (true);
        return resultList;
    }

    /**
     * Resolves the data path up front so an unknown data id fails before any index work;
     * tryLoadIndex and queryData then resolve it again themselves.
     */
    public List<String> getDataByIdAndQueryIdWithRawQueryId(Context context, String dataId, String queryId) {
        List<String> retDataList = null;
        String dataPath = getDataPath(context, dataId);
        if (null == dataPath || dataPath.equals("")) {
            Log.w(TAG, "[getDataByIdAndQueryIdWithRawQueryId()] failed to decide file path for data id: " + dataId);
            return retDataList;
        }

        boolean loadIndexRet = tryLoadIndex(context, dataId, queryId, false);
        if (!loadIndexRet) {
            return retDataList;
        }

        retDataList = queryData(context, dataId, queryId);
        return retDataList;
    }

    public List<String> getDataByIdAndQueryIdWithEncodedQueryId(Context context, String dataId, String queryId) {
        List<String> retDataList = null;
        String dataPath = getDataPath(context, dataId);
        if (null == dataPath || dataPath.equals("")) {
            Log.w(TAG, "[getDataByIdAndQueryIdWithEncodedQueryId()] failed to decide file path for data id: " + dataId);
            return retDataList;
        }

        boolean loadIndexRet = tryLoadIndex(context, dataId, queryId, true);
        if (!loadIndexRet) {
            return retDataList;
        }

        retDataList = queryData(context, dataId, queryId);
        return retDataList;
    }

    /**
     * Discards all cached index entries for dataId, so the next lookup reloads them from the index
     * files. Returns false only if the removal throws.
     */
    public synchronized boolean removeIndexFromMemory(Context context, String dataId) {
        boolean ret = true;
        try {
            if (null != indexMap && indexMap.size() > 0) {
                if (indexMap.containsKey(dataId)) {
                    indexMap.remove(dataId);
                    Log.d(TAG, "[removeIndexFromMemory()] removed index from memory for data id: " + dataId);
                } else {
                    Log.d(TAG, "[removeIndexFromMemory()] no index to remove for data id: " + dataId);
                }
            } else {
                Log.d(TAG, "[removeIndexFromMemory()] no index to remove for data id: " + dataId);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Resolves the directory holding a data set's index and data files from the first local
     * metadata record of data-source type. A stored path that already starts with the storage root
     * is used as is. Otherwise the path is placed under the root with a "data" subdirectory
     * appended; for example, root R and path "dict" give "R/dict/data". Returns an empty string
     * when there is no record or its path is null or empty, which the lookups in this class treat
     * as failure.
     */
    public String getDataPath(Context context, String dataID) {
        String dataPath = "";
        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataID,
                KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        if (null == knowledgeMetas || knowledgeMetas.size() <= 0) {
            return dataPath;
        }

        KnowledgeMeta knowledgeMeta = knowledgeMetas.get(0);
        if (null == knowledgeMeta || null == knowledgeMeta.getDataStoragePath() ||
                knowledgeMeta.getDataStoragePath().equals("")) {
            return dataPath;
        }

        dataPath = knowledgeMeta.getDataStoragePath();
        String prefix = Def.KnowledgeData.getDataRootPath(context, knowledgeMeta.getDataStorageType());
        if (! knowledgeMeta.getDataStoragePath().startsWith(prefix)) {
            dataPath = prefix + File.separator + knowledgeMeta.getDataStoragePath() + File.separator +
                    "data";
        }

        return dataPath;
    }

    /**
     * 依据偏移量和字节数从文件中读取内容
     *
     * @param fileAbsolutePath 文件绝对路径
     * @param offset           偏移量，如果大于等于0则有效
     * @param byteCount        读取字节数，如果大于0则有效
     */
    private String readFileByOffset(Context context, String fileAbsolutePath, long offset, int byteCount) {
        // An empty string is returned for a negative offset, a non-positive count, a missing file
        // or a read shorter than byteCount.
        String content = "";

        boolean loadFromAsset = false;
        String assetPrefix = "file:///android_asset/";
        if (fileAbsolutePath.startsWith(assetPrefix)) {
            loadFromAsset = true;
            fileAbsolutePath = fileAbsolutePath.replaceFirst(assetPrefix, "");
        }

        BufferedInputStream bis = null;
        if (offset >= 0 && byteCount > 0) {
            try {
                if (loadFromAsset) {
                    bis = new BufferedInputStream(context.getResources().getAssets().open(fileAbsolutePath));
                } else {
                    bis = new BufferedInputStream(new FileInputStream(fileAbsolutePath));
                }
                if (offset > 0) {
                    bis.skip(offset);
                }
                byte[] buffer = new byte[byteCount];
                // A single read call must fill the whole buffer; if it returns fewer bytes, the
                // record is discarded rather than returned in part. The bytes are decoded with the
                // platform default charset. Example: offset 100 and byteCount 50 skip 100 bytes
                // and then read 50.
                int count = bis.read(buffer, 0, byteCount);
                if (count == byteCount) {
                    content = new String(buffer, 0, count);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                content = "";
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

}
