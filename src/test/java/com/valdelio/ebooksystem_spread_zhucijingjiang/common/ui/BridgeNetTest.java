/*
 * Checks the script bridge of CommonWebPageActivity from the Java side. Each test opens a bundled
 * page, takes the bridge object from its WebView and calls it directly, as the page would. The
 * HTTP tests compare the bridge's JSON answers with what StubServer recorded: headers, body,
 * cookies and user agent. The share tests read the intent the activity started, and the last test
 * checks that WXEntryActivity resolves and finishes at once.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.PreferencesCookieStore;
import com.valdelio.ebooksystem_spread_zhucijingjiang.wxapi.WXEntryActivity;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class BridgeNetTest extends AppTestCase {

    /**
     * The page is in the app's assets, so loading it needs no server.
     */
    private static final String PAGE = "file:///android_asset/default_pages/bookshelf/user_center.html";
    /**
     * The expected ending of the User-Agent header the bridge sends.
     */
    private static final String UA_SUFFIX = "android.zaxue.zaxue_android";

    // J23
    @Test
    public void httpGetAndPostCarryStoredCookieAndUserAgent() {
        StubServer.start();
        // Clears requests left by earlier tests, since the count checks below must see only this
        // test's requests.
        StubServer.clearRequests();
        WebAppInterface bridge = bridgeOf(webViewOf(openWebPage(PAGE)));
        // nanoTime makes the session unique, so a match cannot come from a value stored earlier.
        String session = "sess-" + System.nanoTime();
        // The session id given here must reach the server inside the ZAXUESID cookie.
        bridge.setCurUserInfo("{\"user_id\":\"u23\",\"session_id\":\"" + session + "\"}");
        // A stored cookie with the device-id cookie's name; the check below still requires
        // zaxue_did with the device id among the cookies sent.
        new PreferencesCookieStore(app()).addCookie(new BasicClientCookie("zaxue_did", "from-server"));

        // The url is wrapped in an object under gson_fix, and each header entry becomes a request
        // header.
        Map<String, String> got = jsonMap(bridge.httpGet("{\"url\":{\"gson_fix\":"
                + "\"http://www.ebookportal.example/index.php?c=passportctrl&m=show_userinfo_page\"},\"header\":{\"X-Page\":\"center\"}}"));
        // Status 0 with http_code 200 is the bridge's success answer.
        assertEquals("0|200", got.get("status") + "|" + got.get("http_code"));
        assertTrue(got.get("response"), got.get("response").contains("<h1>passportctrl/show_userinfo_page</h1>"));

        String user = "nobody" + System.nanoTime();
        Map<String, String> posted = jsonMap(bridge.httpPost("{\"url\":{\"gson_fix\":"
                + "\"http://www.ebookportal.example/index.php?c=passportctrl&m=get_user_info\"},\"body\":{\"user_name\":\"" + user + "\"}}"));
        assertEquals("0|200", posted.get("status") + "|" + posted.get("http_code"));
        assertTrue(posted.get("response"), posted.get("response").contains("no such user: " + user));

        // Both calls go to the passportctrl controller, so this matches exactly the two requests,
        // with the GET first.
        List<StubServer.Request> requests = requestsTo("passportctrl&m=");
        assertEquals(2, requests.size());
        assertEquals("center", requests.get(0).header("X-Page"));
        // The JSON body arrives at the server as the form pair user_name=....
        assertEquals("POST user_name=" + user, requests.get(1).method() + " " + requests.get(1).bodyText());
        for (StubServer.Request r : requests) {
            assertTrue(r.header("Cookie"), r.header("Cookie").contains("ZAXUESID=" + session));
            // Splitting on "; " makes the cookie match as a whole name=value pair rather than as a
            // substring.
            assertTrue(r.header("Cookie"), Arrays.asList(r.header("Cookie").split("; ")).contains("zaxue_did=" + AppInfo.zaxueDeviceId(app())));
            assertTrue(r.header("User-Agent"), r.header("User-Agent").endsWith(UA_SUFFIX));
        }
    }

    // J23: a page that is not there, and a post without a body
    @Test
    public void httpPostToMissingPageOrWithoutBody() {
        StubServer.start();
        StubServer.clearRequests();
        WebAppInterface bridge = bridgeOf(webViewOf(openWebPage(PAGE)));
        String url = "{\"gson_fix\":\"http://www.ebookportal.example/no_such_page\"}";

        Map<String, String> missing = jsonMap(bridge.httpPost("{\"url\":" + url + ",\"body\":{\"a\":\"1\"}}"));
        // A 404 gives status -1, the message, the code and an empty response.
        assertEquals("-1|http_code is not 200|404|", missing.get("status") + "|" + missing.get("msg") + "|"
                + missing.get("http_code") + "|" + missing.get("response"));

        Map<String, String> noBody = jsonMap(bridge.httpPost("{\"url\":" + url + "}"));
        // A post without a body is refused before any request is sent, which the count of 1 below
        // confirms.
        assertEquals("-1|invalid body", noBody.get("status") + "|" + noBody.get("msg"));
        assertEquals(1, requestsTo("/no_such_page").size());
    }

    // J24
    @Test
    public void shareAppOpensShareChooser() {
        Activity activity = openWebPage(PAGE);
        WebAppInterface bridge = bridgeOf(webViewOf(activity));
        assertEquals("1", bridge.shareApp("{\"title\":\"Good book\",\"content\":\"Read this\","
                + "\"image_url\":\"http://img.study-app.example/c.png\",\"target_url\":\"http://www.study-app.example/b/1\"}"));
        // The bridge starts a chooser that wraps the real send intent.
        Intent chooser = nextStartedBy(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text holds the content, the target url and the image url, one per line.
        assertEquals(Intent.ACTION_SEND + "|Good book|Read this\nhttp://www.study-app.example/b/1\nhttp://img.study-app.example/c.png",
                send.getAction() + "|" + send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J24: nothing to share without content
    @Test
    public void shareAppWithoutContentSharesNothing() {
        Activity activity = openWebPage(PAGE);
        assertEquals("0", bridgeOf(webViewOf(activity)).shareApp("{\"title\":\"Good book\",\"content\":\"\"}"));
        // Nothing was started, so the activity's queue is empty.
        assertNull(nextStartedBy(activity));
    }

    // J24: WeChat returns to the app through WXEntryActivity, named by the manifest
    @Test
    public void wechatEntryActivityStarts() {
        Intent intent = new Intent().setClassName(app().getPackageName(), WXEntryActivity.class.getName());
        // Resolving proves the manifest declares the activity under this class name.
        assertNotNull(app().getPackageManager().resolveActivity(intent, 0));
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // Started with an intent that carries no extras, the activity finishes itself during
        // setup.
        assertTrue(entry.isFinishing());
    }
}
