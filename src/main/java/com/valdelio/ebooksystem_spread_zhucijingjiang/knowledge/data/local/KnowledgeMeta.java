/*
 * Describes one knowledge data item as a single object that Gson fills from JSON and ORMLite
 * stores as a row of the knowledge_meta table, keyed by data_id. Several JSON keys differ from
 * their column names, so each @SerializedName and @DatabaseField pair must be edited with care.
 * Fields start from defaults (empty strings, nulls, UNKNOWN or fixed enum values, and -1 for most
 * time fields) until a setter, Gson or a stored row replaces them. KnowledgeMetaStorageHelper
 * queries, saves and updates these rows by column name, and compareTo orders instances by creation
 * time.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataCategory;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataPathType;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataReadType;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataStatus;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataStorageType;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataType;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataUpdateStatus;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataUpdateType;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * The column names given here are the strings KnowledgeMetaStorageHelper uses in its field-value
 * maps and update builders, so renaming a column means changing those strings too.
 */
@DatabaseTable(tableName = "knowledge_meta")
public class KnowledgeMeta implements Serializable, Comparable {

    /**
     * Fixed version for Java serialization; changing it stops previously serialized instances from
     * being read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key: the JSON key "id" fills it, and createOrUpdate, delete and the status update
     * all find the row by this value, so two objects with the same id share one row. Starts as an
     * empty string, not null.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "data_id", id = true)
    private String dataId = "";

    @SerializedName("data_name_en")
    @DatabaseField(columnName = "data_name_en")
    private String dataNameEn = "";

    @SerializedName("data_name_ch")
    @DatabaseField(columnName = "data_name_ch")
    private String dataNameCh = "";

    @SerializedName("desc")
    @DatabaseField(columnName = "data_desc")
    private String dataDesc = "";

    /**
     * The JSON key "data_category" lands in the data_category_level_1 column, which
     * queryKnowledgeMetasByCategory filters on.
     */
    @SerializedName("data_category")
    @DatabaseField(columnName = "data_category_level_1")
    private DataCategory dataCategoryLevel1 = DataCategory.DATA_CATEGORY_UNKNOWN;

    /**
     * Stays DATA_READ_TYPE_UNKNOWN until JSON or a setter supplies data_read_type.
     */
    @SerializedName("data_read_type")
    @DatabaseField(columnName = "data_read_type")
    private DataReadType dataReadType = DataReadType.DATA_READ_TYPE_UNKNOWN;

    /**
     * No default host id; stays null unless JSON or a setter provides host_data_id.
     */
    @SerializedName("host_data_id")
    @DatabaseField(columnName = "host_data_id")
    private String hostDataId = null;

    /**
     * Defaults to DATA_TYPE_DATA_SOURCE; queryKnowledgeMetas always filters on this column, so an
     * object saved with the default only matches queries for that type.
     */
    @SerializedName("data_type")
    @DatabaseField(columnName = "data_type")
    private DataType dataType = DataType.DATA_TYPE_DATA_SOURCE;

    @SerializedName("data_storage_type")
    @DatabaseField(columnName = "data_storage_type")
    private DataStorageType dataStorageType = DataStorageType.DATA_STORAGE_INTERNAL_STORAGE;

    /**
     * Filled from the short JSON key "path"; empty string until set.
     */
    @SerializedName("path")
    @DatabaseField(columnName = "data_storage_path")
    private String dataStoragePath = "";

    @SerializedName("path_type")
    @DatabaseField(columnName = "data_path_type")
    private DataPathType dataPathType = DataPathType.DATA_PATH_TYPE_FILE;

    // 数据管理状态
    @SerializedName("data_status")
    @DatabaseField(columnName = "data_status")
    private DataStatus dataStatus = DataStatus.DATA_STATUS_UNKNOWN;

    /**
     * Written together with dataStatus by the helper's setDataStatus, which skips a row only when
     * both already hold the requested values.
     */
    @SerializedName("data_status_detail")
    @DatabaseField(columnName = "data_status_detail")
    private String dataStatusDetail = "";

    /**
     * Kept apart from dataStatus; the helper's setDataStatus writes only data_status and
     * data_status_detail and leaves this column as it is.
     */
    @SerializedName("data_update_status")
    @DatabaseField(columnName = "data_update_status")
    private DataUpdateStatus dataUpdateStatus = DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_NO_UPDATE;

    @SerializedName("cover_image_url")
    @DatabaseField(columnName = "cover_image_url")
    private String coverImageUrl = null;

    @SerializedName("cover_image_local_path")
    @DatabaseField(columnName = "cover_image_local_path")
    private String coverImageLocalPath = null;

    /**
     * Free-form text column, null by default; nothing in this class parses it.
     */
    @SerializedName("data_meta")
    @DatabaseField(columnName = "data_meta")
    private String dataMeta = null;

    // 数据更新相关信息
    @SerializedName("update_time")
    @DatabaseField(columnName = "update_time")
    private long updateTime = -1L;

    /**
     * Starts at DATA_UPDATE_TYPE_NODE; the time fields around it start at -1, which stays in the
     * row until a caller or JSON sets a real value.
     */
    @SerializedName("update_type")
    @DatabaseField(columnName = "update_type")
    private DataUpdateType updateType = DataUpdateType.DATA_UPDATE_TYPE_NODE;

    @SerializedName("update_info")
    @DatabaseField(columnName = "update_info")
    private String updateInfo = null;

