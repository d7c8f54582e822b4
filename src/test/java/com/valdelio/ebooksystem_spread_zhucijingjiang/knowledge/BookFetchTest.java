/*
 * Fetches a book through the WebAppInterface bridge exposed by the bookshelf web page: addToNative
 * for the temporary mode, startDownload for the normal mode, and the failure paths for a book the
 * server does not know. All of it runs against StubServer, whose recorded requests verify the
 * download-info POST, its host, the Range header and the statistics pings.
 * GetStuffFromRemoteTask's private runDownload is driven against a local HttpServer to check
 * resumed, chunked and failing transfers. LooperThread is checked to handle messages on its own
 * thread. The static helpers here are shared with BackgroundTest.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.GetStuffFromRemoteTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.LooperThread;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.ProgressInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

public class BookFetchTest extends AppTestCase {

    static final String BOOK = StubServer.SAMPLE_BOOK_ID;
    /**
     * An id the stub server has no package for, used for the failure paths.
     */
    static final String UNKNOWN_BOOK = "android_00000000";

    // J10
    @Test
    public void addToNativeFetchesBookInTempMode() throws Exception {
        WebAppInterface bridge = openBridge();
        StubServer.clearRequests();
        assertEquals("1", bridge.addToNative(BOOK));
        // Right after addToNative the book is reported but not yet available.
        assertEquals("0", status(bridge, BOOK).get("book_avail").getAsString());
        waitUntil("book fetched", () -> bridge.queryBookStatus(ids(BOOK)).contains("\"book_avail\":\"1\""), 30000);
        waitUntil("result statistic", () -> request("/pv.gif?t=download&k=succ&v=1&book_id=" + BOOK + "&code=1000") != null, 10000);
        // The cover path is set after the data becomes available, so it gets its own wait.
        waitUntil("cover stored", () -> meta(BOOK).getCoverImageLocalPath() != null, 10000);

        KnowledgeMeta meta = meta(BOOK);
        assertEquals(KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL, meta.getDataStatus());
        assertEquals("1.0", meta.getCurVersion());
        // The storage path is the id, an underscore and digits, then a slash and the id again.
        assertTrue(meta.getDataStoragePath(), meta.getDataStoragePath().matches(BOOK + "_\\d+/" + BOOK));
        assertNotNull(request("/pv.gif?t=download&k=start&v=1&book_id=" + BOOK));
        assertEquals("POST", request("/index.php?c=check_update_platform_ctrl&m=get_download_url").method());
        assertEquals("bytes=0-", request("/packages/" + BOOK + ".zip").header("Range"));
        assertEquals("n. a round fruit with red or green skin.", record(bridge, BOOK, "apple").get("content").getAsString());
    }

    // J10
    @Test
    public void unknownBookFailsAndSecondFetchIsRefused() throws Exception {
        WebAppInterface bridge = openBridge();
        StubServer.clearRequests();
        assertEquals("1", bridge.addToNative(UNKNOWN_BOOK));
        // A second addToNative while a fetch is still running is refused with "-2".
        assertEquals("-2", bridge.addToNative(BOOK));
        long end = System.currentTimeMillis() + 20000;
        // A book_avail of "-1" is checked by hand polling; afterwards the failed book vanishes
        // from both the status query and the book list.
        while (!bridge.queryBookStatus(ids(UNKNOWN_BOOK)).contains("\"book_avail\":\"-1\"")) {
            assertTrue("no failure shown", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        waitUntil("failure statistic", () -> request("/pv.gif?t=download&k=fail&v=1&book_id=" + UNKNOWN_BOOK
                + "&code=1&msg=getDataDownloadInfo-fail") != null, 10000);
        assertEquals("[]", bridge.queryBookStatus(ids(UNKNOWN_BOOK)));
        assertEquals("[]", bridge.getBookList(""));
    }

    // J11
    @Test
    public void startDownloadFetchesBookInNormalMode() throws Exception {
        WebAppInterface bridge = openBridge();
        StubServer.clearRequests();
        assertEquals("1", bridge.startDownload(BOOK));
        // Immediately after startDownload the status already reports the downloading state and no
        // availability.
        JsonObject early = status(bridge, BOOK);
        assertEquals("DATA_STATUS_DOWNLOAD_IS_DOWNING", early.get("book_status_name").getAsString());
        assertEquals("0", early.get("book_avail").getAsString());
        waitUntil("book available", () -> meta(BOOK).getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL, 10000);
        waitUntil("result statistic", () -> request("/pv.gif?t=download&k=succ&v=1&book_id=" + BOOK) != null, 10000);

        JsonObject done = status(bridge, BOOK);
        // The finished state is expected as the status label "完成" with detail "100".
        assertEquals("完成", done.get("book_status").getAsString());
        assertEquals("100", done.get("book_status_detail").getAsString());
        assertEquals("1", done.get("book_avail").getAsString());
        KnowledgeMeta meta = meta(BOOK);
        assertEquals("1.0", meta.getCurVersion());
        assertTrue(meta.getDataStoragePath(), meta.getDataStoragePath().matches(BOOK + "_\\d+/" + BOOK));
        StubServer.Request info = request("/index.php?c=check_update_platform_ctrl&m=get_download_url");
        // The download-info request must go to a host starting with "api.example", apart from the
        // package download host.
        assertTrue(info.host(), info.host().startsWith("api.example"));
        assertEquals("bytes=0-", request("/packages/" + BOOK + ".zip").header("Range"));
        assertEquals("n. a sweet fruit, narrow at the top and wide at the bottom.",
                record(bridge, BOOK, "pear").get("content").getAsString());
    }

    // J11
    @Test
    public void unknownBookEndsAsDownloadFailure() throws Exception {
        WebAppInterface bridge = openBridge();
        StubServer.clearRequests();
        assertEquals("1", bridge.startDownload(UNKNOWN_BOOK));
        waitUntil("failure", () -> meta(UNKNOWN_BOOK).getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, 20000);
        waitUntil("failure statistic", () -> request("/pv.gif?t=download&k=fail&v=1&book_id=" + UNKNOWN_BOOK
                + "&code=-1001&msg=fail_to_get_download_info") != null, 10000);

        JsonObject failed = status(bridge, UNKNOWN_BOOK);
        assertEquals("下载失败", failed.get("book_status").getAsString());
        assertEquals("0", failed.get("book_avail").getAsString());
        // Download info failed, so the package itself is never requested.
        assertNull(request("/packages/" + UNKNOWN_BOOK + ".zip"));
    }

    // J10: a resumed package download answered with the whole file (200) writes it from the
    // start, one without a length ends with its stream, and one that never completes fails at the
    // retry limit
    @Test
    public void packageDownloadRestartsOnWholeReplyAndFailsAtRetryLimit() throws Exception {
        // A fixed seed gives the same 100000 bytes on every run.
        byte[] body = new byte[100000];
        new Random(1).nextBytes(body);
        AtomicInteger replies = new AtomicInteger();
        AtomicReference<String> resumedRange = new AtomicReference<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/package.zip", exchange -> {
            // The first reply declares the full length but sends half, 50000 bytes, and closes,
            // which forces a retry with "bytes=50000-". The second reply is a 200 carrying the
            // whole body, so the task must start writing from byte 0 again for the file to equal
            // the body.
            boolean first = replies.getAndIncrement() == 0;
            if (!first) {
                resumedRange.set(exchange.getRequestHeaders().getFirst("Range"));
            }
            exchange.sendResponseHeaders(first ? 206 : 200, body.length);
            exchange.getResponseBody().write(body, 0, first ? body.length / 2 : body.length);
            exchange.close();
        });
        server.createContext("/chunked.zip", exchange -> {
            // Length 0 in sendResponseHeaders makes HttpServer send the body chunked with no
            // Content-Length, so the task has to read until the stream ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            KnowledgeManager km = KnowledgeManager.getInstance(app());
            km.curProgress = new ProgressInfo();
            GetStuffFromRemoteTask task = new GetStuffFromRemoteTask(app(), km, BOOK, "", null);
            // No sleep between retries and a limit of 3 keep the failing case short;
            // "/missing.zip" has no context, so HttpServer answers every attempt with 404.
            ReflectionHelpers.setField(task, "sleepTime", 0);
            ReflectionHelpers.setField(task, "downloadRetryNum", 3);
            String host = "http://www.download-server.example:" + server.getAddress().getPort();
            File file = new File(app().getCacheDir(), "package.zip");
            // runDownload returns 0 on success and -1 once the retry limit is reached.
            assertEquals(0, runDownload(task, host + "/package.zip", file));
            assertEquals("bytes=" + body.length / 2 + "-", resumedRange.get());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            File chunked = new File(app().getCacheDir(), "chunked.zip");
            assertEquals(0, runDownload(task, host + "/chunked.zip", chunked));
            assertArrayEquals(body, Files.readAllBytes(chunked.toPath()));
            assertEquals(-1, runDownload(task, host + "/missing.zip", new File(app().getCacheDir(), "missing.zip")));
        } finally {
            server.stop(0);
        }
    }

    // J11: the knowledge manager's looper thread handles the messages sent to its handler, and can
    // be made on a thread without a looper
    @Test
    public void looperThreadHandlesMessagesOnItself() throws Exception {
        AtomicReference<Thread> handledOn = new AtomicReference<Thread>();
        CountDownLatch handled = new CountDownLatch(1);
        AtomicReference<LooperThread> made = new AtomicReference<LooperThread>();
        // The LooperThread is constructed on a plain thread that has no Looper, so construction
        // must not depend on the calling thread's looper.
        Thread maker = new Thread(() -> made.set(new LooperThread(msg -> {
            handledOn.set(Thread.currentThread());
            handled.countDown();
        })));
        maker.start();
        maker.join();
        LooperThread looperThread = made.get();
        assertNotNull(looperThread);
        looperThread.start();
        looperThread.getLooperHandler().sendEmptyMessage(3001);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // The message must be handled on the LooperThread itself, not on the test thread or the
        // thread that constructed it.
        assertSame(looperThread, handledOn.get());
        // Quitting the looper lets the thread end.
        looperThread.getLooperHandler().getLooper().quit();
    }

    /**
     * Mounts storage, starts the stub server, opens the user center page and takes the bridge from
     * its WebView.
     */
    static WebAppInterface openBridge() {
        mountStorage();
        StubServer.start();
        return bridgeOf(webViewOf(openWebPage("file:///android_asset/default_pages/bookshelf/user_center.html")));
    }

    static void fetchSampleBook(WebAppInterface bridge) throws Exception {
        assertEquals("1", bridge.addToNative(BOOK));
        waitUntil("book fetched", () -> bridge.queryBookStatus(ids(BOOK)).contains("\"book_avail\":\"1\""), 30000);
        // meta may still be null while the fetch settles, so it is null-checked before reading the
        // cover path.
        waitUntil("cover stored", () -> meta(BOOK) != null && meta(BOOK).getCoverImageLocalPath() != null, 10000);
    }

    /**
     * Builds a JSON string array without escaping, so ids("a", "b") gives ["a","b"]; a comma is
     * added only once the builder holds more than "[".
     */
    static String ids(String... ids) {
        StringBuilder sb = new StringBuilder("[");
        for (String id : ids) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(id).append('"');
        }
        return sb.append("]").toString();
    }

    static JsonObject status(WebAppInterface bridge, String id) {
        JsonArray statuses = JsonParser.parseString(bridge.queryBookStatus(ids(id))).getAsJsonArray();
        // null when the bridge reports no status for the id.
        return statuses.size() == 0 ? null : statuses.get(0).getAsJsonObject();
    }

    /**
     * Queries one entry by book id and query id through the bridge's JSON request string and
     * parses the reply as an object.
     */
    static JsonObject record(WebAppInterface bridge, String id, String queryId) {
        return JsonParser.parseString(bridge.getData("{\"book_id\":\"" + id + "\",\"query_id\":\"" + queryId + "\"}"))
                .getAsJsonObject();
    }

    /**
     * runDownload is private, so it is called by reflection with the URL and the file path; its
     * int result is 0 or -1.
     */
    private static int runDownload(GetStuffFromRemoteTask task, String url, File file) {
        return ReflectionHelpers.callInstanceMethod(task, "runDownload",
                ReflectionHelpers.ClassParameter.from(String.class, url),
                ReflectionHelpers.ClassParameter.from(String.class, file.getPath()));
    }

    static KnowledgeMeta meta(String id) {
        List<KnowledgeMeta> metas = KnowledgeMetaManager.getLocalMeta(RuntimeEnvironment.getApplication(), id,
                KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
        // null when no local meta of the data-source type exists for the id.
        return metas == null || metas.isEmpty() ? null : metas.get(0);
    }
}
