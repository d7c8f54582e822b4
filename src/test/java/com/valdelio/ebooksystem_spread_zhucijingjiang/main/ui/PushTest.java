/*
 * Checks how notification clicks and stored feedback replies become started screens and posted
 * notifications. Each test builds an activity with Robolectric, either from a crafted intent or
 * after seeding shared preferences. It then inspects the next started intent, the finishing flag
 * or the notification manager shadow. xgClick supplies the push-click extras, and addDevReplies
 * seeds the reply store that MainActivity reads during setup, so seeding must happen before the
 * activity is built.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.xinge.XinGeNotificationActivity;
import com.tencent.android.tpush.XGPushClickedResult;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class PushTest extends AppTestCase {

    /**
     * Address that must come back unchanged in the url extra of the opened page.
     */
    private static final String PUSHED_URL = "http://www.app-host.example/pushed_page.html";

    // J4
    @Test
    public void xgClickWithUrlOpensItInWebPage() {
        // The same click is delivered to each of the three receivers; the simple name is the
        // assertion message, so a failure shows which receiver broke.
        for (Class<? extends Activity> receiver : Arrays.asList(MainActivity.class, CommonWebPageActivity.class, XinGeNotificationActivity.class)) {
            Activity activity = Robolectric.buildActivity(receiver, xgClick("{\"url\":\"" + PUSHED_URL + "\"}")).setup().get();
            Intent page = nextStartedBy(activity);
            assertEquals(receiver.getSimpleName(), CommonWebPageActivity.class.getName(), componentOf(page));
            assertEquals(PUSHED_URL, page.getStringExtra("url"));
            assertEquals("portrait", page.getStringExtra("orientation"));
            // Only MainActivity stays open after forwarding the click; the other two receivers
            // finish once the page is started.
            assertEquals(receiver != MainActivity.class, activity.isFinishing());
        }
    }

    // J4: a click whose custom content is no JSON object opens nothing
    @Test
    public void xgClickWithBadCustomContentOpensNothing() {
        for (Class<? extends Activity> receiver : Arrays.asList(MainActivity.class, CommonWebPageActivity.class, XinGeNotificationActivity.class)) {
            // The custom content here is the bare address rather than a JSON object, so no url can
            // be read from it.
            Activity activity = Robolectric.buildActivity(receiver, xgClick(PUSHED_URL)).setup().get();
            assertNull(receiver.getSimpleName(), nextStartedBy(activity));
            assertFalse(activity.isFinishing());
        }
    }

    // J4
    @Test
    public void umengPushClickOpensFeedback() {
        UMessage msg = new UMessage();
        msg.after_open = UMessage.NOTIFICATION_GO_ACTIVITY;
        // Drives the click handler directly with a message whose after_open asks to go to an
        // activity, so no posted notification is needed.
        PushAgent.getInstance(app()).getNotificationClickHandler().handleMessage(app(), msg);
        assertEquals(CustomFeedbackActivity.class.getName(), componentOf(nextStarted()));
    }

    // J4
    @Test
    public void newFeedbackRepliesPostANotification() {
        // Seeded before setup so MainActivity finds exactly one developer reply; with one reply
        // the notification text is the reply itself.
        addDevReplies("Thanks, fixed in 1.1");
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(0);
        assertEquals("您的反馈有了新的回复", shadowOf(shown).getContentTitle().toString());
        assertEquals("Thanks, fixed in 1.1", shadowOf(shown).getContentText().toString());
        assertEquals(CustomFeedbackActivity.class.getName(), componentOf(shadowOf(shown.contentIntent).getSavedIntent()));

        // Two replies give a count text instead; the second launch posts again under id 0, so the
        // lookup reads the replacement.
        addDevReplies("first", "second");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("收到2条回复", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
    }

    private void addDevReplies(String... contents) {
        StringBuilder json = new StringBuilder("[");
        for (String content : contents) {
            // The comma is added only once the builder holds more than the opening bracket, so
            // ("first", "second") yields
            // [{"type":"dev_reply","content":"first"},{"type":"dev_reply","content":"second"}].
            json.append(json.length() > 1 ? "," : "").append("{\"type\":\"dev_reply\",\"content\":\"").append(content).append("\"}");
        }
        // commit writes synchronously, so the activity built next already sees the replies.
        app().getSharedPreferences(FeedbackAgent.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Conversation.KEY_REPLIES, json.append("]").toString()).commit();
    }

    private static Intent xgClick(String customContent) {
        // Message id, title, content and target activity are fixed; only the custom content varies
        // between tests.
        return new Intent()
                .putExtra(XGPushClickedResult.EXTRA_MSG_ID, 42L)
                .putExtra(XGPushClickedResult.EXTRA_TITLE, "New book")
                .putExtra(XGPushClickedResult.EXTRA_CONTENT, "Read it now")
                .putExtra(XGPushClickedResult.EXTRA_ACTIVITY_NAME, XinGeNotificationActivity.class.getName())
                .putExtra(XGPushClickedResult.EXTRA_CUSTOM_CONTENT, customContent);
    }
}
