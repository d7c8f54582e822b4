/*
 * Checks the screens and fragments that host a WebView: CommonWebPageActivity with its launch
 * extras, NetworkStatusActivity, PersonalCenterActivity and the channel fragments. Each test
 * builds the screen with Robolectric and finds the WebView inside its container. It then checks
 * what the WebView loaded, the bridge attached to it, its settings, the cookies set when a page
 * starts, and how back, menu and touch input are handled. Fragment tests place each fragment in a
 * bare FragmentActivity and commit it synchronously, so its view exists before the checks.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.DiscoveryChannelFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.HomeChannelFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.LocalBooksFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAChannelFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainFragmentBak;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebScreensTest extends AppTestCase {

    /**
     * The URL already has a query string, so get_args starting with "&" append directly to it.
     */
    private static final String PAGE = "http://www.ebookportal.example/index.php?c=book_ctrl&m=show";

    // J5
    @Test
    public void commonWebPageShowsUrlWithBridgeCookiesAndExtras() {
        CommonWebPageActivity screen = Robolectric.buildActivity(CommonWebPageActivity.class, new Intent()
                .putExtra("url", PAGE).putExtra("get_args", "&book_id=android_00101112").putExtra("post_args", "page=2")
                .putExtra("orientation", "landscape").putExtra("disable_back_key", true)
                .putExtra("data_id", "android_00101112").putExtra("page_id", "cover").putExtra("auto_refresh", false))
                .setup().get();
        WebView page = webViewIn(screen.findViewById(R.id.container));
        // The loaded URL is the url extra with get_args appended; post_args is not in the URL but
        // still reaches the page through getPostData.
        assertEquals(PAGE + "&book_id=android_00101112", shadowOf(page).getLastLoadedUrl());
        WebAppInterface bridge = bridgeOf(page);
        assertEquals("&book_id=android_00101112", bridge.getGetData());
        assertEquals("page=2", bridge.getPostData());
        assertEquals("android_00101112", bridge.getDataId());
        assertTrue(page.getSettings().getUserAgentString().endsWith("android.zaxue.zaxue_android"));
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

        // The cookies are written when a page starts loading, so onPageStarted is called by hand
        // before CookieManager is read.
        shadowOf(page).getWebViewClient().onPageStarted(page, PAGE, null);
        String cookies = CookieManager.getInstance().getCookie(PAGE);
        assertTrue(cookies, cookies.contains("zaxue_did=" + AppInfo.zaxueDeviceId(app())));
        assertTrue(cookies, cookies.contains("zaxue_app_channel=default"));
        assertTrue(cookies, cookies.contains("zaxue_app_version=1.0-1"));

        // With disable_back_key true the press is consumed and handed to the page, and the screen
        // stays open.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("SamaBackPress"));
        assertFalse(screen.isFinishing());
    }

    // J5: a link on the page's own site opens in place, with the bridge; another site opens in the browser
    @Test
    public void linksToOtherSitesOpenInTheBrowser() {
        CommonWebPageActivity screen = openWebPage(PAGE);
        WebView page = webViewIn(screen.findViewById(R.id.container));
        String sameSite = "http://www.ebookportal.example/index.php?c=book_ctrl&m=list";
        // A same-site link returns true yet is loaded into the same WebView, which keeps the
        // bridge.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sameSite));
        assertEquals(sameSite, shadowOf(page).getLastLoadedUrl());

        String otherSite = "http://www.example.org/news.html";
        // Another host also returns true, but the WebView keeps its last URL and a browser Intent
        // is started instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, otherSite));
        assertEquals(sameSite, shadowOf(page).getLastLoadedUrl());
        Intent browser = nextStartedBy(screen);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(otherSite, browser.getDataString());
    }

    // J5: after a rotation the restored page still locks the back key and gets the press
    @Test
    public void recreatedPageStillReachesTheScreen() {
        // recreate() rebuilds the activity as a rotation would; the lock is then set through the
        // bridge of the restored page.
        ActivityController<CommonWebPageActivity> controller = Robolectric.buildActivity(CommonWebPageActivity.class,
                new Intent().putExtra("url", PAGE)).setup().recreate();
        WebView page = webViewIn(controller.get().findViewById(R.id.container));
        bridgeOf(page).setAndroidKeyStatus("{\"back_key\":\"disable\"}");
        idle();
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("SamaBackPress"));
    }

    // J5: auto_refresh reloads the page on every resume, otherwise the page is only told it shows again
    @Test
    public void autoRefreshReloadsPageOnResume() {
        // Each value runs in its own new screen.
        for (boolean autoRefresh : new boolean[] {true, false}) {
            ActivityController<CommonWebPageActivity> controller = Robolectric.buildActivity(CommonWebPageActivity.class,
                    new Intent().putExtra("url", PAGE).putExtra("auto_refresh", autoRefresh)).setup();
            WebView page = webViewIn(controller.get().findViewById(R.id.container));
            controller.pause().resume();
            idle();
            // With auto_refresh, resuming reloads PAGE itself. Without it, a later load replaces
            // PAGE as the last URL, so the initial load alone can't pass the check.
            assertEquals(autoRefresh, PAGE.equals(shadowOf(page).getLastLoadedUrl()));
        }
    }

    // J5
    @Test
    public void networkStatusShowsMessageAndClosesOnTouch() {
        NetworkStatusActivity screen = Robolectric.buildActivity(NetworkStatusActivity.class,
                new Intent().putExtra("message", "网络连接不可用")).setup().get();
        assertEquals("网络连接不可用", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to close the screen; no ACTION_UP is sent.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(screen.isFinishing());
    }

    // J5
    @Test
    public void personalCenterShowsUserCenterPage() throws Exception {
        PersonalCenterActivity screen = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        WebView page = webViewIn(screen.findViewById(R.id.container));
        assertEquals("file:///android_asset/default_pages/bookshelf/user_center.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(bridgeOf(page));
        try (InputStream in = app().getAssets().open("default_pages/bookshelf/user_center.html")) {
            // read() returning 0 or more shows the asset exists and has at least one byte.
            assertTrue(in.read() >= 0);
        }
        // The menu key is consumed and starts another PersonalCenterActivity.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(PersonalCenterActivity.class.getName(), componentOf(nextStartedBy(screen)));
    }

    // J6
    @Test
    public void channelFragmentsShowTheirPageWithBridge() {
        // LocalBooksFragment takes its URL from arguments, while the other fragments load a fixed
        // URL.
        LocalBooksFragment localBooks = new LocalBooksFragment();
        Bundle args = new Bundle();
        args.putString("url", "file:///android_asset/default_pages/bookshelf/setting.html");
        localBooks.setArguments(args);
        Object[][] cases = {
            {new HomeChannelFragment(), "http://www.learnsite.example/index.php?c=discovery_ctrl&m=index"},
            {new DiscoveryChannelFragment(), "http://www.learnsite.example/index.php?c=discovery_ctrl&m=channel_list"},
            {new QAChannelFragment(), "http://www.qa-site.example/index.php?c=bbs_ctrl&m=question_list_page"},
            {localBooks, "file:///android_asset/default_pages/bookshelf/setting.html"},
            {new MainFragment(), "http://www.ebook-portal.example/index.php?c=discovery_ctrl&m=eng_word_group_list&book_id=android_00101112&query_id=top_page"},
            {new MainFragmentBak(), "http://www.ebook-portal.example/index.php?c=discovery_ctrl&m=eng_word_group_list&book_id=android_00101112&query_id=top_page"},
        };
        for (Object[] c : cases) {
            Fragment fragment = (Fragment) c[0];
            // Each fragment gets its own host activity, so no page state carries over between
            // rows.
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            idle();
            WebView page = webViewIn(fragment.getView());
            // The fragment's class name is the assertion message, so a failure names the row.
            assertEquals(fragment.getClass().getSimpleName(), c[1], shadowOf(page).getLastLoadedUrl());
            assertNotNull(fragment.getClass().getSimpleName(), bridgeOf(page));
        }
    }

    // J6: what the host gives before the fragment's view exists reaches the page
    @Test
    public void channelFragmentsTakeHandlerAndUrlGivenBeforeTheirView() {
        final List<Integer> received = new ArrayList<Integer>();
        // The handler runs on the main looper and records each message's what, so idle() must run
        // before the list is read.
        Handler host = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        };
        HomeChannelFragment home = new HomeChannelFragment();
        // The handler is given before the fragment is attached; each fragment must still forward
        // one 1001 message once its page disables the menu key.
        home.setOutsideHandler(host);
        DiscoveryChannelFragment discovery = new DiscoveryChannelFragment();
        discovery.setOutsideHandler(host);
        for (Fragment fragment : new Fragment[] {home, discovery}) {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            bridgeOf(webViewIn(fragment.getView())).setAndroidKeyStatus("{\"menu_key\":\"disable\"}");
            idle();
        }
        assertEquals(Arrays.asList(1001, 1001), received);

        String page = "file:///android_asset/default_pages/bookshelf/system_info.html";
        for (Fragment fragment : new Fragment[] {new MainFragment(), new MainFragmentBak()}) {
            // The host is only created. setUrl comes after the fragment is added but before start
            // and resume, and the page then loads that URL rather than the fragment's own.
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).setUrl(page);
            } else {
                ((MainFragmentBak) fragment).setUrl(page);
            }
            controller.start().resume().visible();
            idle();
            assertEquals(fragment.getClass().getSimpleName(), page, shadowOf(webViewIn(fragment.getView())).getLastLoadedUrl());
        }
    }
}
