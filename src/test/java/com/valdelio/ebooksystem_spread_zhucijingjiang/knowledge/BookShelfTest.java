/*
 * Tests the book shelf through the JavaScript bridge, mostly on the sample book that
 * BookFetchTest's helpers fetch from the stub server. Each test reads the JSON strings the bridge
 * returns for the book list, covers, records, search results and update status, and also checks
 * the files and stored metadata behind them. Book ids, metadata lookup and record queries are
 * imported statically from BookFetchTest, so both classes work on one sample book. The update
 * tests change the version the stub server advertises and set it back in finally blocks, because
 * that server state outlives a single test.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge;

import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.BOOK;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.UNKNOWN_BOOK;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.fetchSampleBook;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.ids;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.meta;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.openBridge;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.record;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.DataDeleteInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import stubserver.StubServer;

/**
 * Relies on AppTestCase for app(), waitUntil, request and nextStarted, which are called here
 * without qualification.
 */
public class BookShelfTest extends AppTestCase {

    // J12
    @Test
    public void bookListShowsFetchedBookWithCoverUntilRemoved() throws Exception {
        WebAppInterface bridge = openBridge();
        fetchSampleBook(bridge);
        JsonObject book = onlyBook(bridge, "0");
        assertEquals(BOOK, book.get("book_id").getAsString());
        assertEquals("完成", book.get("book_status").getAsString());
        assertEquals("1", book.get("book_avail").getAsString());
        assertEquals("1.0", book.get("cur_version").getAsString());
        // book_meta_json is a JSON document stored as a string inside the JSON row, so it has to
        // be parsed a second time.
        assertEquals("Sample Word Book", JsonParser.parseString(book.get("book_meta_json").getAsString())
                .getAsJsonObject().get("book_name").getAsString());
        String cover = bridge.getCoverSrc(BOOK);
        assertEquals(cover, book.get("book_cover").getAsString());
        // Only the directory is fixed, files dir plus knowledge_data/book_covers/<book id>/, so
        // the cover file's own name may change without breaking this.
        assertTrue(cover, cover.startsWith("file://" + app().getFilesDir() + "/knowledge_data/book_covers/" + BOOK + "/"));
        // Byte equality with the stub's PNG means the cover is stored exactly as the server sent
        // it, not re-encoded.
        assertArrayEquals(Files.readAllBytes(new File("stubs/book/" + BOOK + ".png").toPath()),
                Files.readAllBytes(new File(cover.substring("file://".length())).toPath()));
        // An unknown book gets the bundled default cover asset rather than an empty string.
        assertEquals("file:///android_asset/default_pages/default_book_cover.png", bridge.getCoverSrc(UNKNOWN_BOOK));
        assertEquals("[]", bridge.getBookList("1"));

        // The path is worked out from the metadata before removal, because the metadata may be
        // gone once the book is removed.
        File bookDir = new File(app().getFilesDir(), "knowledge_data/" + meta(BOOK).getDataStoragePath());
        assertTrue(new File(bookDir, "data/words.dat").exists());
        // The list is empty right after removal, while the files only go away later. So removal
        // from the list happens at once and file deletion runs in the background, which is why
        // there is a 10 second poll.
        assertEquals("1", bridge.removeLocalBooks(ids(BOOK)));
        assertEquals("[]", bridge.getBookList(""));
        waitUntil("book files deleted", () -> !bookDir.exists(), 10000);
        // A removed book answers "{}", the same as a book that was never fetched.
        assertEquals("{}", bridge.getData("{\"book_id\":\"" + BOOK + "\",\"query_id\":\"apple\"}"));
    }

