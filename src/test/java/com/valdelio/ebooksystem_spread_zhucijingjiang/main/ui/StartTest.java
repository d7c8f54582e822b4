/*
 * Covers a cold launch of MainActivity: the update check, the once-per-day channel log and the
 * first tab. StubServer records the requests, which are cleared at the start of each test and
 * polled with waitUntil because the app sends them asynchronously. The day marker read through
 * DeviceUtil.hasChannelLoged links the two launches, and a second launch skips the log only if the
 * first one was accepted.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.UrlFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateAlertActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateResponse;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import stubserver.StubServer;

public class StartTest extends AppTestCase {

    // J1
    @Test
    public void startLogsChannelOnceADayChecksUpdateAndShowsFirstTab() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        useOwnUpdater();
        // The network is reported as Wi-Fi for these launches.
        setNetwork(app(), ConnectivityManager.TYPE_WIFI, "WIFI");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // Polls for up to 10 seconds, because the update alert starts only after the update
        // response arrives.
        waitUntil("update alert", () -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        Intent alert = nextStarted();
        assertEquals(UpdateAlertActivity.class.getName(), componentOf(alert));
        assertEquals("2", ((UpdateResponse) alert.getSerializableExtra("update_response")).getVersionCode());
        waitUntil("channel log", () -> requestsTo("/qd.txt").size() == 1, 10000);
        String qd = requestsTo("/qd.txt").get(0).pathAndQuery();
        // The trailing "&" checks that further parameters follow the device id rather than the
        // query ending there.
        assertTrue(qd, qd.contains("qd=default&app=" + app().getPackageName() + "&ver=1.0&deviceid=" + DeviceUtil.getUUID() + "&"));
        assertEquals(1, requestsTo("/index.php?c=apps_update_ctrl&m=get_update_info").size());

        Fragment tab0 = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(tab0 instanceof UrlFragment);
        // The tab's WebView must have loaded the book page and have the bridge attached, showing
        // the tab finished its setup.
        WebView page = webViewIn(tab0.getView());
        assertEquals(main.getString(R.string.tab_title_famous_video),
                ((TextView) main.findViewById(R.id.famous_book_text_view)).getText().toString());
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("c=fast_show_ctrl&m=show_book"));
        assertNotNull(bridgeOf(page));

        // Waits for the day marker before clearing requests, so the second launch runs after the
        // first log was stored.
        waitUntil("day stored", () -> DeviceUtil.hasChannelLoged(app()), 10000);
        StubServer.clearRequests();
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        awaitAsyncTasks();
        waitUntil("second update check", () -> requestsTo("apps_update_ctrl").size() == 1, 10000);
        // The update check repeats on every launch, but the channel log does not.
        assertTrue(requestsTo("/qd.txt").isEmpty());

        // Reuses the captured alert intent, so the shown description comes from the same
        // serialized response, which contains the version text.
        UpdateAlertActivity shown = Robolectric.buildActivity(UpdateAlertActivity.class, alert).setup().get();
        TextView desc = shown.findViewById(R.id.update_desc_text_view);
        assertTrue(desc.getText().toString(), desc.getText().toString().contains("1.1-2"));
    }

    // J1: an empty channel is refused by the server, so the day is not remembered
    @Test
    public void refusedChannelLogIsSentAgainOnNextStart() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        // Blanking the channel meta-data makes the log go out with an empty qd value.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "");

        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        awaitAsyncTasks();
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        awaitAsyncTasks();

        List<StubServer.Request> logs = requestsTo("/qd.txt");
        // Two logs mean the refused first one left the day marker unset.
        assertEquals(2, logs.size());
        assertTrue(logs.get(1).pathAndQuery(), logs.get(1).pathAndQuery().startsWith("/qd.txt?qd=&"));
    }

    private static Intent launcher() {
        // Same action and category as a launch from the home screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}
