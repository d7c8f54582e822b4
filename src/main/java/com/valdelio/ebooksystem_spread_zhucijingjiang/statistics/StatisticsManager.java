/*
 * Builds each event URL by appending URL-encoded fields to a fixed base URL and queues it for a
 * single daemon worker thread that issues it with WebUtil.httpGet. Book and download events put
 * the data id directly after the base URL. Download and update results add code and msg fields,
 * and every video event adds url and session_id. Some video events also add detail or rate.
 * Nothing is returned to the caller: encoding problems become empty values and request errors are
 * only logged.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.statistics;

import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Statistics sent as GET requests to the Def.Statistics URLs. Each call returns at once: the
 * request runs on a single background thread, in call order, and its failure is ignored.
 * Values are URL-encoded; extra fields are appended as "&name=value".
 */
public class StatisticsManager {
    private static final String TAG = StatisticsManager.class.getSimpleName();

    /**
     * One daemon thread serves every request, so requests never overlap and a slow one delays the
     * rest. Being a daemon, it does not hold up JVM shutdown.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "statistics");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void sendStaticsForAppStart() {
        send(Def.Statistics.urlForAppStart);
    }

    /**
     * Sent by MainActivity at most once a day.
     */
    public static void sendStaticsForMainTabShow() {
        send(Def.Statistics.urlForMainTabShow);
    }

    public static void sendStaticsForReadBook(String dataId, String pageType) {
        // Example: dataId "a b" and pageType "x" give base + "a+b&page_type=x". A null value
        // leaves the field empty, as "page_type=".
        send(Def.Statistics.urlForReadBook + encode(dataId)
                + "&page_type=" + encode(pageType));
    }

    public static void sendStaticsForStartDownload(String dataId) {
        send(Def.Statistics.urlForStartDownload + encode(dataId));
    }

    public static void sendStaticsForDownloadResult(String dataId, boolean succ, int resultCode, String resultMessage) {
        // succ only picks the base URL. The code and msg fields are built the same way for success
        // and failure.
        String url = succ ? Def.Statistics.urlForDownloadSucc : Def.Statistics.urlForDownloadFail;
        send(url + encode(dataId) + resultFields(resultCode, resultMessage));
    }

    public static void sendStaticsForUpdateResult(String dataId, boolean succ, int resultCode, String resultMessage) {
        String url = succ ? Def.Statistics.urlForUpdateSucc : Def.Statistics.urlForUpdateFail;
        send(url + encode(dataId) + resultFields(resultCode, resultMessage));
    }

    public static void sendStaticsForUserStartVideoPlay(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForUserStartVideoPlay + videoFields(videoUrl, sessionId));
    }

    public static void sendStaticsForVideoPlayerPrepared(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForVideoPlayerPrepared + videoFields(videoUrl, sessionId));
    }

    public static void sendStaticsForVideoPlaySucc(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForVideoPlaySucc + videoFields(videoUrl, sessionId));
    }

    public static void sendStaticsForVideoPlayFail(String videoUrl, String errorDetail, String sessionId) {
        send(Def.Statistics.urlForVideoPlayFail + videoFields(videoUrl, sessionId)
                + "&detail=" + encode(errorDetail));
    }

    public static void sendStaticsForVideoIsPlaying(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForVideoIsPlaying + videoFields(videoUrl, sessionId));
    }

    public static void sendStaticsForVideoBufferStart(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForVideoBufferStart + videoFields(videoUrl, sessionId));
    }

    public static void sendStaticsForVideoBufferEnd(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForVideoBufferEnd + videoFields(videoUrl, sessionId));
    }

    /**
     * @param rateInKbps the download rate in kb/s
     */
    public static void sendStaticsForVideoBufferDownloadRateChange(String videoUrl, int rateInKbps, String sessionId) {
        // rate is an int, so it is appended as plain digits without encoding.
        send(Def.Statistics.urlForVideoBufferDownloadRateChanged + videoFields(videoUrl, sessionId)
                + "&rate=" + rateInKbps);
    }

    public static void sendStaticsForUserStopVideoPlay(String videoUrl, String sessionId) {
        send(Def.Statistics.urlForUserStopVideoPlay + videoFields(videoUrl, sessionId));
    }

    private static String resultFields(int resultCode, String resultMessage) {
        // resultCode is appended as a decimal number, e.g. -1 gives "&code=-1"; only the message
        // goes through encode.
        return "&code=" + resultCode + "&msg=" + encode(resultMessage);
    }

    private static String videoFields(String videoUrl, String sessionId) {
        return "&url=" + encode(videoUrl) + "&session_id=" + encode(sessionId);
    }

    /**
     * null and an encoding exception both map to an empty string, so the field is sent as "name="
     * rather than the text "null". Example: "a&b" becomes "a%26b", so a value cannot start a new
     * field.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The URL is fully built on the caller's thread; only the HTTP request runs on the worker.
     */
    private static void send(final String url) {
        try {
            // execute can throw, for example RejectedExecutionException once an executor is shut
            // down. The outer catch keeps that from reaching the caller.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Catching here keeps one failed request from ending the task with an
                        // exception, so the worker goes on to the next queued request.
                        WebUtil.httpGet(url);
                    } catch (Exception e) {
                        Log.d(TAG, "statistics failed: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "statistics not sent: " + e.getMessage());
        }
    }
}
