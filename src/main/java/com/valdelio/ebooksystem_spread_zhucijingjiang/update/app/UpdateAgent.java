/*
 * Checks a fixed update server for a newer app version and reports the result either by opening
 * UpdateAlertActivity or through an UpdateListener. update and forceUpdate call initialize, which
 * loads the ignored version from the "download" preferences, the installed versionCode and a
 * Handler. checkUpdate then fetches JSON on a worker thread and posts CHECK_SUCCESS or CHECK_FAIL
 * back to that Handler. The handler side compares versions and sets status and hasUpdate, and
 * handleOutput chooses between popup and callback. All state is static and shared by every caller;
 * checkUpdateSync and hasUpdate(Context) run a separate blocking check that bypasses the Handler
 * path.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Message;

import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UpdateAgent is used for checking whether update is available and managing update information.
 */
public class UpdateAgent {

    /**
     * These are what the worker thread posts to handler: CHECK_FAIL for any network or JSON error,
     * and CHECK_SUCCESS once updateResponse holds the parsed record.
     */
    private static final int CHECK_FAIL = 0;
    private static final int CHECK_SUCCESS = 1;

    /**
     * Current update status. see {@link UpdateStatus}.
     *
     * @see UpdateStatus
     */
    private static int status;
    /**
     * Whether update is available.
     */
    private static boolean hasUpdate;

    // Current Context
    private static Context context = null;

    // Current local version code.
    private static String localVersionCode = null;

    // Ignored version code.
    private static String ignoreVersionCode = null;

    // Automatically pop up update information or not.
    private static boolean isAutoPopup = true;

    // callback for getting update information
    private static UpdateListener callbackListener = null;

    // The version check URL
    private static String checkURL = null;

    // The version check thread
    private static Thread checkThread = null;

    /**
     * The check thread writes this before it posts CHECK_SUCCESS, and it is read afterwards on the
     * handler's thread; a failed check leaves the previous value, or null if no check has
     * succeeded.
     */
    private static UpdateResponse updateResponse = null;

    /**
     * Created once in initialize; the no-argument Handler binds to the Looper of the thread making
     * that first call, so handleCheckSuccess and handleCheckFail run on that thread.
     */
    private static Handler handler = null;

    // Initialize or not.
    private static boolean inited = false;

    private UpdateAgent() {
    }

