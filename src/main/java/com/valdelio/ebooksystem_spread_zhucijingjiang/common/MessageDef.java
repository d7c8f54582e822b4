/*
 * Holds integer message codes and string keys passed between components: channel navigation
 * targets in 3000–3007, download progress at 3100, back and menu key control at 1000–1001 with
 * their string keys, and a URL-open message at 4000. Each value is a compile-time constant, so it
 * is copied into the code that uses it.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

public class MessageDef {

    public static final int MSG_CHANNEL_GOTO_UNKNOWN = 3000;
    public static final int MSG_CHANNEL_GOTO_HOME = 3001;
    public static final int MSG_CHANNEL_GOTO_QA = 3002;
    public static final int MSG_CHANNEL_GOTO_LOCAL = 3003;
    public static final int MSG_CHANNEL_GOTO_DISCOVERY = 3004;
    public static final int MSG_CHANNEL_GOTO_SCAN = 3005;
    public static final int MSG_CHANNEL_GOTO_PERSONAL_CENTER = 3006;
    public static final int MSG_CHANNEL_GOTO_SELECT_STUDY_TYPE = 3007;

    public static final int MSG_FOR_DOWNLOAD_PROGRESS = 3100;

    /**
     * String keys used with the key-control messages 1000 and 1001 below.
     */
    public static final String BACK_KEY = "back_key", MENU_KEY = "menu_key";
    public static final String KEY_FOR_DISABLE_SYSTEM_BACK_KEY = "disable_system_back_key";
    public static final int MSG_FOR_DISABLE_SYSTEM_BACK_KEY = 1000;
    public static final int MSG_FOR_SET_ANDROID_KEYS = 1001;

    public static final int MSG_FOR_XINGE_OPEN_URL = 4000;
}
