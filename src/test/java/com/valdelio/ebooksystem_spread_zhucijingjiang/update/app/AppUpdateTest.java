/*
 * Covers the app update path. The web bridge reports whether an update exists, and an alert screen
 * offers it. Accepting queues a DownloadManager request, whose id is kept in the "download"
 * preferences under apk_id. A download-complete broadcast for that id leads to an install intent
 * only when the archive's signature matches the installed app. The tests set up the platform
 * through Robolectric shadows: network type, an installer activity with a matching intent filter,
 * download status, and package info for the app and the downloaded archive. The test that skips
 * useOwnUpdater sees has_update "0" and no request to the update controller path.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;

public class AppUpdateTest extends AppTestCase {

    private static final String PAGE = "http://www.ebookportal.example/settings";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The first test checks that the download request made from the server's offer uses this exact
     * URL, so it must match what StubServer offers for version 2.
     */
    private static final String HELD_APK = "http://www.ebook-updates.example/apps/zaxue_zhucijingjiang_android-1.1.apk";

    @Test
    public void offeredUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // J21
        StubServer.start();
        // Version code 2 with name "1.1"; the alert text joins them as "1.1-2" alongside the
        // description.
        StubServer.setAppVersion(2, "1.1", "Faster book downloads.");
        useOwnUpdater();
        setNetwork(app(), ConnectivityManager.TYPE_WIFI, "WIFI");
        Activity web = openWebPage(PAGE);
        assertEquals("{\"has_update\":\"1\"}", bridgeOf(webViewOf(web)).checkAppUpdate());
        // checkAppUpdate returns at once, while the alert is started later, so the test polls for
        // up to 10 seconds.
        waitUntil("update alert", () -> shadowOf(web).peekNextStartedActivity() != null, 10000);
        Intent offer = nextStartedBy(web);
        assertEquals(UpdateAlertActivity.class.getName(), componentOf(offer));

        Activity alert = Robolectric.buildActivity(UpdateAlertActivity.class, offer).setup().get();
        String shown = ((TextView) alert.findViewById(R.id.update_desc_text_view)).getText().toString();
        assertTrue(shown, shown.contains("1.1-2") && shown.contains("Faster book downloads."));
        long id = download(alert);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(HELD_APK, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        // Registered before the completion broadcast, so the ACTION_VIEW install intent has an
        // activity to resolve to.
        registerInstaller();
        // "0a0b" is also the signature finishDownload gives the installed app, so the archive
        // matches and installation proceeds.
        finishDownload(id, "0a0b");
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The install intent carries the DownloadManager content URI for the file, which is why
        // the installer's filter uses the content scheme.
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
    }

    @Test
    public void ignoredVersionAndMissingDownloadsProviderOfferNoUpdate() throws Exception {
        StubServer.start();
        StubServer.setAppVersion(2, "1.1", "Faster book downloads.");
        setNetwork(app(), ConnectivityManager.TYPE_WIFI, "WIFI");
        Activity web = openWebPage(PAGE);
        // Cleared after the page opens, so the loop below inspects only requests caused by
        // checkAppUpdate.
        StubServer.clearRequests();
        assertEquals("{\"has_update\":\"0\"}", bridgeOf(webViewOf(web)).checkAppUpdate());
        for (StubServer.Request request : StubServer.requests()) {
            assertFalse(request.pathAndQuery().contains("apps_update_ctrl"));
        }

        // The alert is built straight from offer(), without a server check, then dismissed with
        // the ignore button.
        Activity alert = Robolectric.buildActivity(UpdateAlertActivity.class, offer()).setup().get();
        alert.findViewById(R.id.update_ignore_btn).performClick();
        assertTrue(alert.isFinishing());
        // -1 marks that the listener has not been called yet; the wait ends when any status
        // arrives.
        final int[] status = {-1};
        UpdateAgent.setUpdateListener((updateStatus, info) -> status[0] = updateStatus);
        UpdateAgent.update(web);
        waitUntil("update check", () -> status[0] != -1, 10000);
        assertEquals(UpdateStatus.NO, status[0]);
        assertNull(nextStartedBy(web));
    }

    @Test
    public void downloadNotSignedLikeTheAppIsNotInstalled() throws Exception {
        useOwnUpdater();
        long id = download(Robolectric.buildActivity(UpdateAlertActivity.class, offer()).setup().get());
        registerInstaller();
        // "0c0d" differs from the installed "0a0b", so the signature check fails.
        finishDownload(id, "0c0d");
        // The first broadcast names a different download id and is ignored. The second names the
        // real one but fails the signature check, so nothing starts either way.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertNull(nextStarted());
    }

    /**
     * Builds the alert intent directly, with an UpdateResponse for version "2" pointing at
     * HELD_APK.
     */
    private Intent offer() {
        return new Intent(app(), UpdateAlertActivity.class)
                .putExtra("update_response", new UpdateResponse("2", "1.1", "Faster book downloads.", HELD_APK));
    }

    /**
     * Accepting the offer must finish the alert and leave the request id in the "download"
     * preferences; -1 comes back if no id was saved.
     */
    private long download(Activity alert) {
        alert.findViewById(R.id.update_ok_btn).performClick();
        assertTrue(alert.isFinishing());
        return alert.getSharedPreferences("download", Context.MODE_PRIVATE).getLong("apk_id", -1);
    }

    /**
     * Marks the request successful and gives the installed app the signature "0a0b". It then
     * registers archive package info carrying the given signature for the file path stored in the
     * DownloadManager row. The completion handler compares these two signature sets.
     */
    private void finishDownload(long id, String signature) {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = new Signature[] {new Signature(signature)};
        try (Cursor row = dm.query(new DownloadManager.Query().setFilterById(id))) {
            row.moveToFirst();
            pm.setPackageArchiveInfo(row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)), archive);
        }
    }

    /**
     * The filter matches ACTION_VIEW with the default category, a content URI and the APK MIME
     * type, the same shape as the install intent checked in the first test.
     */
    private void registerInstaller() throws Exception {
        installPackage("com.android.packageinstaller");
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        pm.addIntentFilterForActivity(installer, filter);
    }
}
