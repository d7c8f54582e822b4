/*
 * Exercises the video screens and the playback statistics they send. Each test builds a player
 * activity from an intent carrying the address. It then drives the shadowed VideoView callbacks by
 * hand (prepared, completion, error) and checks toasts, finishing and player state. Statistics are
 * requests to the stub server's /pv.gif path, and waitForVideoEvents polls them for the expected k
 * values, since they arrive asynchronously. The custom and list screens wrap the VideoView in a
 * container reached through player, while the system-player screen exposes it by id.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.custom.FullScreenVideoActivityWithSystemMediaPlayer;
import com.valdelio.ebooksystem_spread_zhucijingjiang.mediaplay.vitamio.VitamioListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class VideoTest extends AppTestCase {

    private static final String VIDEO = "http://www.study-app.example/video/lesson1.mp4";

    // J32
    @Test
    public void playbackStatisticsReachTheServer() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class, videoIntent(VIDEO)).setup().get();
        // Shadow of the actual VideoView inside the buffer container.
        ShadowVideoView player = shadowOf(player(screen.findViewById(R.id.buffer)));
        assertEquals(VIDEO, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The new MediaPlayer instances only satisfy the listener signatures; what is checked is
        // the screen's reaction to each callback.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        // Completion alone closes the screen.
        assertTrue(screen.isFinishing());
        waitForVideoEvents("user_start_play", "player_prepared", "play_in_progress", "play_complete");
        String session = null;
        for (StubServer.Request request : StubServer.requests()) {
            if (request.pathAndQuery().startsWith("/pv.gif?t=video_play")) {
                assertTrue(request.pathAndQuery(), request.pathAndQuery().contains("&url=" + Uri.encode(VIDEO)));
                // The greedy pattern strips everything up to the last session_id parameter,
                // leaving its value as the id.
                String id = request.pathAndQuery().replaceAll(".*&session_id=", "");
                // Every statistics request of one playback must carry the same session id as the
                // first one seen.
                assertTrue(session == null || session.equals(id));
                session = id;
            }
        }
    }

    // J32
    @Test
    public void playErrorAndBackKeyAreReported() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class, videoIntent(VIDEO)).setup().get();
        // Back is pressed before the error, which is why user_stop_play is expected alongside
        // play_fail.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowVideoView player = shadowOf(player(screen.findViewById(R.id.buffer)));
        // what is MEDIA_ERROR_UNKNOWN while extra is MEDIA_ERROR_IO (-5); the toast and the detail
        // both name the extra and its code.
        player.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("视频播放错误(文件或网络IO异常, 错误码-5)", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        waitForVideoEvents("user_stop_play", "play_fail");
        // The address is compared in its encoded form, as the request carries it.
        assertTrue(StubServer.requests().toString().contains("k=play_fail&url=" + Uri.encode(VIDEO)));
        assertTrue(StubServer.requests().toString().contains("&detail=MEDIA_ERROR_IO__-5"));
    }

    // J32
    @Test
    public void emptyVideoAddressIsRefused() {
        // An empty address shows a toast and never reaches the player, so no URI is set.
        FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class, videoIntent("")).setup().get();
        assertEquals("未找到视频地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player(screen.findViewById(R.id.buffer))).getVideoURIString());

        ShadowToast.reset();
        // Built with no intent at all, the list screen takes the same refusal path.
        VitamioListActivity list = Robolectric.buildActivity(VitamioListActivity.class).setup().get();
        assertEquals("未找到视频地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player(list.findViewById(R.id.vitamio_list_video_view))).getVideoURIString());
    }

    // J32
    @Test
    public void systemPlayerPlaysAndReportsFailure() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        ActivityController<FullScreenVideoActivityWithSystemMediaPlayer> controller = Robolectric.buildActivity(
                FullScreenVideoActivityWithSystemMediaPlayer.class, videoIntent(VIDEO)).setup();
        FullScreenVideoActivityWithSystemMediaPlayer screen = controller.get();
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.video_view));
        // This screen sets a path rather than a URI on the player.
        assertEquals(VIDEO, player.getVideoPath());
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The loading indicator is hidden once the player reports prepared.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.video_loading_progress).getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // A full pause-to-resume cycle must leave the player resumed, not stopped.
        controller.pause().stop().restart().start().resume();
        assertEquals(ShadowVideoView.RESUME, player.getCurrentVideoState());

        // Here extra is 0, and the toast and detail name what instead, MEDIA_ERROR_SERVER_DIED
        // with code 100; compare the -5 case in playErrorAndBackKeyAreReported.
        player.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals("视频播放错误(MediaPlayer异常, 错误码100)", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        waitForVideoEvents("player_prepared", "play_fail");
        assertTrue(StubServer.requests().toString().contains("&detail=MEDIA_ERROR_SERVER_DIED__100"));
    }

    // J32
    @Test
    public void vitamioListPlaysTheUrl() {
        // The list screen reads the key url, while the full-screen screens read video_url.
        Intent intent = new Intent().putExtra("url", VIDEO);
        VitamioListActivity screen = Robolectric.buildActivity(VitamioListActivity.class, intent).setup().get();
        ShadowVideoView player = shadowOf(player(screen.findViewById(R.id.vitamio_list_video_view)));
        assertEquals(VIDEO, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertFalse(screen.isFinishing());
    }

    private static Intent videoIntent(String url) {
        return new Intent().putExtra("video_url", url);
    }

    private static VideoView player(View vitamioVideoView) {
        // Relies on the container's first child being the VideoView; the cast fails otherwise.
        return (VideoView) ((ViewGroup) vitamioVideoView).getChildAt(0);
    }

    private static void waitForVideoEvents(final String... expected) throws Exception {
        // The label lists the expected events, so a timeout shows what was awaited.
        waitUntil("video statistics " + List.of(expected), () -> {
            List<String> events = new ArrayList<String>();
            for (StubServer.Request request : StubServer.requests()) {
                if (request.pathAndQuery().startsWith("/pv.gif?t=video_play&v=1&k=")) {
                    // Keeps only the k value; a query starting k=play_fail&url= yields play_fail.
                    events.add(request.pathAndQuery().replaceAll("^/pv.gif\\?t=video_play&v=1&k=([a-z_]+).*$", "$1"));
                }
            }
            // containsAll ignores order, repeats and extra events, so only the presence of each
            // expected kind is checked.
            return events.containsAll(List.of(expected));
        }, 10000);
    }
}