    // J12
    @Test
    public void pendingDeletionIsReplayedAtStart() throws Exception {
        String id = "android_00000001";
        // The layout is knowledge_data/<id>_1/<id>, and the DataDeleteInfo below records the same
        // path relative to knowledge_data.
        File bookDir = new File(app().getFilesDir(), "knowledge_data/" + id + "_1/" + id);
        assertTrue(new File(bookDir, "data").mkdirs());
        // One byte of content keeps the directory from being empty, so the replay has to delete a
        // whole tree, not only an empty folder.
        Files.write(new File(bookDir, "data/index_0").toPath(), new byte[] {'x'});
        List<DataDeleteInfo> pending = new LinkedList<DataDeleteInfo>();
        pending.add(new DataDeleteInfo(id, KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE, id + "_1/" + id, true));
        KnowledgeManager.saveDeleteInfoList(app(), pending, true);

        // Only the saved delete list tells housekeeping about this book. The directory and the
        // list are polled separately, each with its own timeout.
        KnowledgeManager.startHouseKeeping(app());
        waitUntil("pending book deleted", () -> !bookDir.exists(), 10000);
        waitUntil("delete list emptied", () -> KnowledgeManager.getDeleteInfoList(app()).isEmpty(), 5000);
    }

    // J13
    @Test
    public void pageReadsAndSearchesRecordsOfFetchedBook() throws Exception {
        WebAppInterface bridge = openBridge();
        fetchSampleBook(bridge);
        assertEquals("She ate an apple.", record(bridge, BOOK, "apple").get("example").getAsString());
        // The batch call takes an object that maps the caller's keys to queries and answers with
        // the same keys, each holding a JSON string. A miss ("plum") still keeps its key, with the
        // value "{}". The "chapter_1" query shows that chapter records can be looked up as well as
        // words.
        JsonObject batch = JsonParser.parseString(bridge.getBatchShitData("{\"a\":{\"book_id\":\"" + BOOK
                + "\",\"query_id\":\"pear\"},\"b\":{\"book_id\":\"" + BOOK + "\",\"query_id\":\"chapter_1\"},"
                + "\"c\":{\"book_id\":\"" + BOOK + "\",\"query_id\":\"plum\"}}")).getAsJsonObject();
        assertEquals("pear", JsonParser.parseString(batch.get("a").getAsString()).getAsJsonObject().get("title").getAsString());
        assertEquals("Chapter 1: Fruit", JsonParser.parseString(batch.get("b").getAsString()).getAsJsonObject().get("title").getAsString());
        assertEquals("{}", batch.get("c").getAsString());

        // Reflection checks that searchData is exposed to page scripts. Calling it straight from
        // Java would still work if the annotation were missing.
        assertTrue(WebAppInterface.class.getMethod("searchData", String.class).isAnnotationPresent(JavascriptInterface.class));
        JsonArray found = JsonParser.parseString(bridge.searchData("red")).getAsJsonArray();
        assertEquals(1, found.size());
        assertEquals("adj. having the colour of blood.", found.get(0).getAsJsonObject().get("content").getAsString());
        // A term with no hits gives an empty JSON array, not "{}".
        assertEquals("[]", bridge.searchData("plum"));
        assertEquals("{}", bridge.getData("{\"book_id\":\"" + BOOK + "\",\"query_id\":\"plum\"}"));
        assertEquals("{}", bridge.getData("{\"book_id\":\"" + UNKNOWN_BOOK + "\",\"query_id\":\"apple\"}"));
    }

