/*
 * Drives the two feedback screens, CustomFeedbackActivity and FeebackContactInfoActivity, through
 * Robolectric clicks, and checks the results against the shared preferences file that prefs()
 * opens. The conversation is a JSON array stored under "default_conversation" and the contact is a
 * JSON object stored under "user_contact", so tests both seed input there and read results back
 * from there. rows() renders every adapter row to collect the text on screen, and pullToRefresh()
 * calls the refresh listener directly. The contact is written off the test thread, so contact
 * checks poll with waitUntil instead of reading right away.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class FeedbackTest extends AppTestCase {

    // J29
    @Test
    public void conversationShowsSendsAndRefreshes() throws Exception {
        // The seed must be committed before setup(), because the list is checked right after
        // building the screen and no refresh happens in between.
        prefs().edit().putString("default_conversation",
                "[{\"type\":\"dev_reply\",\"content\":\"Welcome, tell us what you think.\",\"created_at\":1000}]").commit();
        CustomFeedbackActivity screen = Robolectric.buildActivity(CustomFeedbackActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.fb_reply_list);
        assertEquals(List.of("Welcome, tell us what you think."), rows(list));

        TextView input = (TextView) screen.findViewById(R.id.fb_send_content);
        input.setText("Chapter 2 has a typo.");
        screen.findViewById(R.id.fb_send_btn).performClick();
        // One send clears the input and appends the message in two places: as the second row, and
        // as element 1 of the stored array after the seeded welcome entry.
        assertEquals("", input.getText().toString());
        assertEquals(List.of("Welcome, tell us what you think.", "Chapter 2 has a typo."), rows(list));
        JSONObject sent = stored().getJSONObject(1);
        assertEquals("user_reply", sent.getString("type"));
        assertEquals("sent", sent.getString("status"));

        // The stored array is read back instead of rebuilt, so the sent user reply is kept and the
        // new dev reply lands at index 2, the same index later read with rows(list).get(2).
        JSONArray conversation = stored();
        conversation.put(new JSONObject().put("type", "dev_reply").put("content", "Fixed, thanks!").put("created_at", 3000));
        prefs().edit().putString("default_conversation", conversation.toString()).commit();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.fb_reply_refresh);
        pullToRefresh(refresh);
        assertEquals("Fixed, thanks!", rows(list).get(2));
        // pullToRefresh switched the indicator on itself, so this checks that the screen switches
        // it off again once the reload has run.
        assertFalse(refresh.isRefreshing());
    }

    // J29
    @Test
    public void recycledRowDropsItsOldDate() throws Exception {
        // Three dev replies with created_at 1000, 200000 and 210000; the expected visibility of
        // their date headers is checked on rows 0 and 1 below.
        prefs().edit().putString("default_conversation", "[{\"type\":\"dev_reply\",\"content\":\"a\",\"created_at\":1000},"
                + "{\"type\":\"dev_reply\",\"content\":\"b\",\"created_at\":200000},"
                + "{\"type\":\"dev_reply\",\"content\":\"c\",\"created_at\":210000}]").commit();
        CustomFeedbackActivity screen = Robolectric.buildActivity(CustomFeedbackActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.fb_reply_list);
        // Rows are built straight through the adapter so that the same view can be handed back as
        // convertView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.fb_reply_date).getVisibility());
        // Row 1 is rendered into the view that row 0 left with a VISIBLE date, so it only passes
        // if the adapter sets GONE explicitly instead of keeping the recycled state.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.fb_reply_date).getVisibility());
    }

    // J29
    @Test
    public void contactInfoIsSavedAndUploaded() throws Exception {
        UserInfo user = new UserInfo();
        // A nanoTime suffix gives each run its own user id, which the saved contact must echo
        // back.
        user.userId = "fb_user_" + System.nanoTime();
        user.username = "feedback reader";
        user.mobile = "13800000000";
        // The current user set here supplies the user_id, user_name and mobile fields expected in
        // the stored contact.
        UserManager.getInstance(app()).setCurUser(app(), user);
        CustomFeedbackActivity screen = Robolectric.buildActivity(CustomFeedbackActivity.class).setup().get();
        screen.findViewById(R.id.fb_contact_info_btn).performClick();
        // The started intent is reused to build the contact screen, so that screen gets exactly
        // the extras the feedback screen put in.
        Intent open = nextStartedBy(screen);
        assertEquals(FeebackContactInfoActivity.class.getName(), componentOf(open));

        FeebackContactInfoActivity contactScreen = Robolectric.buildActivity(FeebackContactInfoActivity.class, open).setup().get();
        ((TextView) contactScreen.findViewById(R.id.contact_info_text)).setText("qq 123456");
        contactScreen.findViewById(R.id.confirm_text).performClick();
        assertTrue(contactScreen.isFinishing());
        // The contact is stored asynchronously after the screen finishes, so this polls for up to
        // 5 seconds for the key to appear.
        waitUntil("contact stored", () -> prefs().getString("user_contact", null) != null, 5000);
        JSONObject contact = new JSONObject(prefs().getString("user_contact", null));
        assertEquals("qq 123456", contact.getString("plain"));
        assertEquals(user.userId, contact.getString("user_id"));
        assertEquals("feedback reader", contact.getString("user_name"));
        assertEquals("13800000000", contact.getString("mobile"));
        assertEquals(DeviceUtil.getDeviceID(), contact.getString("divice_id"));
        // Splitting with limit -1 keeps trailing empty fields, so device_detail must have exactly
        // five "#"-separated parts even when the last ones are blank.
        assertEquals(5, contact.getString("device_detail").split("#", -1).length);
    }

    // J29
    @Test
    public void helperKeepsTheStoredContact() throws Exception {
        // The existing contact has only plain text and an old name; updateContact with a null
        // second argument must keep "plain" and refresh the user fields from the current user.
        prefs().edit().putString("user_contact", "{\"plain\":\"qq 654321\",\"user_name\":\"old name\"}").commit();
        UserInfo user = new UserInfo();
        user.userId = "fb_helper_" + System.nanoTime();
        user.username = "new name";
        UserManager.getInstance(app()).setCurUser(app(), user);
        FeedbackHelper.updateContact(app(), null);
        // The key already exists before the update, so the wait is on the new user id showing up,
        // not on the key being present.
        waitUntil("contact stored", () -> prefs().getString("user_contact", "").contains(user.userId), 5000);
        JSONObject contact = new JSONObject(prefs().getString("user_contact", null));
        assertEquals("qq 654321", contact.getString("plain"));
        assertEquals("new name", contact.getString("user_name"));
        // On this path device_detail is expected as four "|"-separated parts, while the contact
        // screen produces five "#"-separated ones.
        assertEquals(4, contact.getString("device_detail").split("\\|", -1).length);
    }

    // J29
    @Test
    public void emptyEntriesChangeNothing() throws Exception {
        CustomFeedbackActivity screen = Robolectric.buildActivity(CustomFeedbackActivity.class).setup().get();
        // Sending with empty input must add no row and store nothing; stored() falls back to "[]"
        // when the key is absent, which gives length 0.
        screen.findViewById(R.id.fb_send_btn).performClick();
        assertEquals(0, ((ListView) screen.findViewById(R.id.fb_reply_list)).getAdapter().getCount());
        assertEquals(0, stored().length());

        FeebackContactInfoActivity contactScreen = Robolectric.buildActivity(FeebackContactInfoActivity.class).setup().get();
        contactScreen.findViewById(R.id.confirm_text).performClick();
        assertTrue(contactScreen.isFinishing());
        // Storage happens off this thread, so a fixed pause gives any stray write time to land
        // before checking that the key is still absent.
        Thread.sleep(300);
        assertNull(prefs().getString("user_contact", null));
    }

    /**
     * The same preferences file that both screens read and write, so seeds and assertions go
     * through it.
     */
    private SharedPreferences prefs() {
        return app().getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    private JSONArray stored() throws Exception {
        // An absent conversation reads as an empty array instead of failing to parse.
        return new JSONArray(prefs().getString("default_conversation", "[]"));
    }

    /**
     * Each row is built with a null convertView, so the collected texts reflect only the adapter's
     * current data and not any recycled view state.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView content = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fb_reply_content);
            texts.add(content.getText().toString());
        }
        return texts;
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) {
        // SwipeRefreshLayout does not expose its listener, so it is read from the private
        // mListener field. setRefreshing(true) reproduces the indicator state of a real pull, and
        // idle() runs the posted work so the reload has finished before the caller asserts.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        layout.setRefreshing(true);
        listener.onRefresh();
        idle();
    }
}
