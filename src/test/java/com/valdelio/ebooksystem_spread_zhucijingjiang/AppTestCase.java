/*
 * Gives the app's Robolectric tests shared helpers and a reset step. The helpers drive the main
 * looper and find the WebView and script bridge of CommonWebPageActivity. They also fake the
 * network, storage and installed packages through Robolectric shadows, and search the requests
 * StubServer has logged. After every test, resetSingletons waits for queued AsyncTasks and closes
 * the shared database helper. It then uses reflection to null or reset static fields, and copies
 * the fields of freshly built objects onto each holder-kept singleton. The reset depends on the
 * exact class and field names listed in it.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Base of the app's Robolectric tests. Robolectric keeps one class loader for many tests, so the
 * app's singletons would carry the previous test's Application and database into the next one;
 * they are put back to their first state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The short class names used by the reset are appended to this prefix, which is why it ends
     * with a dot.
     */
    protected static final String PKG = "com.valdelio.ebooksystem_spread_zhucijingjiang.";

    protected App app() {
        // The cast assumes the Application Robolectric created for the test is App.
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, waiting for background work meanwhile. */
    protected static void waitUntil(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is in wall-clock time. Background threads keep running during the sleeps,
        // while main-thread work runs only inside idle().
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check lets main-thread callbacks, such as results posted by
            // background work, run first.
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals treats a null answer as "not yet".
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // The condition is checked before the deadline test, so even with timeoutMs 0 it is
            // checked once before the timeout is reported.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A short sleep gives background threads time without spinning the CPU.
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        // Runs everything already queued on the main looper, including tasks posted while it runs,
        // but does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bridge a page in this WebView calls as window.bridgeAndroid. */
    protected static WebAppInterface bridgeOf(WebView webView) {
        // Reads the object the WebView registered through addJavascriptInterface under this name.
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("bridgeAndroid");
    }

    /** The first WebView in this view tree, or null. */
    protected static WebView webViewIn(View view) {
        // WebView is tested before ViewGroup because a WebView is itself a ViewGroup. The search
        // is depth-first in child order and stops at the first match.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The WebView the activity's screen shows. */
    protected static WebView webViewOf(Activity activity) {
        // The decor view holds the whole window, including the content the activity set.
        return webViewIn(activity.getWindow().getDecorView());
    }

    /** Starts CommonWebPageActivity with the page's url, as the app's own screens do. */
    protected static CommonWebPageActivity openWebPage(String url) {
        // The page address goes in the "url" extra of an explicit intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebPageActivity.class).putExtra("url", url);
        // setup() takes the activity through create, start, resume and visible, so its layout and
        // WebView exist when this returns.
        return Robolectric.buildActivity(CommonWebPageActivity.class, intent).setup().get();
    }

    /**
     * Makes a connected network of this type the active one. Robolectric's own NetworkInfo has no
     * type name, which DeviceUtil.getNetworkType reads.
     */
    protected static void setNetwork(Context context, int type, String typeName) {
        // The network is built as connected and available, with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is the private field that getTypeName() returns; it is set by reflection
        // because NetworkInfo has no public setter for it.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        // Replaces the active network on the shadow of this context's ConnectivityManager.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Leaves the device without an active network. */
    protected static void setOffline(Context context) {
        // getActiveNetworkInfo then returns null.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets DeviceUtil.canUseSamaUpdate choose the app's own updater: the downloads provider is there. */
    protected void useOwnUpdater() {
        installPackage("com.android.providers.downloads");
    }

    /** Makes the package manager know this package (Robolectric fills in its application info). */
    protected void installPackage(String name) {
        // Only the package name is set on the PackageInfo.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** External storage mounted, with room for the fetch jobs' free-space check. */
    protected static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the external storage directory,
        // which StatFs then reports for that path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** The first request the stand-in server got whose path and query start with the prefix, or null. */
    protected static StubServer.Request request(String prefix) {
        // Requests are searched in the order StubServer recorded them, and only a prefix has to
        // match, so "/a" also matches "/ab".
        for (StubServer.Request r : StubServer.requests()) {
            if (r.pathAndQuery().startsWith(prefix)) {
                return r;
            }
        }
        return null;
    }

    /** The requests the stand-in server got whose path and query contain the part. */
    protected static List<StubServer.Request> requestsTo(String part) {
        // Unlike request(), this keeps every match and matches anywhere in the path and query; the
        // list is empty when nothing matched.
        List<StubServer.Request> found = new ArrayList<StubServer.Request>();
        for (StubServer.Request r : StubServer.requests()) {
            if (r.pathAndQuery().contains(part)) {
                found.add(r);
            }
        }
        return found;
    }

    /** A JSON object of strings, as the bridge answers. */
    protected static Map<String, String> jsonMap(String json) {
        // The anonymous TypeToken subclass carries the full Map<String, String> type to Gson,
        // which a plain Map.class would lose.
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        // Each call removes the intent it returns from the shadow's queue, so a second call gives
        // the next started activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static String componentOf(Intent intent) {
        // A missing intent, or an implicit intent without a component, gives null.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    protected static Intent nextStartedBy(Activity activity) {
        // Reads the activity's own queue of started activities, which is separate from the
        // application's.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the AsyncTasks queued so far have run (they run one after another). */
    protected static void awaitAsyncTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this marker runs only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 60-second bound makes a task that blocks longer fail the test instead of hanging it.
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("AsyncTasks still running");
        }
    }

    @After
    public void resetSingletons() throws Exception {
        // a task of this test must not run on into the next one
        awaitAsyncTasks();
        // The helper is closed before its reference is dropped, so its open database is not
        // carried into the next test.
        AppSqliteHelper helper = (AppSqliteHelper) staticField("app.AppSqliteHelper", "INSTANCE").get(null);
        if (helper != null) {
            helper.close();
        }
        // Each pair is a class name relative to PKG and one of its static fields, set to null so
        // the next use builds a new value. A renamed field makes getDeclaredField throw, which
        // fails every test at teardown.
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
            // set(null, null) works for any static reference field; primitive fields cannot take
            // null and are reset one by one below.
            staticField(s[0], s[1]).set(null, null);
        }
        // These are primitives, or fields that need a non-null start value such as isAutoPopup =
        // true.
        staticField("update.app.UpdateAgent", "inited").set(null, false);
        staticField("update.app.UpdateAgent", "hasUpdate").set(null, false);
        staticField("update.app.UpdateAgent", "status").set(null, 0);
        staticField("update.app.UpdateAgent", "isAutoPopup").set(null, true);
        staticField("utils.DeviceUtil", "deviceID").set(null, null);
        // These classes are outside the app package, so they are looked up by full name rather
        // than through staticField.
        for (String stub : new String[] {"com.umeng.fb.push.FeedbackPush", "com.umeng.message.PushAgent"}) {
            field(Class.forName(stub), "instance").set(null, null);
        }
        field(Class.forName("com.umeng.update.UmengUpdateAgent"), "updateListener").set(null, null);
        // Dropping the default EventBus means the next use builds a new one without the
        // subscribers registered during this test.
        field(Class.forName("de.greenrobot.event.EventBus"), "defaultInstance").set(null, null);
        // These classes keep their instance in a static INSTANCE field of a nested
        // SingletonHolder. Rather than replacing that instance, the code overwrites its fields
        // with those of a newly built object.
        String[] holders = {"knowledge.data.local.KnowledgeManager", "knowledge.data.local.KnowledgeMetaManager",
            "knowledge.data.local.KnowledgeDataManager", "user.logic.UserManager", "main.channels.qa.QAManager",
            "data.downloader.CommonDownloadManager", "data.downloader.AndroidDownloadManager",
            "notification.pull.NotificationPullManager"};
        for (String h : holders) {
            Class<?> owner = Class.forName(PKG + h);
            Object instance = field(Class.forName(owner.getName() + "$SingletonHolder"), "INSTANCE").get(null);
            // The private no-argument constructor is opened and called to get the values a
            // first-time instance would have.
            Constructor<?> c = owner.getDeclaredConstructor();
            c.setAccessible(true);
            Object fresh = c.newInstance();
            // Walks up the class chain, stopping before Object, so fields declared in superclasses
            // are reset too.
            for (Class<?> k = owner; k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    // Static fields are skipped because copying them from the fresh object onto
                    // the same class would change nothing.
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        Object value = f.get(fresh);
                        // an inner object (e.g. a listener) of the fresh copy would point at that copy
                        if (value != null && value.getClass().getEnclosingClass() == k
                                && !Modifier.isStatic(value.getClass().getModifiers())) {
                            // Such an inner object is left as it is on the kept instance, so its
                            // callbacks still point at the live singleton.
                            continue;
                        }
                        // Once made accessible, even final instance fields can be set this way.
                        f.set(instance, value);
                    }
                }
            }
        }
    }

    private static Field staticField(String cls, String name) throws Exception {
        // Names are relative to PKG; for example, "utils.DeviceUtil" becomes the full class name
        // under the app package.
        return field(Class.forName(PKG + cls), name);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones, and
        // setAccessible opens private fields.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