    // J8: a book kept in the app's assets opens its pages from there
    @Test
    public void assetBookPageOpensFromAssets() {
        WebAppInterface bridge = openBridge();
        // One entry points at an asset folder that exists and one at a folder that does not. Both
        // are saved as available, with asset storage.
        for (String[] book : new String[][] {{"asset_book", "default_pages/bookshelf"}, {"missing_asset_book", "no_such_folder"}}) {
            KnowledgeMeta meta = new KnowledgeMeta();
            meta.setDataId(book[0]);
            meta.setDataStorageType(KnowledgeDataDef.DataStorageType.DATA_STORAGE_APP_ASSETS);
            meta.setDataStoragePath(book[1]);
            meta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL);
            assertTrue(KnowledgeMetaManager.saveLocalMeta(app(), meta));
        }
        bridge.renderPage("{\"book_id\":\"asset_book\"}");
        assertEquals("file:///android_asset/default_pages/bookshelf/render/index.html", nextStarted().getStringExtra("url"));
        bridge.renderPage("{\"book_id\":\"missing_asset_book\"}");
        // A missing asset folder starts no activity at all, so nextStarted() returns null.
        assertNull(nextStarted());
    }

    // J14
    @Test
    public void checkDataUpdateMarksNewerVersion() throws Exception {
        WebAppInterface bridge = openBridge();
        fetchSampleBook(bridge);
        StubServer.clearRequests();
        StubServer.setBookVersion(BOOK, "1.1");
        try {
            // checkDataUpdate answers "1" straight away. The result reaches the stored metadata
            // later, which is why the test waits.
            assertEquals("1", bridge.checkDataUpdate("0"));
            waitUntil("update found", () -> meta(BOOK).getDataUpdateStatus()
                    == KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE, 10000);
        } finally {
            StubServer.setBookVersion(BOOK, "1.0");
        }
        KnowledgeMeta meta = meta(BOOK);
        // The check records the latest version and its notes but leaves the current version at
        // 1.0.
        assertEquals("1.0", meta.getCurVersion());
        assertEquals("1.1", meta.getLatestVersion());
        assertEquals("First release.", meta.getUpdateInfo());
        assertEquals("有更新", onlyBook(bridge, "").get("update_status").getAsString());
        JsonObject status = status(bridge, BOOK);
        assertEquals("有更新", status.get("update_status").getAsString());
        // The book stays available while an update is pending.
        assertEquals("1", status.get("book_avail").getAsString());
        assertEquals("GET", request("/common/android_data_version.json").method());
    }

    // J14
    @Test
    public void updateCheckSkipsOtherCategoryAndStoredResultsReadAsFinished() throws Exception {
        WebAppInterface bridge = openBridge();
        fetchSampleBook(bridge);
        StubServer.clearRequests();
        StubServer.setBookVersion(BOOK, "1.1");
        try {
            bridge.checkDataUpdate("1");
            bridge.checkDataUpdate("undefined");
            waitUntil("update found", () -> meta(BOOK).getDataUpdateStatus()
                    == KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE, 10000);
        } finally {
            StubServer.setBookVersion(BOOK, "1.0");
        }
        int versionListRequests = 0;
        for (StubServer.Request r : StubServer.requests()) {
            // Requests are matched by prefix because a query string may follow the path.
            versionListRequests += r.pathAndQuery().startsWith("/common/android_data_version.json") ? 1 : 0;
        }
        assertEquals(1, versionListRequests);

        String[][] results = {{"DATA_UPDATE_STATUS_UPDATE_SUCC", "更新成功"}, {"DATA_UPDATE_STATUS_UPDATE_FAIL", "更新失败"},
            {"DATA_UPDATE_STATUS_UPDATE_CANCEL", "更新取消"}};
        for (String[] result : results) {
            KnowledgeMeta meta = meta(BOOK);
            // valueOf takes the constant's name, so renaming an enum constant makes this throw
            // IllegalArgumentException.
            meta.setDataUpdateStatus(KnowledgeDataDef.DataUpdateStatus.valueOf(result[0]));
            // The status is written straight into the metadata store, so only the reading side is
            // tested: each stored result must show its own label in both the list and the status
            // reply.
            KnowledgeMetaManager.saveLocalMeta(app(), meta);
            assertEquals(result[1], onlyBook(bridge, "").get("update_status").getAsString());
            assertEquals(result[1], status(bridge, BOOK).get("update_status").getAsString());
        }
    }

    /**
     * Fails unless the category's list has exactly one entry, then returns that entry as an
     * object.
     */
    private static JsonObject onlyBook(WebAppInterface bridge, String category) {
        JsonArray books = JsonParser.parseString(bridge.getBookList(category)).getAsJsonArray();
        assertEquals(1, books.size());
        assertNotNull(books.get(0));
        return books.get(0).getAsJsonObject();
    }
}
