/*
 * Holds the app's shared constants: hosts, status codes, database name and version, data file
 * names, preference keys, statistics URLs, storage paths, user and web URLs, and cookie keys. They
 * are grouped into nested static classes. Most URLs are built by concatenating onto DOMAIN,
 * DOMAIN_LOG or DOMAIN_OSS, so changing one of those hosts changes every URL built from it.
 * KnowledgeData also has static helpers that build storage paths from a Context and a storage
 * type.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Global definitions
 * 
 * 
 */
public final class Def {

    /**
     * DOMAIN ends with a slash, so appending "index.php?..." gives a complete URL; DOMAIN_COOKIE
     * is the bare host with no scheme or slash.
     */
    public static final String DOMAIN = "http://www.vendor.example/";
    public static final String DOMAIN_COOKIE = "vendor.example";
    /**
     * Private, so the log host is reachable only through the Statistics URLs below, and the data
     * host only through dataUrlForVersion.
     */
    private static final String DOMAIN_LOG = "http://log.vendor.example/";
    private static final String DOMAIN_OSS = "http://data.vendor.example/";

    /**
     * getBookCoverImagePath compares against this to treat an empty child path like null.
     */
    public static final String EMPTY = "";

    /**
     * Status codes are strings ("1", "0", "-1"), so they are compared as text, not as numbers.
     */
    public static final String SUCC = "1";
    public static final String FAIL = "0";
    public static final String ERROR = "-1";

    /**
     * This name is placed in the appname parameter of Urls.APP_UPDATE_CHECK_URL.
     */
    public static final String APP_NAME_INTERNAL = "zaxue_zhucijingjiang_android";

    public static class DB {
        public static final String AppDbName = "ebooksystem.db";
        public static final int AppDbVersion = 5;
    }

    /**
     * Constants.
     *
     */
    public static final class constant {

        /**
         * Default file/folder names.
         *
         */
        public static final String defaultKnowledgeIndexFilename = "all.offsetlength";
        public static final String defaultSystemDefinedKnowledgeCollectionListFilename = "booklist.xml";
        public static final String defaultSystemDefinedKnowledgeSubjectsFilename = "subject.xml";
        /**
         * Each Prefix/Postfix pair brackets a middle part; with a middle part of 7, the exam pair
         * gives "exercise.knowinfo.7.mp3".
         */
        public static final String defaultWordKnowledgeBasicInfoDataFilenamePrefix = "brief.knowinfo.";
        public static final String defaultWordKnowledgeBasicInfoDataFilenamePostfix = ".mp3";
        public static final String defaultWordKnowledgeExtendInfoDataFilenamePrefix = "word.knowinfo.";
        public static final String defaultWordKnowledgeExtendInfoDataFilenamePostfix = ".mp3";
        public static final String defaultExamKnowledgeDataFilenamePrefix = "exercise.knowinfo.";
        public static final String defaultExamKnowledgeDataFilenamePostfix = ".mp3";
        public static final String defaultExamContent2IdFilename = "exercise.content2id";
        public static final String defaultWordContent2IdFilename = "word.content2id";
        public static final String defaultWordGroupMapFilename = "wordlist.map";
        public static final String defaultUserDefinedKnowledgeCollectionsFilename = "user_defined_knowledge_collections";
        public static final String defaultKnowlegeSubjectsPath = "default_subjects";

        /**
         * Knowledge mastery.
         *
         */
        public static final String knowledgeEbbinghausMasteryFilename = "knowledge_mastery_ebbinghaus";
        public static final String knowledgeRecommendManagerFilename = "knowledge_mastery_recommend";

    }

    /**
     * Holds the preference file name and the render-mode key, whose stored value is either "day"
     * or "night".
     */
    public static class Preference {
        public static final String preferenceFilename = "user_preference";

        public static final String preferenceKeyForRenderMode = "render-mode";
        public static final String preferenceKeyForRenderModeDay = "day";
        public static final String preferenceKeyForRenderModeNight = "night";
    }

    public static class Statistics {

        /**
         * Every statistics URL is the log host plus "pv.gif?", where t names the event group and k
         * the event; URLs that end in "k=" or "book_id=" expect a value to be appended, e.g.
         * urlForStartDownload + "42" ends with "&book_id=42".
         */
        public static final String urlForReadBook = DOMAIN_LOG + "pv.gif?t=book_click&v=1&k=";