    /**
     * Initialize UpdateManager.
     *
     * @param ctx {@link Context}
     */
    private synchronized static void initialize(Context ctx) {
        // context is replaced on every call so a popup starts from the latest caller, while the
        // block below runs only on the first call.
        context = ctx;

        if (!inited) {
            inited = true;
            // ignore_version is the key that UpdateAlertActivity's ignore button writes; it is
            // read only here, on the first call.
            SharedPreferences sp = context.getSharedPreferences("download", Activity.MODE_PRIVATE);
            ignoreVersionCode = sp.getString("ignore_version", "");
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                // If the package lookup fails this stays null, and the later Integer.parseInt
                // turns every successful check into SERVER_ERROR.
                localVersionCode = packageInfo.versionCode + "";
            } catch (NameNotFoundException e) {
            }

            hasUpdate = false;
            checkURL = "http://www.ebook-updates.example/index.php?c=apps_update_ctrl&m=get_update_info&appname=" + "zaxue_zhucijingjiang_android" + "&channel=" + "default";
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case CHECK_FAIL:
                            handleCheckFail();
                            break;
                        case CHECK_SUCCESS:
                            handleCheckSuccess();
                        default:
                            break;
                    }
                }
            };
        }
    }

    private static void handleCheckSuccess() {
        // Clearing checkThread lets the next checkUpdate start a new request.
        checkThread = null;
        // An earlier check's update counts only until this result says otherwise.
        hasUpdate = false;

        if (updateResponse != null) {
            String versionCode = updateResponse.getVersionCode();
            // A version the user chose to ignore leaves status at the NO that checkUpdate set, so
            // neither a popup nor a YES follows.
            if (ignoreVersionCode == null || !ignoreVersionCode.equals(versionCode)) {
                try {
                    // Example: server "12" against installed 10 gives hasUpdate true and YES; an
                    // equal or lower code keeps NO; a non-numeric code such as "1.2" throws and
                    // gives SERVER_ERROR.
                    int newCode = Integer.parseInt(versionCode);
                    int localCode = Integer.parseInt(localVersionCode);
                    if (newCode > localCode) {
                        hasUpdate = true;
                        status = UpdateStatus.YES;
                    }
                } catch (Exception e) {
                    status = UpdateStatus.SERVER_ERROR;
                }
            }
        }

        handleOutput();
    }

    private static void handleCheckFail() {
        checkThread = null;

        // The failure path resets both flags but leaves updateResponse as it was.
        hasUpdate = false;
        status = UpdateStatus.SERVER_ERROR;

        handleOutput();
    }

    private static void handleOutput() {
        // A YES result with auto popup on opens the dialog and skips the listener; every other
        // outcome, including YES with popup off, goes to the listener if one is set.
        if (status == UpdateStatus.YES && isAutoPopup) {
            showUpdateDialog(context, updateResponse);
        } else if (callbackListener != null) {
            callbackListener.onUpdateReturned(status, updateResponse);
        }
    }

    public static void showUpdateDialog(Context ctx, UpdateResponse response) {
        // The dialog opens only when the last handled check set hasUpdate, so calling this after a
        // NO or failed result does nothing.
        if (hasUpdate) {
            if (ctx != null) {
                Intent intent = new Intent(ctx, UpdateAlertActivity.class);
                // The extra is the agent's stored updateResponse, put under the key that
                // UpdateAlertActivity reads back.
                intent.putExtra("update_response", updateResponse);
                ctx.startActivity(intent);
            }
        }
    }

    private static void checkUpdate() {
        // A non-null checkThread means a request is still in flight, so the call is dropped rather
        // than starting a second request.
        if (checkThread == null) {
            // Each check starts at NO; handleCheckSuccess raises it to YES or SERVER_ERROR.
            status = UpdateStatus.NO;
            checkThread = new Thread() {
                public void run() {
                    try {
                        String res = WebUtil.httpGet(checkURL);
                        // getString throws if any of the four keys is missing, which sends
                        // CHECK_FAIL instead of a partial record.
                        JSONObject json = new JSONObject(res);
                        String versionCode = json.getString("version_code");
                        String versionName = json.getString("version_name");
                        String versionDesc = json.getString("version_desc");
                        String versionURL = json.getString("version_url");
                        updateResponse = new UpdateResponse(versionCode, versionName, versionDesc, versionURL);
                        handler.sendEmptyMessage(CHECK_SUCCESS);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(CHECK_FAIL);
                    }
                }
            };
            checkThread.start();
        }
    }

    /**
     * Performs the request on the calling thread and returns the raw body, or null if
     * WebUtil.httpGet throws; it does not touch handler, checkThread or updateResponse.
     */
    public static String checkUpdateSync(Context context) {
        status = UpdateStatus.NO;
        String ret = null;
        try {
            checkURL = "http://www.ebook-updates.example/index.php?c=apps_update_ctrl&m=get_update_info&appname=" + "zaxue_zhucijingjiang_android" + "&channel=" + "default";
            ret = WebUtil.httpGet(checkURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean hasUpdate(Context context) {
        boolean appHasUpdate = false;
        try {
            String response = checkUpdateSync(context);
            if (response == null || response.equals("")) {
                return false;
            }

            // Gson reads the body as a flat map of strings, and only version_code is used from it.
            Map<String, String> map = new Gson().fromJson(response, new TypeToken<HashMap<String, String>>() {
            }.getType());
            String versionCode = map.get("version_code");
            if (versionCode == null || versionCode.equals("")) {
                return false;
            }

            // ignoreVersionCode is only filled by initialize, so before the first update or
            // forceUpdate no version is ignored here.
            if(ignoreVersionCode==null || !ignoreVersionCode.equals(versionCode)){
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                int localCode = packageInfo.versionCode;
                int newCode = Integer.parseInt(versionCode);

                // Example: version_code "12" with installed versionCode 10 returns true; any parse
                // or lookup exception returns false.
                if (newCode > localCode) {
                    appHasUpdate = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            appHasUpdate = false;
        }
        return appHasUpdate;
    }

    /**
     * Check for update information
     */
    public static void update(Context ctx) {
        // 0 means no network is available
        if (DeviceUtil.getNetworkType(ctx) != DeviceUtil.NETWORK_INVALID) {
            // Without a network nothing is initialized or requested, so neither a listener call
            // nor a popup follows.
            initialize(ctx);
            checkUpdate();
        }
    }

    /**
     * Check for update information without network requirement
     */
    public static void forceUpdate(Context context) {
        // Clears the ignored version so a skipped release can be offered again; on a first call,
        // initialize reloads it from preferences right after.
        ignoreVersionCode = null;
        // Unlike update, this skips the DeviceUtil network-type test.
        UpdateAgent.initialize(context);
        UpdateAgent.checkUpdate();
    }

    /**
     * Set whether auto pop up update information or not after the check thread finishes.
     */
    public static void setUpdateAutoPopup(boolean autoPopup) {
        // When false, a YES result goes to callbackListener instead of opening
        // UpdateAlertActivity.
        isAutoPopup = autoPopup;
    }

    /**
     * Add a callback listener to get update information.
     */
    public static void setUpdateListener(UpdateListener callback) {
        // Only one listener is kept; a later call replaces it, and null stops callbacks.
        callbackListener = callback;
    }
}
