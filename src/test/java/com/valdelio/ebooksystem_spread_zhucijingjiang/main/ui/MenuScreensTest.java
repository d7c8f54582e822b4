/*
 * Tests the side menu and the screens it opens: its links, the network check before the account
 * page, charging with and without a logged-in user, the app update check in both the menu and the
 * update screen, the about screen and the bug report form. Each test builds its activity with
 * Robolectric, clicks views by id and inspects the next started intent with nextStartedBy. Flows
 * that need the network run against StubServer. Tests that change the app version it advertises
 * set it back in finally, because later tests expect the newer version 1.1.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.NetworkStatusActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.test.TestActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateAlertActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class MenuScreensTest extends AppTestCase {

    /**
     * The same account page is opened after the mobile-network prompt, directly on Wi-Fi, and from
     * the change-user-info entry.
     */
    private static final String USER_INFO_URL = "http://www.study-app.example/index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1&fr=user_center";

    // J25
    @Test
    public void menuOpensItsScreens() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // With no user logged in, the menu shows the generic account label and a balance of "0".
        assertEquals(app().getString(R.string.account_info), text(menu, R.id.action_user_info));
        assertEquals("0", text(menu, R.id.user_balance_text));

        menu.findViewById(R.id.action_about).performClick();
        assertEquals(AboutActivity.class.getName(), componentOf(nextStartedBy(menu)));
        menu.findViewById(R.id.action_bug_report).performClick();
        assertEquals(CustomFeedbackActivity.class.getName(), componentOf(nextStartedBy(menu)));
        menu.findViewById(R.id.action_test).performClick();
        assertEquals(TestActivity.class.getName(), componentOf(nextStartedBy(menu)));

        menu.findViewById(R.id.action_share).performClick();
        Intent chooser = nextStartedBy(menu);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a text intent. Its text has to carry both the site link and the icon
        // link.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("http://www.study-app.example/"));
        assertTrue(shared, shared.contains("http://img.study-app.example/m-dl-icon-0826.png"));

        menu.findViewById(R.id.buy_book_textview).performClick();
        Intent buy = nextStartedBy(menu);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://product.dangdang.com/23559777.html", buy.getDataString());

        menu.findViewById(R.id.action_back_text).performClick();
        assertTrue(menu.isFinishing());
    }

    // J25
    @Test
    public void userInfoChecksTheNetworkFirst() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // When offline, no page opens. NetworkStatusActivity is shown instead, with the network
        // message.
        setOffline(app());
        menu.findViewById(R.id.action_user_info).performClick();
        Intent status = nextStartedBy(menu);
        assertEquals(NetworkStatusActivity.class.getName(), componentOf(status));
        assertEquals("网络不给力\n请检查网络连接后重试", status.getStringExtra("message"));

        // On a mobile network nothing starts until the confirmation dialog's positive button is
        // pressed.
        setNetwork(app(), ConnectivityManager.TYPE_MOBILE, "MOBILE");
        menu.findViewById(R.id.action_user_info).performClick();
        assertNull(nextStartedBy(menu));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("亲, 你正在使用无线网络哟, 要继续吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent page = nextStartedBy(menu);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(page));
        assertEquals(USER_INFO_URL, page.getStringExtra("url"));

        // On Wi-Fi the page opens directly, without a dialog.
        setNetwork(app(), ConnectivityManager.TYPE_WIFI, "WIFI");
        menu.findViewById(R.id.action_user_info).performClick();
        assertEquals(USER_INFO_URL, nextStartedBy(menu).getStringExtra("url"));
    }

    // J25
    @Test
    public void chargeNeedsALoggedInUser() {
        // The controller is kept so that pause() and resume() later make the menu re-read the
        // current user.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        menu.findViewById(R.id.user_charge_text).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        UserInfo user = new UserInfo();
        // nanoTime makes the user id unique, so stored user state from other tests cannot match
        // it.
        user.userId = "menu_user_" + System.nanoTime();
        user.username = "menu reader";
        user.balance = "12";
        UserManager.getInstance(app()).setCurUser(app(), user);
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals("menu reader", text(menu, R.id.action_user_info));
        assertEquals("12", text(menu, R.id.user_balance_text));
        menu.findViewById(R.id.user_charge_text).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        Intent charge = nextStartedBy(menu);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(charge));
        assertEquals("http://www.ebookportal.example/index.php?c=salectrl&m=show_recharge_page&fr=user_center",
                charge.getStringExtra("url"));

        // Wi-Fi is set so that change-user-info opens its page without the mobile-network dialog.
        setNetwork(app(), ConnectivityManager.TYPE_WIFI, "WIFI");
        menu.findViewById(R.id.action_change_user_info).performClick();
        Intent modify = nextStartedBy(menu);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(modify));
        assertEquals(USER_INFO_URL, modify.getStringExtra("url"));
    }

    // J25
    @Test
    public void updateEntryShowsTheCheckResult() throws Exception {
        StubServer.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        final TextView status = (TextView) menu.findViewById(R.id.update_status_text);
        assertEquals("", status.getText().toString());
        menu.findViewById(R.id.action_update_wrap).performClick();
        idle();
        // Before useOwnUpdater, the check settles within idle() and reports the latest version.
        assertEquals("已经是最新版本", status.getText().toString());

        useOwnUpdater();
        // Advertising version 1 / "1.0" (the installed one) must give "latest" and start no alert.
        StubServer.setAppVersion(1, "1.0", "The installed version.");
        try {
            menu.findViewById(R.id.action_update_wrap).performClick();
            assertEquals("正在检查更新...", status.getText().toString());
            waitUntil("update status", () -> status.getText().toString().equals("已经是最新版本"), 10000);
            assertNull(nextStartedBy(menu));
        } finally {
            StubServer.setAppVersion(2, "1.1", "Faster book downloads.");
        }
        // Clearing requests lets requestTo find the request made by this check.
        StubServer.clearRequests();
        menu.findViewById(R.id.action_update_wrap).performClick();
        waitUntil("update status", () -> status.getText().toString().equals("发现新版本"), 10000);
        Intent alert = nextStartedBy(menu);
        assertEquals(UpdateAlertActivity.class.getName(), componentOf(alert));
        // The alert gets the server's update response as a serializable extra.
        assertNotNull(alert.getSerializableExtra("update_response"));
        assertEquals("GET", requestTo("/index.php?c=apps_update_ctrl&m=get_update_info").method());
    }

    // J26
    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0-1", text(about, R.id.question_tab_line));
        about.findViewById(R.id.go_back_layout).performClick();
        assertTrue(about.isFinishing());
    }

    // J27
    @Test
    public void updateScreenOffersTheNewVersion() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        final UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // UpdateActivity starts its check when it is created, so the test waits until the checking
        // label changes.
        waitUntil("update status", () -> !text(update, R.id.upgrade_status_text).equals("正在检查更新..."), 10000);
        assertEquals("发现新版本！", text(update, R.id.upgrade_status_text));
        assertEquals("Faster book downloads.", text(update, R.id.upgrade_func_list_text));
        StubServer.Request request = requestTo("/update_info.json");
        assertEquals("GET", request.method());
        assertTrue(request.host(), request.host().startsWith("www.ebook-updates.example"));

        View upgrade = update.findViewById(R.id.upgrade_btn);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        Intent market = nextStartedBy(update);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:电子书", market.getDataString());
    }

    // J27
    @Test
    public void updateScreenWithoutNewerVersionOrServer() throws Exception {
        StubServer.start();
        // Version 0 with empty fields counts as nothing newer, and the upgrade button is not made
        // visible.
        StubServer.setAppVersion(0, "", "");
        try {
            final UpdateActivity latest = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            waitUntil("update status", () -> !text(latest, R.id.upgrade_status_text).equals("正在检查更新..."), 10000);
            assertEquals("已经是最新版本", text(latest, R.id.upgrade_status_text));
            assertNotEquals(View.VISIBLE, latest.findViewById(R.id.upgrade_btn).getVisibility());

            StubServer.setAppVersion(1, "1.0", "The installed version.");
            final UpdateActivity same = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            waitUntil("update status", () -> !text(same, R.id.upgrade_status_text).equals("正在检查更新..."), 10000);
            assertEquals("已经是最新版本", text(same, R.id.upgrade_status_text));

            // With the server stopped, the check ends with the network-failure label rather than
            // hanging in the checking state.
            StubServer.stop();
            final UpdateActivity offline = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            waitUntil("update status", () -> !text(offline, R.id.upgrade_status_text).equals("正在检查更新..."), 10000);
            assertEquals("网络不给力", text(offline, R.id.upgrade_status_text));
        } finally {
            StubServer.setAppVersion(2, "1.1", "Faster book downloads.");
            // Restarting in finally keeps the server up for later tests, even when an assertion
            // fails.
            StubServer.start();
        }
    }

    // J28
    @Test
    public void bugReportReachesTheServer() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        final BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        final EditText detail = (EditText) report.findViewById(R.id.bug_report_bug_detail);
        // nanoTime makes the message unique, so finding it in feedbackMessages proves this submit
        // arrived.
        String message = "Page 3 does not open " + System.nanoTime();
        detail.setText(message);
        report.findViewById(R.id.bug_report_submit).performClick();
        // The result is shown by replacing the text of the detail field itself.
        waitUntil("submit result", () -> detail.getText().toString().equals("提交成功， 谢谢您的反馈！"), 10000);
        assertTrue(StubServer.feedbackMessages().contains(message));
        StubServer.Request request = requestTo("/feedback");
        assertEquals("POST", request.method());
        assertTrue(request.host(), request.host().startsWith("www.ebook-feedback.example"));
    }

    // J28
    @Test
    public void bugReportWithoutText() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        final BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        final EditText detail = (EditText) report.findViewById(R.id.bug_report_bug_detail);
        report.findViewById(R.id.bug_report_submit).performClick();
        // An empty submit gives nothing to wait for. The sleep and idle give any stray request
        // time to appear before the test checks that none was sent.
        Thread.sleep(500);
        idle();
        assertEquals("", detail.getText().toString());
        assertFalse(StubServer.requests().toString().contains("/feedback"));
        // Whitespace-only text is still posted, but the stub keeps no such message and the form
        // shows the failure text.
        detail.setText("   ");
        report.findViewById(R.id.bug_report_submit).performClick();
        waitUntil("submit result", () -> detail.getText().toString().equals("提交失败， 请稍后再试"), 10000);
        assertEquals("POST", requestTo("/feedback").method());
        assertFalse(StubServer.feedbackMessages().contains("   "));
    }

    /**
     * Wraps request(path) so that a missing request fails with the whole request log instead of a
     * NullPointerException later.
     */
    private static StubServer.Request requestTo(String path) {
        StubServer.Request request = request(path);
        if (request == null) {
            throw new AssertionError("no request to " + path + " in " + StubServer.requests());
        }
        return request;
    }

    /**
     * Assumes the view with that id is a TextView, and returns its current text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
