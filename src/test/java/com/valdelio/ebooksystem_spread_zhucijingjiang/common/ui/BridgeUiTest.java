/*
 * Checks the bridge calls that act on the user interface rather than on stored state: toasts,
 * analytics events, the custom confirm dialog, opening other screens, rendering a book page in
 * place with the back key locked, and study type selection. Tests call WebAppInterface methods
 * directly and then inspect the next Intent the activity started, the WebView's last loaded URL,
 * or Robolectric's latest toast and dialog. Analytics is observed through a shadow of
 * MobclickAgent that appends each onEvent call to a static list, so the tests that use it clear
 * the list first. Locally rendered pages need a book saved on disk and in the metadata store
 * beforehand, which saveBook does.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.studytype.SelectStudyTypeActivity;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer;

public class BridgeUiTest extends AppTestCase {

    private static final String PAGE = "file:///android_asset/default_pages/bookshelf/setting.html";

    // J7
    @Test
    @Config(shadows = ShadowMobclickAgent.class, instrumentedPackages = "com.umeng.analytics")
    public void toastStatisticAndConfirmDialog() {
        // The event list is static and shared by every test using the shadow, so it is emptied
        // before this test records anything.
        ShadowMobclickAgent.events.clear();
        CommonWebPageActivity activity = openWebPage(PAGE);
        WebView webView = webViewOf(activity);
        WebAppInterface bridge = bridgeOf(webView);

        // The duration word "long" maps to Toast.LENGTH_LONG.
        bridge.toast("Saved", "long");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge.pageError("Page failed");
        assertEquals("Page failed", ShadowToast.getTextOfLatestToast());

        // The event id is read from the nested gson_fix field of event_name, and the value object
        // becomes the map, giving the recorded string "read_chapter {book_id=b1}".
        bridge.pageStatistic("{\"event_name\":{\"gson_fix\":\"read_chapter\"},\"value\":{\"book_id\":\"b1\"}}");
        assertEquals("[read_chapter {book_id=b1}]", ShadowMobclickAgent.events.toString());

        final List<Boolean> answers = new ArrayList<Boolean>();
        // The receiver records the boolean the dialog finally delivers, so the effect of the
        // clicked button can be checked after the looper runs.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answers.add(r.getResult());
            }
        });
        // The text is split on "##" into four parts: title, message and two button labels, the
        // fourth going on the neutral button. Returning true means the chrome client took over the
        // dialog instead of the WebView's default one.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, PAGE, "Delete##Remove this note?##Yes##No", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", shadowOf(dialog).getTitle().toString());
        assertEquals("Remove this note?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The click only queues the answer; idle() lets it reach the receiver as true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[true]", answers.toString());
    }

    // J7: a statistic without values and a confirm() text without four parts are not taken over
    @Test
    @Config(shadows = ShadowMobclickAgent.class, instrumentedPackages = "com.umeng.analytics")
    public void incompleteStatisticAndPlainConfirmAreLeftAlone() {
        ShadowMobclickAgent.events.clear();
        WebView webView = webViewOf(openWebPage(PAGE));
        // Without a "value" object the event is not recorded at all.
        bridgeOf(webView).pageStatistic("{\"event_name\":{\"gson_fix\":\"read_chapter\"}}");
        assertTrue(ShadowMobclickAgent.events.isEmpty());
        JsResult result = new JsResult(null);
        // A plain text without four "##" parts returns false, leaving the confirm to the WebView,
        // and no AlertDialog is created.
        assertFalse(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, PAGE, "Leave this page?", result));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // J8
    @Test
    public void showUrlAndRenderPageOpenWebScreens() {
        // A fresh id each run keeps this book from colliding with books saved by earlier runs in
        // the metadata store.
        String bookId = "render_book_" + System.nanoTime();
        File bookDir = saveBook(bookId);
        CommonWebPageActivity activity = openWebPage(PAGE);
        WebAppInterface bridge = bridgeOf(webViewOf(activity));

        // The string flags "1" for disable_back_key and need_refresh become the boolean extras
        // disable_back_key and auto_refresh, while orientation passes through as text.
        bridge.showURL("{\"url\":\"http://www.ebookportal.example/index.php?c=discovery_ctrl&m=index\","
                + "\"orientation\":\"landscape\",\"disable_back_key\":\"1\",\"need_refresh\":\"1\"}");
        Intent shown = nextStartedBy(activity);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(shown));
        assertEquals("http://www.ebookportal.example/index.php?c=discovery_ctrl&m=index|landscape|true|true",
                shown.getStringExtra("url") + "|" + shown.getStringExtra("orientation") + "|"
                + shown.getBooleanExtra("disable_back_key", false) + "|" + shown.getBooleanExtra("auto_refresh", false));

        // The URL is built from the book directory and the page type, here render/chapter.html.
        // get_args stays a separate extra, so the two joined give chapter.html?node=n1.
        bridge.renderPage("{\"book_id\":\"" + bookId + "\",\"page_type\":\"chapter\",\"get_args\":\"?node=n1\"}");
        Intent rendered = nextStartedBy(activity);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(rendered));
        assertEquals("file://" + bookDir + "/render/chapter.html?node=n1",
                rendered.getStringExtra("url") + rendered.getStringExtra("get_args"));

        // For a book with no saved metadata no screen is started, and a toast is shown instead.
        bridge.renderPage("{\"book_id\":\"no_such_book\"}");
        assertNull(nextStartedBy(activity));
        assertEquals("找不到页面:(", ShadowToast.getTextOfLatestToast());
    }

    // J8: a page rendered in place takes the back key until setAndroidKeyStatus gives it back
    @Test
    public void renderInPlaceBackKeyRefreshAndKeyStatus() {
        String bookId = "inplace_book_" + System.nanoTime();
        File bookDir = saveBook(bookId);
        CommonWebPageActivity activity = openWebPage(PAGE);
        WebView webView = webViewOf(activity);
        WebAppInterface bridge = bridgeOf(webView);

        // target "self" loads the rendered page into the current WebView. With no page_type,
        // index.html is used, as the next lines expect.
        bridge.renderPage("{\"target\":\"self\",\"book_id\":\"" + bookId + "\",\"disable_back_key\":\"1\"}");
        idle();
        String pageUrl = "file://" + bookDir + "/render/index.html";
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());

        // With the back key disabled, the press is handed to the page: the screen stays open and
        // the WebView's last load carries SamaBackPress.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("SamaBackPress"));

        // Refreshing reloads the rendered page's file URL, replacing the SamaBackPress load.
        bridge.refreshOnlinePage();
        idle();
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());

        // Once the page enables the back key, the same press finishes the screen.
        assertEquals("1", bridge.setAndroidKeyStatus("{\"back_key\":\"enable\"}"));
        idle();
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    // J8
    @Test
    public void showAppPageByActionOpensEachPage() {
        CommonWebPageActivity activity = openWebPage(PAGE);
        // Wi-Fi is set first because modify_user_info is diverted to the network status screen
        // when offline, as the next test shows.
        setNetwork(activity, ConnectivityManager.TYPE_WIFI, "WIFI");
        WebAppInterface bridge = bridgeOf(webViewOf(activity));
        // Each row holds the action, the class name relative to PKG, and the url extra expected,
        // null for screens started without one.
        String[][] cases = {
            {"modify_user_info", "common.ui.CommonWebPageActivity", "http://www.ebookportal.example/index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1&fr=user_center"},
            {"setting", "common.ui.CommonWebPageActivity", "file:///android_asset/default_pages/bookshelf/setting.html"},
            {"system_info", "common.ui.CommonWebPageActivity", "file:///android_asset/default_pages/bookshelf/system_info.html"},
            {"recharge", "common.ui.CommonWebPageActivity", "http://www.ebookportal.example/index.php?c=salectrl&m=show_recharge_page&fr=user_center"},
            {"validate", "common.ui.CommonWebPageActivity", "http://www.ebookportal.example/index.php?c=salectrl&m=show_verify_card_page&fr=user_center"},
            {"feedback", "feedback.CustomFeedbackActivity", null},
            {"note", "qrcode.scan.ui.QRCodeScanActivity", null},
            {"error_list", "main.ui.MainMenuActivity", null},
        };
        for (String[] c : cases) {
            assertEquals("1", bridge.showAppPageByAction("{\"action\":\"" + c[0] + "\"}"));
            Intent started = nextStartedBy(activity);
            // The action is the assertion message, so a failure names the row that broke.
            assertEquals(c[0], PKG + c[1] + "|" + c[2], componentOf(started) + "|" + started.getStringExtra("url"));
        }
    }

    // J8: no action, and the user-info page while offline
    @Test
    public void showAppPageByActionWithoutActionOrOffline() {
        CommonWebPageActivity activity = openWebPage(PAGE);
        WebAppInterface bridge = bridgeOf(webViewOf(activity));
        // Arguments without an action are refused with "0", and nothing is started.
        assertEquals("0", bridge.showAppPageByAction("{\"target\":\"activity\"}"));
        assertNull(nextStartedBy(activity));

        setOffline(activity);
        bridge.showAppPageByAction("{\"action\":\"modify_user_info\"}");
        Intent started = nextStartedBy(activity);
        // Offline, the user-info page is replaced by NetworkStatusActivity carrying a fixed
        // message.
        assertEquals(NetworkStatusActivity.class.getName() + "|网络不给力\n请检查网络连接后重试",
                componentOf(started) + "|" + started.getStringExtra("message"));
    }

    // J8
    @Test
    public void bridgeOpensAppScreensBrowserAndMarket() {
        CommonWebPageActivity activity = openWebPage(PAGE);
        WebAppInterface bridge = bridgeOf(webViewOf(activity));

        bridge.showAboutPage();
        assertEquals(PKG + "main.ui.AboutActivity", componentOf(nextStartedBy(activity)));
        bridge.showUserCenterPage();
        assertEquals(PKG + "main.channels.PersonalCenterActivity", componentOf(nextStartedBy(activity)));
        // Only the started component is checked; the open_animate argument does not change which
        // screen opens.
        bridge.startQRCodeScan("{\"open_animate\":\"push_right_in\"}");
        assertEquals(PKG + "qrcode.scan.ui.QRCodeScanActivity", componentOf(nextStartedBy(activity)));
        bridge.showTestPage();
        assertEquals(PKG + "test.TestActivity", componentOf(nextStartedBy(activity)));
        bridge.playVideo("http://live.example/v/1.mp4");
        Intent video = nextStartedBy(activity);
        assertEquals(PKG + "mediaplay.custom.FullScreenVideoActivity|http://live.example/v/1.mp4",
                componentOf(video) + "|" + video.getStringExtra("video_url"));
        assertEquals("1", bridge.openUrlInBrowser("http://www.learnsite.example/a"));
        Intent browser = nextStartedBy(activity);
        assertEquals(Intent.ACTION_VIEW + " http://www.learnsite.example/a", browser.getAction() + " " + browser.getData());
        bridge.voteForZaxue();
        // The store link is built from the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + app().getPackageName()), nextStartedBy(activity).getData());

        bridge.goBack("{\"close_animate\":\"pull_left_out\"}");
        // goBack finishes the calling screen.
        assertTrue(activity.isFinishing());
    }

    // J8: goUserSettingPage asks the main screen (message 3006) to open the personal center
    @Test
    public void goUserSettingPageFromMainScreen() {
        StubServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        idle();
        // The call answers "1" at once; the personal center is started only after the main screen
        // handles the message on the looper, hence the second idle().
        assertEquals("1", bridgeOf(webViewOf(main)).goUserSettingPage());
        idle();
        assertEquals(PKG + "main.channels.PersonalCenterActivity", componentOf(nextStartedBy(main)));
    }

    // J9
    @Test
    public void studyTypeChosenOnSelectScreenReachesPage() {
        WebAppInterface bridge = bridgeOf(webViewOf(openWebPage(PAGE)));
        // Before any choice the study type reads "-1".
        assertEquals("-1", bridge.getCurStudyType());
        SelectStudyTypeActivity select = Robolectric.buildActivity(SelectStudyTypeActivity.class).setup().get();
        // The select screen stores the chosen type and closes; the bridge of an already open page
        // then reads "1", so the value is read from shared storage on each call.
        select.findViewById(R.id.study_type_teacher).performClick();
        assertTrue(select.isFinishing());
        assertEquals("1", bridge.getCurStudyType());
    }

    // J9: the page may set a known type only
    @Test
    public void setCurStudyTypeTakesKnownTypesOnly() {
        WebAppInterface bridge = bridgeOf(webViewOf(openWebPage(PAGE)));
        // Type "0" is accepted; "7" is refused with "0" and leaves the stored type at the earlier
        // 0.
        assertEquals("1", bridge.setCurStudyType("0"));
        assertEquals("0", bridge.setCurStudyType("7"));
        assertEquals("0", bridge.getCurStudyType());
    }

    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        static final List<String> events = new ArrayList<String>();

        @Implementation
        protected static void onEvent(Context context, String eventId, Map<String, String> values) {
            events.add(eventId + " " + new TreeMap<String, String>(values));
        }
    }

    private File saveBook(String bookId) {
        // The book lives at knowledge_data/<id>_1/<id> under the files directory. The storage path
        // saved in the metadata is the same path relative to knowledge_data.
        File bookDir = new File(app().getFilesDir(), "knowledge_data/" + bookId + "_1/" + bookId);
        new File(bookDir, "render").mkdirs();
        KnowledgeMeta meta = new KnowledgeMeta();
        meta.setDataId(bookId);
        meta.setDataStoragePath(bookId + "_1/" + bookId);
        meta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL);
        // The book is marked available; saving must succeed or the render tests would fail for an
        // unrelated reason.
        assertTrue(KnowledgeMetaManager.saveLocalMeta(app(), meta));
        return bookDir;
    }

    private static void pressBack(Activity activity) {
        // Both down and up are dispatched, then the looper runs, so any queued load or finish has
        // happened before the caller asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