    /**
     * The JSON key "check_time" is stored in the update_check_time column.
     */
    @SerializedName("check_time")
    @DatabaseField(columnName = "update_check_time")
    private long updateCheckTime = -1L;

    //当前版本
    @SerializedName("version")
    @DatabaseField(columnName = "cur_version")
    private String curVersion = null;

    /**
     * Release time of the current version; -1 until set.
     */
    @SerializedName("cur_version_release_time")
    @DatabaseField(columnName = "cur_version_release_time")
    private long curVersionReleaseTime = -1L;

    //服务器最新版本
    @SerializedName("latest_version")
    @DatabaseField(columnName = "latest_version")
    private String latestVersion = null;

    /**
     * The JSON key "release_time" fills the latest-version release time, not the current one,
     * which has its own key cur_version_release_time.
     */
    @SerializedName("release_time")
    @DatabaseField(columnName = "latest_version_release_time")
    private long latestVersionReleaseTime = -1L;

    /**
     * Milliseconds since the epoch; the sort key used by compareTo.
     */
    @SerializedName("create_time")
    @DatabaseField(columnName = "create_time")
    private long createTime = -1L;

    /**
     * Gson and ORMLite both create objects through this no-arg constructor and then assign fields,
     * so the timestamp taken here survives only when JSON has no create_time key; rows read from
     * the table take the stored column value.
     */
    public KnowledgeMeta() {
        super();
        createTime = (new Date()).getTime();
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDataNameEn() {
        return dataNameEn;
    }

    public void setDataNameEn(String dataNameEn) {
        this.dataNameEn = dataNameEn;
    }

    public String getDataNameCh() {
        return dataNameCh;
    }

    public void setDataNameCh(String dataNameCh) {
        this.dataNameCh = dataNameCh;
    }

    public String getDataDesc() {
        return dataDesc;
    }

    public void setDataDesc(String dataDesc) {
        this.dataDesc = dataDesc;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataStorageType getDataStorageType() {
        return dataStorageType;
    }

    public void setDataStorageType(DataStorageType dataStorageType) {
        this.dataStorageType = dataStorageType;
    }

    public DataPathType getDataPathType() {
        return dataPathType;
    }

    public void setDataPathType(DataPathType dataPathType) {
        this.dataPathType = dataPathType;
    }

    public String getDataStoragePath() {
        return dataStoragePath;
    }

    public void setDataStoragePath(String dataStoragePath) {
        this.dataStoragePath = dataStoragePath;
    }

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public DataUpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(DataUpdateType updateType) {
        this.updateType = updateType;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public long getUpdateCheckTime() {
        return updateCheckTime;
    }

    public void setUpdateCheckTime(long updateCheckTime) {
        this.updateCheckTime = updateCheckTime;
    }

    public String getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }

    public long getCurVersionReleaseTime() {
        return curVersionReleaseTime;
    }

    public void setCurVersionReleaseTime(long curVersionReleaseTime) {
        this.curVersionReleaseTime = curVersionReleaseTime;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public long getLatestVersionReleaseTime() {
        return latestVersionReleaseTime;
    }

    public void setLatestVersionReleaseTime(long latestVersionReleaseTime) {
        this.latestVersionReleaseTime = latestVersionReleaseTime;
    }

    public String getDataStatusDetail() {
        return dataStatusDetail;
    }

    public void setDataStatusDetail(String dataStatusDetail) {
        this.dataStatusDetail = dataStatusDetail;
    }

    public DataCategory getDataCategoryLevel1() {
        return dataCategoryLevel1;
    }

    public void setDataCategoryLevel1(DataCategory dataCategoryLevel1) {
        this.dataCategoryLevel1 = dataCategoryLevel1;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getCoverImageLocalPath() {
        return coverImageLocalPath;
    }

    public void setCoverImageLocalPath(String coverImageLocalPath) {
        this.coverImageLocalPath = coverImageLocalPath;
    }

    public DataReadType getDataReadType() {
        return dataReadType;
    }

    public void setDataReadType(DataReadType dataReadType) {
        this.dataReadType = dataReadType;
    }

    public String getHostDataId() {
        return hostDataId;
    }

    public void setHostDataId(String hostDataId) {
        this.hostDataId = hostDataId;
    }

    public String getDataMeta() {
        return dataMeta;
    }

    public void setDataMeta(String dataMeta) {
        this.dataMeta = dataMeta;
    }

    public DataUpdateStatus getDataUpdateStatus() {
        return dataUpdateStatus;
    }

    public void setDataUpdateStatus(DataUpdateStatus dataUpdateStatus) {
        this.dataUpdateStatus = dataUpdateStatus;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public int compareTo(Object another) {
        // Starts at 1, so a null or non-KnowledgeMeta argument is treated as sorting before this
        // object.
        int result = 1;
        if (another != null && another instanceof KnowledgeMeta) {
            KnowledgeMeta anotherKnowledgeMeta = (KnowledgeMeta) another;
            // Boxing to Long lets Long.compareTo give ascending creation order: createTime 1000
            // against 2000 yields -1, so the older item sorts first; equal times yield 0.
            Long curCreateTime = this.getCreateTime();
            Long anotherCreateTime = anotherKnowledgeMeta.getCreateTime();
            result = curCreateTime.compareTo(anotherCreateTime);
        }

        return result;
    }
}
