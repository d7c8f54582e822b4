package com.valdelio.ebooksystem_spread_zhucijingjiang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Base of the app's Robolectric tests. Robolectric keeps one class loader for many tests, so the
 * app's singletons would carry the previous test's Application and database into the next one;
 * they are put back to their first state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String PKG = "com.valdelio.ebooksystem_spread_zhucijingjiang.";

    protected App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, waiting for background work meanwhile. */
    protected static void waitUntil(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bridge a page in this WebView calls as window.bridgeAndroid. */
    protected static WebAppInterface bridgeOf(WebView webView) {
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("bridgeAndroid");
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static String componentOf(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    protected static Intent nextStartedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void resetSingletons() throws Exception {
        AppSqliteHelper helper = (AppSqliteHelper) staticField("app.AppSqliteHelper", "INSTANCE").get(null);
        if (helper != null) {
            helper.close();
        }
        String[][] statics = {
            {"app.AppSqliteHelper", "INSTANCE"},
            {"app.AppStateStorageHelper", "sqliteHelper"},
            {"app.AppInfo", "zaxueDeviceId"},
            {"user.collection.CollectionStorageHelper", "sqliteHelper"},
            {"user.data.general.UserDataStorageHelper", "sqliteHelper"},
            {"user.logic.UserStorageManager", "sqliteHelper"},
            {"user.bookmark.BookmarkStorageHelper", "sqliteHelper"},
            {"data.downloader.BeanHelper", "sqliteHelper"},
            {"knowledge.data.local.KnowledgeMetaStorageHelper", "sqliteHelper"},
            {"knowledge.data.local.KnowledgeDataLoader", "instance"},
            {"qrcode.scan.result.ScanResultManager", "instance"},
            {"main.channels.qa.UploadUtil", "uploadUtil"},
            {"share.ShareManager", "instance"},
            {"utils.DeviceUtil", "uuid"},
            {"update.app.UpdateAgent", "context"},
            {"update.app.UpdateAgent", "localVersionCode"},
            {"update.app.UpdateAgent", "ignoreVersionCode"},
            {"update.app.UpdateAgent", "callbackListener"},
            {"update.app.UpdateAgent", "checkURL"},
            {"update.app.UpdateAgent", "checkThread"},
            {"update.app.UpdateAgent", "updateResponse"},
            {"update.app.UpdateAgent", "handler"},
        };
        for (String[] s : statics) {
            staticField(s[0], s[1]).set(null, null);
        }
        staticField("update.app.UpdateAgent", "inited").set(null, false);
        staticField("update.app.UpdateAgent", "hasUpdate").set(null, false);
        staticField("update.app.UpdateAgent", "status").set(null, 0);
        staticField("update.app.UpdateAgent", "isAutoPopup").set(null, true);
        staticField("utils.DeviceUtil", "deviceID").set(null, "");
        for (String stub : new String[] {"com.umeng.fb.push.FeedbackPush", "com.umeng.message.PushAgent"}) {
            field(Class.forName(stub), "instance").set(null, null);
        }
        field(Class.forName("com.umeng.update.UmengUpdateAgent"), "updateListener").set(null, null);
        field(Class.forName("de.greenrobot.event.EventBus"), "defaultInstance").set(null, null);
        String[] holders = {"knowledge.data.local.KnowledgeManager", "knowledge.data.local.KnowledgeMetaManager",
            "knowledge.data.local.KnowledgeDataManager", "user.logic.UserManager", "main.channels.qa.QAManager",
            "data.downloader.CommonDownloadManager", "data.downloader.AndroidDownloadManager",
            "notification.pull.NotificationPullManager"};
        for (String h : holders) {
            Class<?> owner = Class.forName(PKG + h);
            Object instance = field(Class.forName(owner.getName() + "$SingletonHolder"), "INSTANCE").get(null);
            Constructor<?> c = owner.getDeclaredConstructor();
            c.setAccessible(true);
            Object fresh = c.newInstance();
            for (Class<?> k = owner; k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        Object value = f.get(fresh);
                        // an inner object (e.g. a listener) of the fresh copy would point at that copy
                        if (value != null && value.getClass().getEnclosingClass() == k
                                && !Modifier.isStatic(value.getClass().getModifiers())) {
                            continue;
                        }
                        f.set(instance, value);
                    }
                }
            }
        }
    }

    private static Field staticField(String cls, String name) throws Exception {
        return field(Class.forName(PKG + cls), name);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