        public static final String urlForStartDownload = DOMAIN_LOG + "pv.gif?t=download&k=start&v=1&book_id=";
        public static final String urlForDownloadSucc = DOMAIN_LOG + "pv.gif?t=download&k=succ&v=1&book_id=";
        public static final String urlForDownloadFail = DOMAIN_LOG + "pv.gif?t=download&k=fail&v=1&book_id=";

        public static final String urlForStartUpdate = DOMAIN_LOG + "pv.gif?t=update&k=start&v=1&book_id=";
        public static final String urlForUpdateSucc = DOMAIN_LOG + "pv.gif?t=update&k=succ&v=1&book_id=";
        public static final String urlForUpdateFail = DOMAIN_LOG + "pv.gif?t=update&k=fail&v=1&book_id=";

        /**
         * The device and video URLs already end with a complete k value, so they can be sent as
         * they are; any extra parameter needs its own leading "&".
         */
        public static final String urlForAppStart = DOMAIN_LOG + "pv.gif?t=device&k=start&v=1";
        public static final String urlForMainTabShow = DOMAIN_LOG + "pv.gif?t=device&k=main_tab_show&v=1";

        public static final String urlForVideoPlayStart = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=play_start";
        public static final String urlForVideoPlayerPrepared = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=player_prepared";
        public static final String urlForVideoIsPlaying = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=play_in_progress";
        public static final String urlForVideoBufferStart = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=buffer_start";
        public static final String urlForVideoBufferEnd = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=buffer_end";
        public static final String urlForVideoBufferDownloadRateChanged = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=buffer_download_rate_change";
        public static final String urlForVideoPlayFail = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=play_fail";
        public static final String urlForVideoPlaySucc = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=play_complete";

        public static final String urlForUserStartVideoPlay = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=user_start_play";
        public static final String urlForUserStopVideoPlay = DOMAIN_LOG + "pv.gif?t=video_play&v=1&k=user_stop_play";

    }

    /**
     * Global mode definitions.
     */
    public static class Mode {
        /**
         * User-defined knowledge collection mode.
         *
         */
        public static final UserDefinedKnowledgeCollectionMode userDefinedKnowledgeCollectionMode = UserDefinedKnowledgeCollectionMode.NOT_ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION;
    }

    /**
     * Mode.userDefinedKnowledgeCollectionMode is fixed to
     * NOT_ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION.
     */
    public static enum UserDefinedKnowledgeCollectionMode {
        NOT_ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION, /** Disallow user to create his own knowledge collection. */
        ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION, /** Allow user to create his own knowledge collection. */
    }

    /**
     * Data source definitions.
     *
     */
    public static class KnowledgeData {

        /**
         * Data update interval
         *
         */
        public static final int dataUpdateCheckIntervalInMs = 1 * 60 * 60 * 1000;  // 1h
        /**
         * 10 * 1000 = 10,000 ms; the update-check interval above is 1 * 60 * 60 * 1000 = 3,600,000
         * ms, which fits easily in an int.
         */
        public static final int dataSaveIntervalInMs = 10 * 1000; // 10s

        /**
         * Knowledge data file/folder names.
         *
         */
        public static final String undateDataRootDir = "node";
        public static final String dataFilename = "data.json";
        public static final String metaFilename = "meta.json";
        public static final String knowledgeDataDir = "data";
        public static final String knowledgeRenderDir = "render";
        public static final String bookCoverImageDir = "book_covers";

        /**
         * The file which contains all the meta filenames.
         */
        public static final String metaFileListFilename = "knowledge.index";
        public static final String undateDataOperationFilename = "op.lst";

        /**
         * Both names hold "knowledge_data"; the path helpers below use knowledgeDataRootDirname.
         */
        public static final String knowledgeDataRootPath = "knowledge_data";
        public static final String knowledgeDataRootDirname = "knowledge_data";

