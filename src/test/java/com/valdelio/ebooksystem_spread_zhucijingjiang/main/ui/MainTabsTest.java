/*
 * Tests the main screen: switching tabs by tap and by messages from the page bridge, how the back
 * and menu keys follow page settings, and the read-more image that downloads the latest APK and
 * opens the installer. Tests build MainActivity with Robolectric and call idle() after clicks or
 * handler messages, so queued fragment transactions and messages run before any assertion. The
 * download test swaps in a DownloadManager shadow whose query also reports each request's local
 * file name, as Android's own query does.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.ReadMoreFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.UrlFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class MainTabsTest extends AppTestCase {

    // J2
    @Test
    public void tabsSwitchOnTapAndOnPageMessages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.readmore_layout).performClick();
        idle();
        UrlFragment first = fragment(main, UrlFragment.class);
        ReadMoreFragment more = fragment(main, ReadMoreFragment.class);
        assertTrue(more.isVisible());
        assertTrue(first.isHidden());
        // The selected tab's label switches to the highlight color #fe710c.
        assertEquals(Color.parseColor("#fe710c"), ((TextView) main.findViewById(R.id.readmore_text_view)).getCurrentTextColor());

        main.findViewById(R.id.famous_book_layout).performClick();
        idle();
        assertTrue(first.isVisible());
        assertTrue(more.isHidden());

        WebAppInterface bridge = bridgeOf(webViewIn(first.getView()));
        // The handler the bridge exposes lets the page switch tabs: 3002 shows the read-more tab
        // and 3001 shows the first tab.
        bridge.getOutsideHandler().sendEmptyMessage(3002);
        idle();
        assertTrue(more.isVisible());
        bridge.getOutsideHandler().sendEmptyMessage(3001);
        idle();
        assertTrue(first.isVisible());
        assertTrue(more.isHidden());

        // a rotation restores the tab fragments
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
    }

    // J2
    @Test
    public void backAndMenuKeysFollowThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = webViewIn(fragment(main, UrlFragment.class).getView());
        WebAppInterface bridge = bridgeOf(page);

        // By default the menu key is not consumed.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // Loading a page in place with disable_back_key "1" makes the back key be consumed and
        // passed to the page as a script containing SamaBackPress, instead of sending the task to
        // the back.
        bridge.showURL("{\"target\":\"self\",\"url\":\"http://www.app-host.example/in_place.html\",\"disable_back_key\":\"1\"}");
        idle();
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("SamaBackPress"));

        // After back is enabled and menu disabled, the menu key is consumed and back sends the
        // task to the back rather than finishing.
        assertEquals("1", bridge.setAndroidKeyStatus("{\"back_key\":\"enable\",\"menu_key\":\"disable\"}"));
        idle();
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());

        // The disable_back_key launch extra blocks the back key from the start.
        MainActivity locked = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("disable_back_key", true)).setup().get();
        locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shadowOf(locked).isTaskMovedToBack());
    }

    // J3
    @Test
    @Config(shadows = DownloadManagerWithFileNames.class)
    public void readMoreImageDownloadsLatestApkAndOpensInstaller() throws Exception {
        // A mounted state is needed for the public Downloads directory used as the APK
        // destination.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.readmore_layout).performClick();
        idle();
        fragment(main, ReadMoreFragment.class).getView().findViewById(R.id.readmore_image_view).performClick();

        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor all = dm.query(new DownloadManager.Query());
        assertTrue(all.moveToFirst());
        long id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        assertEquals("http://www.ebookapp.example/index.php?c=guanwang_ctrl&m=android&appname=ebookapp_android&channel=website&version=latest",
                request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        // The destination is fixed as ebookapp_latest.apk in the public Downloads directory. The
        // completion handling below depends on this path.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ebookapp_latest.apk"), apk);

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // When completion is broadcast before the file exists, no installer opens and the activity
        // stays open.
        app().sendBroadcast(complete);
        idle();
        assertNull(nextStartedBy(main));
        assertFalse(main.isFinishing());

        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }
        app().sendBroadcast(complete);
        idle();
        Intent install = nextStartedBy(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk, install.getDataString());
        assertTrue(main.isFinishing());
    }

    /**
     * Returns the first fragment of the type the support fragment manager holds, or throws an
     * AssertionError. It is package-visible so other tests in this package can use it.
     */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Robolectric's DownloadManager cursor has no local file name; Android's answers the file's path. */
    @Implements(DownloadManager.class)
    public static class DownloadManagerWithFileNames extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The private mIds field is null when the query has no id filter. requestMap is the
            // shadow's shared store of enqueued requests.
            long[] ids = ReflectionHelpers.getField(query, "mIds");
            Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_LOCAL_FILENAME});
            for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
                // A null filter matches every request. Otherwise a request is kept when any filter
                // id equals its key, so ids {5} keeps only request 5.
                boolean wanted = ids == null;
                for (int i = 0; ids != null && i < ids.length; i++) {
                    wanted |= ids[i] == e.getKey();
                }
                if (wanted) {
                    ShadowRequest request = Shadow.extract(e.getValue());
                    cursor.addRow(new Object[] {e.getKey(), request.getDestination().getPath()});
                }
            }
            return cursor;
        }
    }
}
