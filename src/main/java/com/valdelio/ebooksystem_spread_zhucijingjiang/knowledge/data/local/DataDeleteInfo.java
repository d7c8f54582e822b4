/*
 * Holds one pending delete request: the id, where its data was stored, and whether its database
 * metadata should also be removed. Its identity comes from dataId alone, so lists and sets treat
 * two requests for the same id as equal.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;

/**
 * 记录知识课件删除信息的类
 */
public class DataDeleteInfo {
    public String dataId = null;
    public KnowledgeDataDef.DataStorageType dataStorageType = KnowledgeDataDef.DataStorageType.DATA_STORAGE_TYPE_UNKNOWN;
    public String dataStoragePath = null;
    /**
     * Defaults are always replaced, since the only constructor assigns every field.
     */
    public boolean shouldDeleteFromDB = true;

    public DataDeleteInfo(String dataId,
                          KnowledgeDataDef.DataStorageType dataStorageType,
                          String dataStoragePath,
                          boolean shouldDeleteFromDB) {
        this.dataId = dataId;
        this.dataStorageType = dataStorageType;
        this.dataStoragePath = dataStoragePath;
        this.shouldDeleteFromDB = shouldDeleteFromDB;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;
        else if (o == null)
            return false;
        else if (!(o instanceof DataDeleteInfo))
            return false;
        DataDeleteInfo other = (DataDeleteInfo) o;
        // A null dataId makes this unequal to every object but itself, even another instance whose
        // dataId is also null.
        if (this.dataId != null && this.dataId.equals(other.dataId))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes by dataId alone, so it stays consistent with equals.
        return dataId == null ? 0 : dataId.hashCode();
    }
}
