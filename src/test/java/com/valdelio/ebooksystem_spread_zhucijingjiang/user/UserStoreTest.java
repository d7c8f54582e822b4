/*
 * Drives the web bridge's user-data methods as a page script would: bookmarks, collections and
 * keyed user data. Every call takes one JSON object string built by json(), and results come back
 * as JSON text. List calls filter by whichever keys are present, so leaving out type or target_id
 * widens the result. Stored rows belong to the current user: setCurUserInfo hides rows saved while
 * anonymous, and curUserLogout shows them again. Saving under an existing id, or under the same
 * keys and type, replaces the row instead of adding one.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UserStoreTest extends AppTestCase {

    private static final String PAGE = "http://www.ebookportal.example/notes";

    @Test
    public void bookmarksAreAddedUpdatedListedAndRemoved() throws Exception {
        // J15
        WebAppInterface page = bridgeOf(webViewOf(openWebPage(PAGE)));
        // addBookmark returns the new row's id. bookmark_content is itself JSON but is stored as a
        // string field.
        String id = page.addBookmark(json("book_id", "b1", "bookmark_name", "Chapter 1", "bookmark_content", "{\"page\":3}",
                "target_id", "q7", "type", "bookmark"));
        assertFalse(id.isEmpty());
        // A progress entry on the same book and target, used to show the type filter below.
        page.addBookmark(json("book_id", "b1", "bookmark_name", "last read", "target_id", "q7", "type", "progress"));
        // Updating returns the same id. The quotes and backslash in the name check that escaping
        // survives the round trip.
        assertEquals(id, page.updateBookmark(json("book_id", "b1", "bookmark_id", id, "bookmark_name", "Chapter \"2\" \\ end",
                "bookmark_content", "{\"page\":9}", "target_id", "q7", "type", "bookmark")));

        // Filtering on type "bookmark" leaves out the progress entry, so exactly one row comes
        // back.
        JSONArray marks = new JSONArray(page.getBookmarkList(json("book_id", "b1", "target_id", "q7", "type", "bookmark")));
        assertEquals(1, marks.length());
        JSONObject mark = marks.getJSONObject(0);
        assertEquals(id, mark.getString("bookmark_id"));
        assertEquals("Chapter \"2\" \\ end", mark.getString("bookmark_name"));
        assertEquals("{\"page\":9}", mark.getString("bookmark_content"));
        assertEquals("bookmark", mark.getString("type"));

        // bookmark_ids is a JSON array sent as a string inside the object; "1" means the removal
        // succeeded.
        assertEquals("1", page.removeBookmark(json("book_id", "b1", "bookmark_ids", new JSONArray().put(id).toString())));
        // With only book_id given, the list covers every type, and only the progress entry
        // remains.
        JSONArray left = new JSONArray(page.getBookmarkList(json("book_id", "b1")));
        assertEquals(1, left.length());
        assertEquals("progress", left.getJSONObject(0).getString("type"));
    }

    @Test
    public void collectionsAreAddedListedAndRemoved() throws Exception {
        // J16
        WebAppInterface page = bridgeOf(webViewOf(openWebPage(PAGE)));
        String sentence = page.addCollection(json("book_id", "b1", "content_query_id", "q1", "content", "A \"quoted\" line", "type", "sentence"));
        String word = page.addCollection(json("book_id", "b1", "content_query_id", "q2", "content", "lexicon", "type", "word"));

        // query_ids is a JSON array string. Both rows come back, with the sentence first, as it
        // was added first.
        JSONArray both = new JSONArray(page.getCollectionList(json("book_id", "b1", "query_ids", "[\"q1\",\"q2\"]")));
        assertEquals(2, both.length());
        JSONObject first = both.getJSONObject(0);
        assertEquals(sentence, first.getString("collection_id"));
        assertEquals("A \"quoted\" line", first.getString("content"));
        assertEquals("sentence", first.getString("type"));
        JSONArray words = new JSONArray(page.getCollectionList(json("book_id", "b1", "type", "word")));
        assertEquals(1, words.length());
        assertEquals(word, words.getJSONObject(0).getString("collection_id"));

        // Removal goes by content query id, so only the q1 sentence is dropped.
        assertEquals("1", page.removeCollectionList(json("book_id", "b1", "query_ids", "[\"q1\"]")));
        JSONArray left = new JSONArray(page.getCollectionList(json("book_id", "b1")));
        assertEquals(1, left.length());
        assertEquals(word, left.getJSONObject(0).getString("collection_id"));
    }

    @Test
    public void userDataIsSetQueriedInBatchAndDeleted() throws Exception {
        // J17
        WebAppInterface page = bridgeOf(webViewOf(openWebPage(PAGE)));
        // setUserData takes an array of rows keyed by k1 to k3 plus type. The second row has no k3
        // and belongs to book b2.
        assertEquals("1", page.setUserData("[{\"k1\":\"note\",\"k2\":\"b1\",\"k3\":\"q1\",\"type\":\"text\",\"value\":\"it's mine\"},"
                + "{\"k1\":\"note\",\"k2\":\"b2\",\"type\":\"text\",\"value\":\"other book\"}]"));

        // Lookup values are arrays and each key narrows the match: note plus b1 leaves one row.
        JSONArray notes = new JSONArray(page.getUserData("{\"k1\":[\"note\"],\"k2\":[\"b1\"]}"));
        assertEquals(1, notes.length());
        assertEquals("it's mine", notes.getJSONObject(0).getString("value"));
        assertEquals("q1", notes.getJSONObject(0).getString("k3"));
        // A batch maps names to lookups and returns each result as a JSON array string under the
        // same name: "one" finds 1 row, "all" finds 2.
        JSONObject batch = new JSONObject(page.getBatchUserData("{\"one\":{\"k2\":[\"b1\"]},\"all\":{\"k2\":[\"b1\",\"b2\"]}}"));
        assertEquals(1, new JSONArray(batch.getString("one")).length());
        assertEquals(2, new JSONArray(batch.getString("all")).length());

        // Unlike lookups, deleteUserData takes plain values, not arrays.
        assertEquals("1", page.deleteUserData("{\"k2\":\"b1\"}"));
        JSONArray left = new JSONArray(page.getUserData("{\"k1\":[\"note\"]}"));
        assertEquals(1, left.length());
        assertEquals("other book", left.getJSONObject(0).getString("value"));
    }

    @Test
    public void storedItemsBelongToTheCurrentUser() throws Exception {
        WebAppInterface page = bridgeOf(webViewOf(openWebPage(PAGE)));
        String anonymous = page.addBookmark(json("book_id", "b1", "bookmark_name", "anonymous", "type", "bookmark"));
        page.addCollection(json("book_id", "b1", "content_query_id", "q1", "content", "anonymous", "type", "word"));
        page.setUserData("[{\"k1\":\"note\",\"value\":\"anonymous\"}]");

        // Once a user is set, the anonymous bookmark, collection and note all disappear from the
        // lists.
        assertEquals("1", page.setCurUserInfo(json("user_id", "u-store-1", "user_name", "reader")));
        assertEquals("[]", page.getBookmarkList(json("book_id", "b1")));
        assertEquals("[]", page.getCollectionList(json("book_id", "b1")));
        assertEquals("[]", page.getUserData("{\"k1\":[\"note\"]}"));
        page.addBookmark(json("book_id", "b1", "bookmark_name", "mine", "type", "bookmark"));
        page.setUserData("[{\"k1\":\"note\",\"value\":\"mine\"}]");
        JSONArray mine = new JSONArray(page.getBookmarkList(json("book_id", "b1")));
        assertEquals(1, mine.length());
        // New rows are stamped with the current user's user_id.
        assertEquals("u-store-1", mine.getJSONObject(0).getString("user_id"));
        // These removals touch only the current user's rows; the checks after logout show the
        // anonymous bookmark and note survive them.
        page.removeBookmark(json("book_id", "b1", "bookmark_ids", new JSONArray().put(anonymous).toString()));
        assertEquals("1", page.deleteUserData("{\"k1\":\"note\"}"));

        // Logging out returns to the anonymous view: the user's rows are hidden and the anonymous
        // ones are listed again.
        page.curUserLogout();
        JSONArray marks = new JSONArray(page.getBookmarkList(json("book_id", "b1")));
        assertEquals(1, marks.length());
        assertEquals("anonymous", marks.getJSONObject(0).getString("bookmark_name"));
        assertEquals(1, new JSONArray(page.getCollectionList(json("book_id", "b1"))).length());
        JSONArray data = new JSONArray(page.getUserData("{\"k1\":[\"note\"]}"));
        assertEquals(1, data.length());
        assertEquals("anonymous", data.getJSONObject(0).getString("value"));
    }

    @Test
    public void savingUnderTheSameIdReplacesTheRow() throws Exception {
        WebAppInterface page = bridgeOf(webViewOf(openWebPage(PAGE)));
        String id = page.addCollection(json("book_id", "b1", "content_query_id", "q1", "content", "old", "type", "word"));
        // Passing the existing collection_id replaces the row and returns the same id.
        assertEquals(id, page.addCollection(json("book_id", "b1", "collection_id", id, "content_query_id", "q1", "content", "new", "type", "word")));
        JSONArray collections = new JSONArray(page.getCollectionList(json("book_id", "b1")));
        assertEquals(1, collections.length());
        assertEquals("new", collections.getJSONObject(0).getString("content"));

        page.setUserData("[{\"k1\":\"progress\",\"k2\":\"b1\",\"type\":\"page\",\"value\":\"3\"}]");
        // Same k1, k2 and type as the row before, so the value 3 is overwritten by 9 rather than
        // added alongside it.
        page.setUserData("[{\"k1\":\"progress\",\"k2\":\"b1\",\"type\":\"page\",\"value\":\"9\"}]");
        JSONArray data = new JSONArray(page.getUserData("{\"k1\":[\"progress\"]}"));
        assertEquals(1, data.length());
        assertEquals("9", data.getJSONObject(0).getString("value"));
    }

    /**
     * Takes names and values in pairs; an odd count runs off the end of the array. Every value is
     * stored as a string, so nested JSON such as bookmark_ids or bookmark_content is sent as text.
     */
    private static String json(String... namesAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object.toString();
    }
}
