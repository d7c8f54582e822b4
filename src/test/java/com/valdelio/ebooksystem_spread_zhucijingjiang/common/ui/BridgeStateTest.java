/*
 * Drives the web page's Java bridge (WebAppInterface) directly to check the state it keeps and
 * reports: global page data, page arguments from the launching Intent, the current user, and
 * device and network facts. Each test builds a screen and takes the bridge attached to its
 * WebView. It then calls bridge methods as page script would and checks the string answers, where
 * "1" means accepted and "0" refused. It also checks their side effects in shared preferences, the
 * cookie store and the main screen's views. Network answers are read at call time from whatever
 * connectivity state the test last set on the activity.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.PreferencesCookieStore;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.fb.FeedbackAgent;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

public class BridgeStateTest extends AppTestCase {

    /**
     * A bundled asset page; tests that only need a working bridge open it, so no network page is
     * involved.
     */
    private static final String PAGE = "file:///android_asset/default_pages/bookshelf/user_center.html";

    // J18: render-mode reaches the main screen's tab bar through the broadcast
    @Test
    public void globalDataKeptAndRenderModeRepaintsMainScreen() {
        // The stub server is started before MainActivity is set up; the tests that open only a web
        // page don't start it.
        StubServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        WebAppInterface bridge = bridgeOf(webViewOf(main));

        assertEquals("1", bridge.setGlobalData("{\"render-mode\":\"night\",\"font-size\":\"20\"}"));
        // The tab bar repaint is queued rather than done inside setGlobalData, so the looper must
        // run before the background colour is read.
        idle();
        assertEquals(Color.parseColor("#373e4f"), ((ColorDrawable) main.findViewById(R.id.tabbar_layout).getBackground()).getColor());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("render-mode", "night");
        expected.put("font-size", "20");
        // Three keys are asked for but only two come back, so a key that was never set is left out
        // of the answer instead of being mapped to an empty value.
        assertEquals(expected, jsonMap(bridge.getGlobalData("[\"render-mode\",\"font-size\",\"never-set\"]")));
    }

    // J18
    @Test
    public void pageArgsReachThePage() {
        // The bridge hands get_args and post_args back exactly as they were put in the Intent,
        // with no parsing or re-encoding.
        Intent intent = new Intent(app(), CommonWebPageActivity.class)
                .putExtra("url", "http://www.ebookportal.example/index.php?c=discovery_ctrl&m=index")
                .putExtra("get_args", "&from=push").putExtra("post_args", "{\"book_id\":\"b7\"}");
        WebAppInterface bridge = bridgeOf(webViewOf(Robolectric.buildActivity(CommonWebPageActivity.class, intent).setup().get()));
        assertEquals("&from=push", bridge.getGetData());
        assertEquals("{\"book_id\":\"b7\"}", bridge.getPostData());
    }

    // J19
    @Test
    public void curUserSetAndLogout() throws Exception {
        WebAppInterface bridge = bridgeOf(webViewOf(openWebPage(PAGE)));
        // With no user stored, the answer is the empty JSON object "{}", not an empty string.
        assertEquals("{}", bridge.getCurUserInfo());

        // One call fans out into several stores: the user fields, a ZAXUESID cookie taken from
        // session_id, the push account taken from user_id, and the feedback contact.
        assertEquals("1", bridge.setCurUserInfo("{\"user_id\":\"u19\",\"user_name\":\"lin\",\"balance\":\"30\","
                + "\"mobile\":\"13800000019\",\"session_id\":\"sess-19\"}"));
        Map<String, String> user = jsonMap(bridge.getCurUserInfo());
        assertEquals("lin|30|13800000019", user.get("user_name") + "|" + user.get("balance") + "|" + user.get("mobile"));
        assertEquals("sess-19", cookie("ZAXUESID"));
        assertEquals("u19", xgAccount());
        // The feedback contact is written later than the call returns, so it is polled for up to
        // 5000 ms instead of asserted at once.
        waitUntil("feedback contact", () -> app().getSharedPreferences(FeedbackAgent.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(FeedbackAgent.KEY_CONTACT, "").contains("\"user_id\":\"u19\""), 5000);

        // Logout empties the user info back to "{}" and removes the push account; the cookie is
        // not checked here.
        assertEquals("1", bridge.curUserLogout());
        assertEquals("{}", bridge.getCurUserInfo());
        assertNull(xgAccount());
    }

    // J19: a user id is required; fields left empty keep their stored values
    @Test
    public void setCurUserInfoNeedsUserIdAndKeepsEmptyFields() {
        WebAppInterface bridge = bridgeOf(webViewOf(openWebPage(PAGE)));
        // Without user_id the call is refused with "0" and nothing is written: the user stays "{}"
        // and session_id does not become a cookie.
        assertEquals("0", bridge.setCurUserInfo("{\"user_name\":\"nobody\",\"session_id\":\"sess-x\"}"));
        assertEquals("{}", bridge.getCurUserInfo());
        assertNull(cookie("ZAXUESID"));

        bridge.setCurUserInfo("{\"user_id\":\"u20\",\"user_name\":\"mei\",\"balance\":\"5\"}");
        // The second call sends an empty user_name, so the stored name "mei" is kept while balance
        // moves from 5 to 8.
        bridge.setCurUserInfo("{\"user_id\":\"u20\",\"user_name\":\"\",\"balance\":\"8\"}");
        Map<String, String> user = jsonMap(bridge.getCurUserInfo());
        assertEquals("mei|8", user.get("user_name") + "|" + user.get("balance"));
    }

    // J22
    @Test
    public void deviceInfo() {
        Activity activity = openWebPage(PAGE);
        setNetwork(activity, ConnectivityManager.TYPE_WIFI, "WIFI");
        WebAppInterface bridge = bridgeOf(webViewOf(activity));
        assertEquals("1.0-1", bridge.getAppVersion());
        assertEquals("{\"network_status\":\"wifi\"}", bridge.getNetworkType());
        assertEquals("1", bridge.canFixedHeightBoxScroll());
        assertEquals("0", bridge.isTesting());
        JsonArray list = new Gson().fromJson(bridge.getSystemInfoList(), JsonArray.class);
        // Exactly ten entries come back; only the first is checked for all four keys.
        assertEquals(10, list.size());
        JsonObject first = list.get(0).getAsJsonObject();
        assertTrue(first.has("title") && first.has("desc") && first.has("url") && first.has("timestamp"));
    }

    // J22: offline, and fast and slow mobile networks
    @Test
    public void networkTypeFollowsConnection() {
        Activity activity = openWebPage(PAGE);
        WebAppInterface bridge = bridgeOf(webViewOf(activity));
        setOffline(activity);
        assertEquals("{\"network_status\":\"offline\"}", bridge.getNetworkType());

        setNetwork(activity, ConnectivityManager.TYPE_MOBILE, "MOBILE");
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The same bridge is reused after the network type changes, so the bridge reads the
        // telephony state on each call. LTE reports "3g" and EDGE "2g".
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("{\"network_status\":\"3g\"}", bridge.getNetworkType());
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("{\"network_status\":\"2g\"}", bridge.getNetworkType());
    }

    /**
     * Reads a fresh PreferencesCookieStore over the app and returns the value of the first cookie
     * with that name, or null when none matches.
     */
    private String cookie(String name) {
        for (Cookie c : new PreferencesCookieStore(app()).getCookies()) {
            if (c.getName().equals(name)) {
                return c.getValue();
            }
        }
        return null;
    }

    private String xgAccount() {
        // A null default lets the logout test tell "no account stored" apart from an empty one.
        return app().getSharedPreferences(XGPushManager.PREFS_NAME, Context.MODE_PRIVATE).getString(XGPushManager.KEY_ACCOUNT, null);
    }
}
