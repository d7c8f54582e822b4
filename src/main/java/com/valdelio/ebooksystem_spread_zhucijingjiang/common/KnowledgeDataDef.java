/*
 * Gathers the shared constants for knowledge data: two message codes, plus enums that tag an
 * item's search flag, category, storage, data kind, update scope, edit kind, pipeline status,
 * update status and read type. Some enums carry Gson @SerializedName labels so they map to short
 * string codes in JSON, while the others serialize under their constant names. DataStatus and
 * DataUpdateStatus take their display label and code from the private Pair constants at the bottom
 * of the class, so a state's text and number are edited there, not in the enum. Each name/value
 * enum returns its two strings through plain accessors.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;

public class KnowledgeDataDef {

    /**
     * Integer codes for messages about data; MSG_SHOW_TOAST sits in its own 9000 range.
     */
    public static final int MSG_DATA_STATUS_CHANGED = 3001;
    public static final int MSG_SHOW_TOAST = 9001;
    /**
     * Whether an item is searchable. Gson reads and writes it as the string "0" or "1", and any
     * other string deserializes to null.
     */
    public enum DataSearchType{
        @SerializedName("0")
        DATA_SEARCH_IGNORE,
        @SerializedName("1")
        DATA_SEARCH_SEARCHABLE;
    }
    public enum DataCategory {
        @SerializedName("-1")
        DATA_CATEGORY_UNKNOWN("未知", "-1"),
        @SerializedName("0")
        DATA_CATEGORY_LEVEL_1_POSTGRADUATE("考研", "0"),
        /**
         * Level 2 (subjects) and level 3 (content kinds) restart their values at "1", and neither
         * level has JSON labels.
         */
        DATA_CATEGORY_LEVEL_2_POSTGRADUATE_ALL("全部", "1"),
        DATA_CATEGORY_LEVEL_2_POSTGRADUATE_POLITICS("政治", "2"),
        DATA_CATEGORY_LEVEL_2_POSTGRADUATE_ENGLISH("英语", "3"),
        DATA_CATEGORY_LEVEL_2_POSTGRADUATE_MATH("数学", "4"),
        DATA_CATEGORY_LEVEL_3_POSTGRADUATE_FAMOUS_BOOK("名书", "1"),
        DATA_CATEGORY_LEVEL_3_POSTGRADUATE_FAMOUS_TEACHER("名师", "2"),
        DATA_CATEGORY_LEVEL_3_POSTGRADUATE_MICRO_LESSON("微课", "3"),
        DATA_CATEGORY_LEVEL_3_POSTGRADUATE_INFO("资讯", "4"),
        DATA_CATEGORY_LEVEL_3_POSTGRADUATE_BOOKSTORE("书城", "5"),
        @SerializedName("1")
        DATA_CATEGORY_LEVEL_1_TEACHER("教师资格证", "1");

        /**
         * Display label and string code, set once by the constructor and read through the
         * accessors below.
         */
        private String categoryName = "";
        private String categoryValue = "";

        DataCategory(String categoryName, String categoryValue) {
            this.categoryName = categoryName;
            this.categoryValue = categoryValue;
        }

        public String categoryName() {
            return categoryName;
        }

        public String categoryValue() {
            return categoryValue;
        }
    }

    public enum DataStorageType {
        DATA_STORAGE_TYPE_UNKNOWN,
        DATA_STORAGE_APP_ASSETS,
        DATA_STORAGE_APP_RAW,
        DATA_STORAGE_SHARED_PREFERENCE,
        DATA_STORAGE_SQLITE,
        DATA_STORAGE_INTERNAL_STORAGE,
        DATA_STORAGE_EXTERNAL_STORAGE;
    }

    /**
     * Only a file path kind exists, serialized as "0".
     */
    public enum DataPathType {
        @SerializedName("0")
        DATA_PATH_TYPE_FILE;
    }

    /**
     * Kind of data an item holds. It has no JSON labels, so any serialized form uses the constant
     * names.
     */
    public enum DataType {
        DATA_TYPE_UNKNOWN,
        DATA_TYPE_META,
        DATA_TYPE_DATA_SOURCE,
        DATA_TYPE_RENDER,
        DATA_TYPE_DATA_UGC;
    }

    /**
     * Scope of an update: "0" touches the node alone, "1" the node and all its children.
     */
    public enum DataUpdateType {
        @SerializedName("0")
        DATA_UPDATE_TYPE_NODE,
        @SerializedName("1")
        DATA_UPDATE_TYPE_NODE_AND_CHILDREN;
    }

    public enum DataOperationType {
        DATA_OPERATION_TYPE_ADD_OR_REPLACE,
        DATA_OPERATION_TYPE_DELETE;
    }

    /**
     * Pipeline state of a data package. Each constant copies its label and code from a
     * DATA_STATUS_PAIR_* field of the outer class. Reading those fields initializes
     * KnowledgeDataDef first, so they are set before these constructors run even though they are
     * declared further down. Codes are grouped by stage: -1 and 0 general, 101–107 download,
     * 401–405 unpack, 501–505 validate, 601–605 apply.
     */
    public enum DataStatus {
        DATA_STATUS_UNKNOWN(DATA_STATUS_PAIR_UNKNOWN.first, DATA_STATUS_PAIR_UNKNOWN.second),
        DATA_STATUS_AVAIL(DATA_STATUS_PAIR_AVAIL.first, DATA_STATUS_PAIR_AVAIL.second),
        DATA_STATUS_DOWNLOAD_WILL_DOWNLOAD(DATA_STATUS_PAIR_WILL_DOWNLOAD.first, DATA_STATUS_PAIR_WILL_DOWNLOAD.second),
        DATA_STATUS_DOWNLOAD_DOWNLOAD_PREPARING(DATA_STATUS_PAIR_DOWNLOAD_PREPARING.first, DATA_STATUS_PAIR_DOWNLOAD_PREPARING.second),
        DATA_STATUS_DOWNLOAD_IS_DOWNING(DATA_STATUS_PAIR_DOWNLOADING.first, DATA_STATUS_PAIR_DOWNLOADING.second),
        DATA_STATUS_DOWNLOAD_PAUSE(DATA_STATUS_PAIR_DOWNLOAD_PAUSE.first, DATA_STATUS_PAIR_DOWNLOAD_PAUSE.second),
        DATA_STATUS_DOWNLOAD_SUCC(DATA_STATUS_PAIR_DOWNLOAD_SUCC.first, DATA_STATUS_PAIR_DOWNLOAD_SUCC.second),
        DATA_STATUS_DOWNLOAD_FAIL(DATA_STATUS_PAIR_DOWNLOAD_FAIL.first, DATA_STATUS_PAIR_DOWNLOAD_FAIL.second),
        DATA_STATUS_DOWNLOAD_CANCEL(DATA_STATUS_PAIR_DOWNLOAD_CANCEL.first, DATA_STATUS_PAIR_DOWNLOAD_CANCEL.second),
        DATA_STATUS_PACK_UNPACK_WILL_UNPACK(DATA_STATUS_PAIR_WILL_UNPACK.first, DATA_STATUS_PAIR_WILL_UNPACK.second),
        DATA_STATUS_PACK_UNPACK_IS_UNPACKING(DATA_STATUS_PAIR_IS_UNPACKING.first, DATA_STATUS_PAIR_IS_UNPACKING.second),
        DATA_STATUS_PACK_UNPACK_SUCC(DATA_STATUS_PAIR_UNPACK_SUCC.first, DATA_STATUS_PAIR_UNPACK_SUCC.second),
        DATA_STATUS_PACK_UNPACK_FAIL(DATA_STATUS_PAIR_UNPACK_FAIL.first, DATA_STATUS_PAIR_UNPACK_FAIL.second),
        DATA_STATUS_PACK_UNPACK_CANCEL(DATA_STATUS_PAIR_UNPACK_CANCEL.first, DATA_STATUS_PAIR_UNPACK_CANCEL.second),
        DATA_STATUS_PACK_VALIDATE_WILL_VALIDATE(DATA_STATUS_PAIR_WILL_VALIDATE.first, DATA_STATUS_PAIR_WILL_VALIDATE.second),
        DATA_STATUS_PACK_VALIDATE_IS_VALIDATING(DATA_STATUS_PAIR_IS_VALIDATING.first, DATA_STATUS_PAIR_IS_VALIDATING.second),
        DATA_STATUS_PACK_VALIDATE_SUCC(DATA_STATUS_PAIR_VALIDATE_SUCC.first, DATA_STATUS_PAIR_VALIDATE_SUCC.second),
        DATA_STATUS_PACK_VALIDATE_FAIL(DATA_STATUS_PAIR_VALIDATE_FAIL.first, DATA_STATUS_PAIR_VALIDATE_FAIL.second),
        DATA_STATUS_PACK_VALIDATE_CANCEL(DATA_STATUS_PAIR_VALIDATE_CANCEL.first, DATA_STATUS_PAIR_VALIDATE_CANCEL.second),
        DATA_STATUS_PACK_APPLY_WILL_APPLY(DATA_STATUS_PAIR_WILL_APPLY.first, DATA_STATUS_PAIR_WILL_APPLY.second),
        DATA_STATUS_PACK_APPLY_IS_APPLYING(DATA_STATUS_PAIR_IS_APPLYING.first, DATA_STATUS_PAIR_IS_APPLYING.second),
        DATA_STATUS_PACK_APPLY_SUCC(DATA_STATUS_PAIR_APPLY_SUCC.first, DATA_STATUS_PAIR_APPLY_SUCC.second),
        DATA_STATUS_PACK_APPLY_FAIL(DATA_STATUS_PAIR_APPLY_FAIL.first, DATA_STATUS_PAIR_APPLY_FAIL.second),
        DATA_STATUS_PACK_APPLY_CANCEL(DATA_STATUS_PAIR_APPLY_CANCEL.first, DATA_STATUS_PAIR_APPLY_CANCEL.second);

        /**
         * Labels repeat across states (DOWNLOAD_SUCC shows "下载中" like DOWNLOAD_IS_DOWNING, and
         * WILL, IS and SUCC share one label in each of the unpack, validate and apply stages), so
         * tell states apart by statusValue or by the constant, not by statusName.
         */
        private String statusName = "";
        private String statusValue = "";

        DataStatus(String statusName, String statusValue) {
            this.statusName = statusName;
            this.statusValue = statusValue;
        }

        public String statusName() {
            return statusName;
        }

        public String statusValue() {
            return statusValue;
        }
    }

    /**
     * Update-check and update states. The five check constants, WILL_CHECK through CHECK_CANCEL,
     * all take DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE, so they share the label "检查更新" and the code
     * "201", and only the constant itself tells them apart. The remaining constants map one to one
     * onto codes 202–205, 207–209, 301 and 302.
     */
    public enum DataUpdateStatus {
        DATA_UPDATE_STATUS_UPDATE_WILL_CHECK(DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.first, DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_IS_CHECKING(DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.first, DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_CHECK_SUCC(DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.first, DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_CHECK_FAIL(DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.first, DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_CHECK_CANCEL(DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.first, DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE(DATA_UPDATE_STATUS_PAIR_HAS_UPDATE.first, DATA_UPDATE_STATUS_PAIR_HAS_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_NO_UPDATE(DATA_UPDATE_STATUS_PAIR_NO_UPDATE.first, DATA_UPDATE_STATUS_PAIR_NO_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_WILL_UPDATE(DATA_UPDATE_STATUS_PAIR_WILL_UPDATE.first, DATA_UPDATE_STATUS_PAIR_WILL_UPDATE.second),
        DATA_UPDATE_STATUS_UPDATE_IS_UPDATING(DATA_UPDATE_STATUS_PAIR_UPDATING.first, DATA_UPDATE_STATUS_PAIR_UPDATING.second),
        DATA_UPDATE_STATUS_UPDATE_SUCC(DATA_UPDATE_STATUS_PAIR_UPDATE_SUCC.first, DATA_UPDATE_STATUS_PAIR_UPDATE_SUCC.second),
        DATA_UPDATE_STATUS_UPDATE_FAIL(DATA_UPDATE_STATUS_PAIR_UPDATE_FAIL.first, DATA_UPDATE_STATUS_PAIR_UPDATE_FAIL.second),
        DATA_UPDATE_STATUS_UPDATE_CANCEL(DATA_UPDATE_STATUS_PAIR_UPDATE_CANCEL.first, DATA_UPDATE_STATUS_PAIR_UPDATE_CANCEL.second),
        DATA_UPDATE_STATUS_UPDATE_APP_VERSION_TOO_LOW(DATA_UPDATE_STATUS_PAIR_UPDATE_APP_VERSION_TOO_LOW.first, DATA_UPDATE_STATUS_PAIR_UPDATE_APP_VERSION_TOO_LOW.second),
        DATA_UPDATE_STATUS_UPDATE_APP_VERSION_TOO_HIGH(DATA_UPDATE_STATUS_PAIR_UPDATE_APP_VERSION_TOO_HIGH.first, DATA_UPDATE_STATUS_PAIR_UPDATE_APP_VERSION_TOO_HIGH.second);

        /**
         * Same name/value layout as DataStatus; both strings come from the update pairs below.
         */
        private String statusName = "";
        private String statusValue = "";

        DataUpdateStatus(String statusName, String statusValue) {
            this.statusName = statusName;
            this.statusValue = statusValue;
        }

        public String statusName() {
            return statusName;
        }

        public String statusValue() {
            return statusValue;
        }
    }

    public enum DataReadType {
        DATA_READ_TYPE_UNKNOWN("未知", "-1"),
        DATA_READ_TYPE_PARTIAL_BOOK("试读", "0"),
        DATA_READ_TYPE_WHOLE_BOOK("全书", "1");

        private String readTypeName = "";
        private String readTypeValue = "";

        DataReadType(String readTypeName, String readTypeValue) {
            this.readTypeName = readTypeName;
            this.readTypeValue = readTypeValue;
        }

        public String readTypeName() {
            return readTypeName;
        }

        public String readTypeValue() {
            return readTypeValue;
        }
    }

    // 知识
    private static final Pair<String, String> DATA_STATUS_PAIR_UNKNOWN = new Pair<>("未知", "-1");
    /**
     * Each pair holds (label, code) as first and second. The enums above copy both strings at
     * construction, so changing a pair changes every constant built from it.
     */
    private static final Pair<String, String> DATA_STATUS_PAIR_AVAIL = new Pair<>("完成", "0");
    // 下载
    private static final Pair<String, String> DATA_STATUS_PAIR_WILL_DOWNLOAD = new Pair<>("未下载", "101");
    private static final Pair<String, String> DATA_STATUS_PAIR_DOWNLOAD_PREPARING = new Pair<>("准备下载", "102");
    private static final Pair<String, String> DATA_STATUS_PAIR_DOWNLOADING = new Pair<>("下载中", "103");
    private static final Pair<String, String> DATA_STATUS_PAIR_DOWNLOAD_PAUSE = new Pair<>("暂停下载", "104");
    private static final Pair<String, String> DATA_STATUS_PAIR_DOWNLOAD_SUCC = new Pair<>("下载中", "105");
    private static final Pair<String, String> DATA_STATUS_PAIR_DOWNLOAD_FAIL = new Pair<>("下载失败", "106");
    private static final Pair<String, String> DATA_STATUS_PAIR_DOWNLOAD_CANCEL = new Pair<>("下载失败", "107");
    // 解压
    private static final Pair<String, String> DATA_STATUS_PAIR_WILL_UNPACK = new Pair<>("解压中", "401");
    private static final Pair<String, String> DATA_STATUS_PAIR_IS_UNPACKING = new Pair<>("解压中", "402");
    private static final Pair<String, String> DATA_STATUS_PAIR_UNPACK_SUCC = new Pair<>("解压中", "403");
    private static final Pair<String, String> DATA_STATUS_PAIR_UNPACK_FAIL = new Pair<>("解压失败", "404");
    private static final Pair<String, String> DATA_STATUS_PAIR_UNPACK_CANCEL = new Pair<>("解压取消", "405");
    // 校验
    private static final Pair<String, String> DATA_STATUS_PAIR_WILL_VALIDATE = new Pair<>("校验中", "501");
    private static final Pair<String, String> DATA_STATUS_PAIR_IS_VALIDATING = new Pair<>("校验中", "502");
    private static final Pair<String, String> DATA_STATUS_PAIR_VALIDATE_SUCC = new Pair<>("校验中", "503");
    private static final Pair<String, String> DATA_STATUS_PAIR_VALIDATE_FAIL = new Pair<>("校验失败", "504");
    private static final Pair<String, String> DATA_STATUS_PAIR_VALIDATE_CANCEL = new Pair<>("校验取消", "505");
    // 应用
    private static final Pair<String, String> DATA_STATUS_PAIR_WILL_APPLY = new Pair<>("应用中", "601");
    private static final Pair<String, String> DATA_STATUS_PAIR_IS_APPLYING = new Pair<>("应用中", "602");
    private static final Pair<String, String> DATA_STATUS_PAIR_APPLY_SUCC = new Pair<>("应用中", "603");
    private static final Pair<String, String> DATA_STATUS_PAIR_APPLY_FAIL = new Pair<>("应用失败", "604");
    private static final Pair<String, String> DATA_STATUS_PAIR_APPLY_CANCEL = new Pair<>("应用取消", "605");
    // 更新
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UNKNOWN = new Pair<>("无更新", "-1");
    /**
     * This one pair backs all five check states of DataUpdateStatus.
     */
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_CHECK_UPDATE = new Pair<>("检查更新", "201");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_HAS_UPDATE = new Pair<>("有更新", "202");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_NO_UPDATE = new Pair<>("无更新", "203");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_WILL_UPDATE = new Pair<>("可更新", "204");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATING = new Pair<>("更新中", "205");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATE_PAUSE = new Pair<>("更新暂停", "206");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATE_SUCC = new Pair<>("更新成功", "207");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATE_FAIL = new Pair<>("更新失败", "208");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATE_CANCEL = new Pair<>("更新取消", "209");
    /**
     * Codes 301 and 302 form their own range for an available update blocked because the app
     * version is too low or too high.
     */
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATE_APP_VERSION_TOO_LOW = new Pair<>("有更新但APP版本过低", "301");
    private static final Pair<String, String> DATA_UPDATE_STATUS_PAIR_UPDATE_APP_VERSION_TOO_HIGH = new Pair<>("有更新APP版本过高", "302");
}
