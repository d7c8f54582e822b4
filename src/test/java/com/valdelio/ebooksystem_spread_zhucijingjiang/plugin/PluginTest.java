/*
 * Drives the plugin list screen. The tests check which native library each row downloads through
 * DownloadManager, how download status appears in the row's progress text, and how an installed
 * library is removed. ShadowDownloadManager records the requests; a test sets a request's status
 * and then polls the row text with waitUntil, because the screen picks up status changes on its
 * own schedule. rowText and findText read freshly inflated rows, so what they see comes from
 * adapter state rather than from a view kept on screen.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

public class PluginTest extends AppTestCase {

    /**
     * Expected source for row 0; its armeabi-v7a segment matches the destination subfolder checked
     * below.
     */
    private static final String PDF_URL = "http://192.168.1.134:8000/armeabi-v7a/libmupdf.so";

    // J31
    @Test
    public void tapDownloadsTheLibrary() throws Exception {
        PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.pluginListView);
        // There are four plugin rows, and a row that has not been downloaded shows progress "0".
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("PDF支持", rowText(list, 0, R.id.pluginName));
        assertEquals("0", rowText(list, 0, R.id.pluginProgress));

        // The item view is inflated only to satisfy performItemClick; position 0 is what selects
        // the plugin.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDownloadManager downloads = downloads();
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(PDF_URL, shadowOf(request).getUri().toString());
        // The library is saved under plugins/armeabi-v7a in the app's external files directory,
        // the same place swipeMenuDeletesTheInstalledLibrary plants a file.
        assertEquals(new File(app().getExternalFilesDir(null), "plugins/armeabi-v7a/libmupdf.so").getAbsolutePath(),
                shadowOf(request).getDestination().getPath());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status maps to progress "100".
        waitUntil("progress 100", () -> rowText(list, 0, R.id.pluginProgress).equals("100"), 5000);
    }

    // J31
    @Test
    public void failedDownloadShowsMinusOne() throws Exception {
        PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.pluginListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A failed status maps to progress "-1".
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        waitUntil("progress -1", () -> rowText(list, 0, R.id.pluginProgress).equals("-1"), 5000);
    }

    // J31
    @Test
    public void swipeMenuDeletesTheInstalledLibrary() throws Exception {
        // Creating the file beforehand makes the screen treat row 0 as installed when it is built.
        File library = new File(app().getExternalFilesDir(null), "plugins/armeabi-v7a/libmupdf.so");
        // mkdirs returns false when the folder already exists, so an existing directory is
        // accepted too.
        assertTrue(library.getParentFile().mkdirs() || library.getParentFile().isDirectory());
        assertTrue(library.createNewFile());
        PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pluginListView);
        assertEquals("已安装", rowText(list, 0, R.id.pluginProgress));
        // Row 1 shows no delete action, so the action is not present before a long click.
        assertNull(findText(list.getAdapter().getView(1, null, list), "删除"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Clicking an installed row starts no new download.
        assertEquals(0, downloads().getRequestCount());

        // The long click must report the event as consumed, and it turns on the delete action for
        // row 0.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
        View delete = findText(list.getAdapter().getView(0, null, list), "删除");
        assertNotNull(delete);
        // The delete label's container must be visible, not merely present in the layout.
        assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());
        delete.performClick();
        assertFalse(library.exists());
        // After deletion the row falls back to the not-downloaded value "0".
        assertEquals("0", rowText(list, 0, R.id.pluginProgress));
    }

    // J31
    @Test
    public void pendingDownloadStillFinishesAndRemovedOneFails() throws Exception {
        PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.pluginListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Row 0 is left pending while a second download, request 1, starts for row 3.
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_PENDING);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // A download removed from DownloadManager shows up as failure, "-1", in its row.
        dm.remove(shadowOf(downloads().getRequest(1)).getId());
        waitUntil("removed download fails", () -> rowText(list, 3, R.id.pluginProgress).equals("-1"), 5000);

        // The pause gives the screen time to refresh; row 0 must still read "0", so a pending
        // status counts as neither finished nor failed.
        Thread.sleep(2000);
        assertEquals("0", rowText(list, 0, R.id.pluginProgress));
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitUntil("progress 100", () -> rowText(list, 0, R.id.pluginProgress).equals("100"), 5000);
    }

    // J31
    @Test
    public void unsupportedCpuLeavesFirstRowAndOthersStillDownload() throws Exception {
        // Only arm64-v8a is reported as supported, which excludes row 0's armeabi-v7a build.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.pluginListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // No request is made for a row whose build the CPU list excludes.
        assertEquals(0, downloads().getRequestCount());

        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // Row 3 still downloads its x86 build, which becomes the first recorded request.
        assertEquals("http://192.168.1.134:8000/x86/libmupdf.so", shadowOf(downloads().getRequest(0)).getUri().toString());
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitUntil("progress 100", () -> rowText(list, 3, R.id.pluginProgress).equals("100"), 5000);
    }

    private ShadowDownloadManager downloads() {
        // Shadow of the system DownloadManager, where the requests made by the screen are
        // recorded.
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row on each call, so the text
        // reflects current state.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly, or null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