        /**
         * Maps the three known storage types to a root path ending in "knowledge_data": the
         * android_asset URL prefix, the app's files dir, or the shared external storage root. Any
         * other value, null included, returns null, so callers must check for it.
         */
        public static String getDataRootPath(Context context, KnowledgeDataDef.DataStorageType dataStorageType) {
            String dataRootPath = null;
            if (dataStorageType == KnowledgeDataDef.DataStorageType.DATA_STORAGE_APP_ASSETS) {
                dataRootPath = "file:///android_asset" + File.separator + KnowledgeData.knowledgeDataRootDirname;
            } else if (dataStorageType == KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE) {
                dataRootPath = context.getFilesDir() + File.separator + KnowledgeData.knowledgeDataRootDirname;
            } else if (dataStorageType == KnowledgeDataDef.DataStorageType.DATA_STORAGE_EXTERNAL_STORAGE) {
                // An empty type string gives the top of the shared external storage, so the data
                // root sits directly under it.
                File sdPath = Environment.getExternalStoragePublicDirectory("");
                dataRootPath = sdPath.getAbsolutePath() + File.separator + KnowledgeData.knowledgeDataRootDirname;
            }

            return dataRootPath;
        }

        /**
         * The context is not used; the asset path is fixed.
         */
        public static String getMetaFileListPathInAssets(Context context) {
            return "file:///android_asset" + File.separator + KnowledgeData.metaFileListFilename;
        }

        public static String getMetaFileListPathInLocalStorage(Context context) {
            return context.getFilesDir() + File.separator + KnowledgeData.metaFileListFilename;
        }

        public static String getMetaFileListPathInExternalStorage(Context context) {
            File sdPath = Environment.getExternalStoragePublicDirectory("");
            return sdPath.getAbsolutePath() + File.separator + KnowledgeData.metaFileListFilename;
        }

        /**
         * Always builds under internal storage, whatever the storage type; for "abc.png" it yields
         * filesDir/knowledge_data/book_covers/abc.png, and for null or "" it returns the
         * book_covers folder itself.
         */
        public static String getBookCoverImagePath(Context context, String childPath) {
            String path = context.getFilesDir() + File.separator + KnowledgeData.knowledgeDataRootDirname + File.separator + KnowledgeData.bookCoverImageDir;
            // Testing null before equals keeps a null child path from throwing.
            if (childPath != null && !childPath.equals(EMPTY)) {
                path = path + File.separator + childPath;
            }
            return path;
        }

        public static final String dataUrlForVersion = DOMAIN_OSS + "common/android_data_version.json";   // 验证当前数据是否是最新的
        /**
         * dataUrlForDownload and dataUrlForUpdate hold the same endpoint and method.
         */
        public static final String dataUrlForDownload = DOMAIN + "index.php?c=check_update_platform_ctrl&m=get_download_url";   // 请求下载服务器地址
        public static final String dataUrlForUpdate = DOMAIN + "index.php?c=check_update_platform_ctrl&m=get_download_url";
        public static final String dataUrlForMeta = DOMAIN + "index.php?c=book_meta_ctrl&m=get_book_meta";
        /**
         * Ends with "book_id=", so the book id is appended directly.
         */
        public static final String bookIntroPagePrefix = DOMAIN + "index.php?c=discovery_ctrl&m=book_intro&book_id=";
        public static final String defaultBookCoverUrl = "file:///android_asset/default_pages/default_book_cover.png";

        /**
         * These prefixes mark which kind of knowledge collection an id belongs to.
         */
        public static final String newWordsKnowledgeCollectionIdPrefix = "nw_kc_";
        public static final String userDefinedKnowledgeCollectionIdPrefix = "ud_kc_";
        private static AppMode appMode = AppMode.APP_WITH_FULL_DATA;
        private enum AppMode {
            APP_WITH_FULL_DATA, APP_WITHOUT_FULL_DATA
        }
    }

    public static class Urls {
        public static final String ENGLISH_REAL_EXAMPLE_YEAR_LIST_PAGE_URL = "http://vendor.example/"
                + "index.php?c=kaoyan_english_realexam_ctrl&m=year_list_page";

        public static final String BUY_BOOK_URL = "http://product.dangdang.com/23559777.html";

        /**
         * Resolved once when the class loads, with the appname taken from APP_NAME_INTERNAL and
         * channel fixed to "default".
         */
        public static final String APP_UPDATE_CHECK_URL = DOMAIN + "index.php?c=apps_update_ctrl&m=get_update_info&appname=" + APP_NAME_INTERNAL + "&channel=default";
    }

