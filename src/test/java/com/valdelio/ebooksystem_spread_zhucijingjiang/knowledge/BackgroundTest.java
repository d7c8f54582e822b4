/*
 * Exercises background work: commands sent to KnowledgeDownloadService, pause, resume, cancel and
 * retry on a single Downloader thread, the repeating pull alarm and its broadcast receivers, and
 * an update download being counted as an update. Downloads go to StubServer, whose recorded
 * requests and headers are asserted. BeanHelper keeps one stored bean per pending download; tests
 * read a finished or cancelled download as an empty bean list for its title. Events captures
 * callback names in order so one list can assert a whole state sequence. Book setup and status
 * helpers come from BookFetchTest.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge;

import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.BOOK;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.fetchSampleBook;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.meta;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.openBridge;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.record;
import static com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.BookFetchTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Bean;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.BeanHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Conf;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Downloader;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.KnowledgeDownloadService;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote.KnowledgeMetaSaveReceiver;
import com.valdelio.ebooksystem_spread_zhucijingjiang.notification.pull.NotificationPullReceiver;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.AlarmManagerUtil;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

public class BackgroundTest extends AppTestCase {

    /**
     * Base URL for package downloads; StubServer records these requests under "/packages/" paths.
     */
    private static final String PACKAGES = "http://www.download-server.example/packages/";

    // J35
    @Test
    public void downloadServiceFetchesStartedPackage() throws Exception {
        mountStorage();
        StubServer.start();
        StubServer.clearRequests();
        ServiceController<KnowledgeDownloadService> service = Robolectric.buildService(KnowledgeDownloadService.class).create();
        // Pause and resume for a guid that has no download come first; they must leave the service
        // able to take the start command that follows.
        command(service, "pause_download", "guid", "nobody");
        command(service, "resume_download", "guid", "nobody");
        command(service, "start_download", "title", BOOK, "download_url", PACKAGES + BOOK + ".zip");
        // The bean list is null-checked and must become empty, not null, before the download
        // counts as finished and its bean removed.
        waitUntil("download finished", () -> {
            List<Bean> beans = BeanHelper.queryBeans(app(), BOOK);
            return beans != null && beans.isEmpty();
        }, 20000);

        // A fresh download still sends a Range header, starting at byte 0.
        assertEquals("bytes=0-", request("/packages/" + BOOK + ".zip").header("Range"));
        // Saved files are named with the title followed by "-", and exactly one must exist; its
        // zip entries are then listed to check the package is complete.
        File[] saved = new File(Conf.getSaveDir(app())).listFiles((dir, name) -> name.startsWith(BOOK + "-"));
        assertEquals(1, saved.length);
        List<String> names = new ArrayList<String>();
        for (Object header : new ZipFile(saved[0]).getFileHeaders()) {
            names.add(((FileHeader) header).getFileName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("md5.txt", "data_release.zip")));
    }

    // J35
    @Test
    public void downloadQueueKeepsOrderAndDropsCancelled() throws Exception {
        mountStorage();
        StubServer.start();
        StubServer.clearRequests();
        ServiceController<KnowledgeDownloadService> service = Robolectric.buildService(KnowledgeDownloadService.class).create();
        // Starting b, c and d and cancelling c all happen while this thread holds the BeanHelper
        // class monitor, so any code that synchronizes on that class waits until all four commands
        // are in.
        synchronized (BeanHelper.class) {
            command(service, "start_download", "title", "queue_a", "download_url", PACKAGES + BOOK + ".zip?queue_a");
            // Waiting for queue_a's request first puts it in flight, so the later titles have to
            // queue behind it.
            waitUntil("first download", () -> packageRequests().size() == 1, 10000);
            for (String title : new String[] {"queue_b", "queue_c", "queue_d"}) {
                command(service, "start_download", "title", title, "download_url", PACKAGES + BOOK + ".zip?" + title);
            }
            // queue_c is cancelled while still queued, so it must never reach the server.
            command(service, "cancel_download", "guid", "queue_c");
        }
        waitUntil("queue worked off", () -> packageRequests().size() == 3, 20000);
        // This extra pause gives a wrongly sent queue_c request time to be recorded before the
        // exact order is asserted.
        Thread.sleep(500);
        assertEquals(Arrays.asList("queue_a", "queue_b", "queue_d"), packageRequests());
    }

    // J35
    @Test
    public void pullAlarmAndBroadcastsReachReceivers() throws Exception {
        // The test schedules nothing itself, so the pull alarm must already have been set up when
        // the application started.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no pull alarm", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm repeats every 5 minutes and its PendingIntent targets
        // NotificationPullReceiver.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        Intent pull = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationPullReceiver.class.getName(), pull.getComponent().getClassName());

        // Firing the alarm, a screen-off broadcast and an explicit KnowledgeMetaSaveReceiver
        // broadcast are all delivered by idle(); the effect is read back from each receiver's log
        // tag.
        alarms.fireAlarm(alarm);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app().sendBroadcast(new Intent(app(), KnowledgeMetaSaveReceiver.class));
        idle();
        assertTrue(logged("NotificationPullReceiver").containsAll(Arrays.asList("[onPull] begin...", "[onScreenOff] begin...")));
        assertEquals(Arrays.asList("[onReceive] ... "), logged("KnowledgeMetaSaveReceiver"));

        // no save alarm was set: cancelling it leaves the pull alarm alone
        AlarmManagerUtil.cancelDataSaveBroadcast(app());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    // J35
    @Test
    public void appliedUpdateIsCountedAsUpdate() throws Exception {
        WebAppInterface bridge = openBridge();
        fetchSampleBook(bridge);
        StubServer.clearRequests();
        // Raising the stub's version to 1.1 makes the update check find an update; the finally
        // block restores 1.0 so later tests see the original version.
        StubServer.setBookVersion(BOOK, "1.1");
        try {
            bridge.checkDataUpdate("0");
            waitUntil("update found", () -> meta(BOOK).getDataUpdateStatus()
                    == KnowledgeDataDef.DataUpdateStatus.DATA_UPDATE_STATUS_UPDATE_HAS_UPDATE, 10000);
            // startDownload on a book that is already fetched is reported with the update
            // statistic, while the download statistic still records a start but never a success.
            assertEquals("1", bridge.startDownload(BOOK));
            waitUntil("update statistic", () -> request("/pv.gif?t=update&k=succ&v=1&book_id=" + BOOK + "&code=0") != null, 30000);
        } finally {
            StubServer.setBookVersion(BOOK, "1.0");
        }
        assertNotNull(request("/pv.gif?t=download&k=start&v=1&book_id=" + BOOK));
        assertNull(request("/pv.gif?t=download&k=succ&v=1&book_id=" + BOOK + "&code=0"));

        KnowledgeMeta meta = meta(BOOK);
        assertEquals("1.1", meta.getCurVersion());
        // After the update the version is 1.1, the update-status label shows no pending update,
        // and entries are still readable.
        assertEquals("无更新", status(bridge, BOOK).get("update_status").getAsString());
        assertEquals("1", status(bridge, BOOK).get("book_avail").getAsString());
        assertEquals("She ate an apple.", record(bridge, BOOK, "apple").get("example").getAsString());
    }

    // J35
    @Test
    public void pausedDownloadStaysPausedAndResumes() throws Exception {
        mountStorage();
        StubServer.start();
        final Downloader downloader = new Downloader(app());
        Bean bean = new Bean(BOOK, PACKAGES + BOOK + ".zip", BOOK, 0, 0, 0, null, "");
        // The listener pauses on the first start only; once "paused" is recorded, the start that
        // follows recovery() goes through.
        Events events = new Events() {
            @Override
            public void started(Bean b) {
                super.started(b);
                if (!names.contains("paused")) {
                    downloader.pause();
                }
            }
        };
        downloader.assignTask(bean, events);
        downloader.start();
        // The join times out while the thread waits paused, which is why it must still be active
        // afterwards.
        downloader.join(10000);
        // Exact order with no "downloading" entry, so the pause took effect before any progress
        // callback.
        assertEquals(Arrays.asList("ready", "started", "paused"), events.names);
        assertTrue(downloader.isPaused() && downloader.isActive());
        // A paused download keeps its stored bean, exactly one row for the title.
        assertEquals(1, BeanHelper.queryBeans(app(), BOOK).size());

        // After recovery the whole file must arrive: length equal to the total size and a valid
        // zip.
        downloader.recovery();
        waitUntil("resumed download finished", () -> events.names.contains("finished"), 10000);
        assertFalse(events.names.contains("failed"));
        assertEquals(bean.getTotalSize(), new File(bean.getSavePath()).length());
        assertTrue(new ZipFile(bean.getSavePath()).isValidZipFile());
    }

    // J35
    @Test
    public void failedAttemptIsRetriedAndCancelledDownloadIsNotStoredAgain() throws Exception {
        mountStorage();
        StubServer.start();
        StubServer.clearRequests();
        // Two cases: an existing package cancelled as soon as it starts, and a missing package
        // that is cancelled only after at least two requests prove a failed attempt was retried.
        // Both must end as canceled, never failed.
        for (final String url : new String[] {PACKAGES + BOOK + ".zip", PACKAGES + "missing.zip"}) {
            final Downloader downloader = new Downloader(app());
            Bean bean = new Bean("cancelled", url, "cancelled", 0, 0, 0, null, "");
            // The bean is stored up front, so the empty query at the end shows that cancelling
            // deletes it and does not store it again.
            BeanHelper.saveBean(app(), bean);
            Events events = new Events() {
                @Override
                public void started(Bean b) {
                    super.started(b);
                    downloader.cancel();
                }
            };
            downloader.assignTask(bean, events);
            downloader.start();
            if (url.endsWith("missing.zip")) {
                waitUntil("second attempt", () -> requestsTo("/packages/missing.zip").size() >= 2, 5000);
                downloader.cancel();
            }
            downloader.join(5000);
            // The downloader thread must have exited within the join timeout.
            assertFalse(downloader.isAlive());
            assertTrue(events.names.toString(), events.names.contains("canceled") && !events.names.contains("failed"));
            assertTrue(BeanHelper.queryBeans(app(), "cancelled").isEmpty());
        }
    }

    // J35
    @Test
    public void resumeFromServerIgnoringRangeStartsOver() throws Exception {
        mountStorage();
        StubServer.start();
        Bean bean = new Bean("cover", "http://data.example/covers/" + BOOK + ".png", "cover", 0, 10, 0, null, "");
        // A 10-byte partial file is placed at the path the downloader derives from the title and
        // creation time, so the download starts as a resume.
        File partial = new File(Conf.getSaveDir(app()), "cover-" + bean.getCreateTimeStr());
        assertTrue(partial.getParentFile().isDirectory() || partial.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(new byte[10]);
        }
        Events events = new Events();
        Downloader downloader = new Downloader(app());
        downloader.assignTask(bean, events);
        downloader.start();
        downloader.join(10000);
        assertTrue(events.names.contains("finished"));
        // The result must equal the stub file byte for byte, so the whole reply has to overwrite
        // the 10 stale bytes instead of being appended to them.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/book/" + BOOK + ".png").toPath()), Files.readAllBytes(partial.toPath())));
    }

    /** Records the names of the downloader's callbacks in order, each state once. */
    private static class Events implements Downloader.DownloadStatusListener {
        /**
         * Synchronized because callbacks arrive on the downloader thread while the test thread
         * reads the list.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Repeats are dropped, so several downloading callbacks, or a second start after resume,
         * leave only one entry each.
         */
        private void add(String name) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }

        public void ready(Bean bean) { add("ready"); }
        public void started(Bean bean) { add("started"); }
        public void downloading(Bean bean) { add("downloading"); }
        public void finished(Bean bean) { add("finished"); }
        public void failed(Bean bean, int errorCode, String errorMessageForDev, String errorMessageForUser) { add("failed"); }
        public void paused(Bean bean) { add("paused"); }
        public void resumed(Bean bean) { add("resumed"); }
        public void canceled(Bean bean) { add("canceled"); }
    }

    /**
     * Extras are key/value pairs in order; an odd count throws an ArrayIndexOutOfBoundsException
     * on the last key. startCommand is called with flags 0 and start id 1.
     */
    private static void command(ServiceController<KnowledgeDownloadService> service, String command, String... extras) {
        Intent intent = new Intent().putExtra("command", command);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Collects just the message text of every log line under the tag, in logged order.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Keeps only the queue test's requests, in arrival order, and returns each query string as the
     * title, so a request ending "zip?queue_b" yields "queue_b".
     */
    private static List<String> packageRequests() {
        List<String> titles = new ArrayList<String>();
        for (StubServer.Request r : StubServer.requests()) {
            if (r.pathAndQuery().startsWith("/packages/" + BOOK + ".zip?queue_")) {
                titles.add(r.pathAndQuery().substring(r.pathAndQuery().indexOf('?') + 1));
            }
        }
        return titles;
    }
}
