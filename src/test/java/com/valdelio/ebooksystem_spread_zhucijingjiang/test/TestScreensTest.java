/*
 * Checks the test screens. An expandable menu routes to payment, video, live stream, QR scan and
 * create, and sharing. The payment screen always ends unpaid. The download test page uses a
 * fragment as its JavaScript bridge. Menu taps go through tap(), which resets the list to all
 * groups collapsed before expanding one, so every tap starts from the same row layout. The bridge
 * test needs StubServer, a cleared request log and the knowledgeDataInited preference set before
 * the activity is built.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.vitamio.VitamioListActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.payment.PaymentActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.create.ui.QRCodeCreateActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.ui.QRCodeScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class TestScreensTest extends AppTestCase {

    // J33
    @Test
    public void testMenuOpensEachScreen() {
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.test_list_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The group indices used with tap below depend on this order: 0 payment, 1 video, 2 live,
        // 3 QR scan and create, 4 share.
        assertEquals(5, adapter.getGroupCount());
        assertEquals("阿里支付", ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.test_group_title_text)).getText().toString());

        assertEquals(PaymentActivity.class.getName(), componentOf(tap(screen, list, 0, 0)));
        Intent wapPay = tap(screen, list, 0, 1);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(wapPay));
        assertEquals("http://203.0.113.10:8296/alipay/wap/php/index.php", wapPay.getStringExtra("url"));
        Intent video = tap(screen, list, 1, 0);
        assertEquals(VitamioListActivity.class.getName(), componentOf(video));
        // The video list reads from bundled assets under knowledge_data, not from the network.
        assertTrue(video.getStringExtra("url").startsWith("file:///android_asset/knowledge_data/"));
        Intent live = tap(screen, list, 2, 0);
        assertEquals("http://live.example/webcast/site/entry/join-00000000000000000000000000000000?nickName=guest", live.getStringExtra("url"));
        assertEquals(QRCodeScanActivity.class.getName(), componentOf(tap(screen, list, 3, 0)));
        assertEquals(QRCodeCreateActivity.class.getName(), componentOf(tap(screen, list, 3, 1)));
        // Sharing is wrapped in a chooser; the actual send intent, with its subject and text,
        // rides in EXTRA_INTENT.
        Intent share = tap(screen, list, 4, 0);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("分享功能测试", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("欢迎使用示例应用!"));

        screen.findViewById(R.id.go_back_layout).performClick();
        assertTrue(screen.isFinishing());
    }

    // J33
    @Test
    public void paymentStaysUnpaid() {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Paying never completes here. The status text reports it unpaid and the result code stays
        // RESULT_CANCELED.
        payment.findViewById(R.id.payment_pay_button).performClick();
        assertEquals("支付功能不可用，未支付", ((TextView) payment.findViewById(R.id.payment_status_text)).getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        payment.findViewById(R.id.payment_back_button).performClick();
        assertTrue(payment.isFinishing());
    }

    // J33
    @Test
    public void downloadTestPageHasItsOwnBridge() throws Exception {
        StubServer.start();
        // The log is cleared so the later wait sees only requests made after this point, such as
        // the version list fetch.
        StubServer.clearRequests();
        String page = "file:///android_asset/default_pages/bookshelf/user_center.html";
        // Committed before the activity is built, so the flag is already stored when the page
        // loads.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("knowledgeDataInited", true).commit();
        // get_args and post_args go in through the intent and must come back unchanged from the
        // bridge's getters.
        Intent intent = new Intent().putExtra("url", page).putExtra("get_args", "&book_id=1").putExtra("post_args", "a=b");
        ActivityController<TestForDownloadActivity> controller = Robolectric.buildActivity(TestForDownloadActivity.class, intent).setup();
        TestForDownloadActivity screen = controller.get();
        final WebView webView = (WebView) screen.findViewById(R.id.common_webview);
        // Loading is asynchronous, so the test waits up to 10 seconds for the WebView's last
        // loaded URL to equal the asset page.
        waitUntil("page loaded", () -> page.equals(shadowOf(webView).getLastLoadedUrl()), 10000);

        // The object registered under "bridgeAndroid" is the fragment itself, so its methods are
        // called directly as page script would call them.
        TestForDownloadFragment bridge = (TestForDownloadFragment) shadowOf(webView).getJavascriptInterface("bridgeAndroid");
        assertEquals("&book_id=1", bridge.getGetData());
        assertEquals("a=b", bridge.getPostData());
        bridge.showWebUrl("http://www.study-app.example/index.php?c=discovery_ctrl&m=index");
        assertEquals("http://www.study-app.example/index.php?c=discovery_ctrl&m=index", nextStartedBy(screen).getStringExtra("url"));
        bridge.playVideo("http://www.study-app.example/video/lesson1.mp4");
        Intent video = nextStartedBy(screen);
        assertEquals(FullScreenVideoActivity.class.getName(), componentOf(video));
        assertEquals("http://www.study-app.example/video/lesson1.mp4", video.getStringExtra("video_url"));

        // checkUpdate answers "1" at once, and the version list request follows afterwards, hence
        // the wait on the request log.
        assertEquals("1", bridge.checkUpdate(StubServer.SAMPLE_BOOK_ID));
        waitUntil("version list asked", () -> StubServer.requests().toString().contains("/common/android_data_version.json"), 10000);

        // An unknown page id only shows a toast and starts no screen.
        bridge.showPageById("android_99999999", "", "");
        assertEquals("找不到页面:(", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedBy(screen));

        bridge.finish();
        assertTrue(screen.isFinishing());
        // Tearing the activity down loads "javascript:app.stop();" into the WebView, so the page
        // is told to stop as its last instruction.
        controller.pause().stop().destroy();
        assertEquals("javascript:app.stop();", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Collapses every group so each collapsed group takes one flat row; the group header then sits
     * at flat position group. Once that group is expanded, its children follow at group + 1 +
     * child. For example, group 3, child 1 puts the header at 3 and the child at 5. The screen
     * whose next started intent is returned must be the menu's activity.
     */
    private static Intent tap(Activity screen, ExpandableListView list, int group, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.collapseGroup(i);
        }
        list.performItemClick(adapter.getGroupView(group, false, null, list), group, group);
        assertTrue(list.isGroupExpanded(group));
        list.performItemClick(adapter.getChildView(group, child, false, null, list), group + 1 + child, child);
        return nextStartedBy(screen);
    }
}