    /**
     * User information management.
     */
    public static class User {
        public static final String defaultUserName = "defaultuser";
        public static final String defaultUserPassword = "defaultpwd";
        public static final String userInfoFilename = "user_info";
        /**
         * urlForUserInfo opens the user info page with back_to_app=1, while userUrlForUserInfo
         * below calls the get_user_info method.
         */
        public static final String urlForUserInfo = DOMAIN + "index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1&fr=user_center";

        public static final String userUrlForRegistration = DOMAIN + "index.php?c=passportctrl&m=register";
        public static final String userUrlForLogIn = DOMAIN + "index.php?c=passportctrl&m=login";
        public static final String userUrlForLogOut = DOMAIN + "index.php?c=passportctrl&m=logout";
        public static final String userUrlForUserInfo = DOMAIN + "index.php?c=passportctrl&m=get_user_info";
        public static final String userUrlForPublicKey = DOMAIN + "index.php?c=passportctrl&m=get_public_key";
        public static final String userUrlForCharge = DOMAIN + "index.php?c=chargectrl&m=recharge";
    }

    /**
     * Web page urls and keys.
     *
     */
    public static class Web {
        /**
         * Mixes remote pages on DOMAIN with pages bundled under the app's assets; localErrorUrl is
         * bundled, so it loads without a network.
         */
        public static final String discoveryChannelUrl = DOMAIN + "index.php?c=discovery_ctrl&m=channel_list";
        public static final String qaChannelUrl = DOMAIN + "index.php?c=bbs_ctrl&m=question_list_page";
        public static final String rechargeUrl = DOMAIN + "index.php?c=salectrl&m=show_recharge_page&fr=user_center";
        public static final String validateUrl = DOMAIN + "index.php?c=salectrl&m=show_verify_card_page&fr=user_center";
        public static final String notificationCenterChannelUrl = "file:///android_asset/default_pages/bookshelf/system_info.html";
        public static final String personalCenterChannelUrl = "file:///android_asset/default_pages/bookshelf/user_center.html";
        public static final String settingsUrl = "file:///android_asset/default_pages/bookshelf/setting.html";
        public static final String politicsRaceUrl = "http://pk2015.vendor.example";

        public static final String homeChannelUrl = DOMAIN + "index.php?c=discovery_ctrl&m=index";
        public static final String localErrorUrl = "file:///android_asset/default_pages/bookshelf/network_error.html";

        // MuPDF native library download urls
        public static final String muPDFLibUrlArmeabiv7a = "http://192.168.1.134:8000/armeabi-v7a/libmupdf.so";
        /**
         * The four library URLs share one host and differ only in the ABI folder name.
         */
        public static final String muPDFLibUrlArmeabi = "http://192.168.1.134:8000/armeabi/libmupdf.so";
        public static final String muPDFLibUrlX86 = "http://192.168.1.134:8000/x86/libmupdf.so";
        public static final String muPDFLibUrlMips = "http://192.168.1.134:8000/mips/libmupdf.so";

        public static final String learnRecordUrlForGet = DOMAIN + "index.php?c=learnorderctrl&m=get_data&user_type=0&user_name=sampleuser&session_id=&uptime=123";
        public static final String learnRecordUrlForPost = DOMAIN + "index.php?c=learnorderctrl&m=insert_data";

        // Web Cookies keys
        public static final String uuidCookieName = "uuid";
        /**
         * Cookie names for the session id and for the app version, channel, device id and user id
         * values.
         */
        public static final String sessionIdCookieName = "ZAXUESID";
        public static final String cookieKeyForAppVersion = "zaxue_app_version";
        public static final String cookieKeyForAppChannel = "zaxue_app_channel";
        public static final String cookieKeyForZaXueDId = "zaxue_did";
        public static final String cookieKeyForZaxueUId = "zaxue_uid";
        // User Agent
        public static final String userAgent = "android.zaxue.zaxue_android";
    }

    /**
     * scanMapFilename names a file; scanResultPrefix is the start of a scan result string, and
     * dataIdPrefix is prepended to knowledge data ids.
     */
    public static class Scan {
        public static final String scanMapFilename = "QR_map";
        public static final String scanResultPrefix = "http://vendor.example/sao";
        public static final String dataIdPrefix = "android_";   // prefix for android knowledge data ids
    }

    public static class Payment {
        public static final String paymentNotifyUrl = "http://203.0.113.10:8296/alipay_notify.php"; // online payment notify url
    }
}
