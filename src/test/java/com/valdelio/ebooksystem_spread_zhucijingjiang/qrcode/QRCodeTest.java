/*
 * Runs the QR-code flow end to end under Robolectric. Codes are drawn by the app's own create
 * screen, handed to the scan screen as if the camera had returned them, and each started intent is
 * then followed into the result screen or web-page screen. The book case needs StubServer running
 * and the sample book installed before scanning, because the result list and the page path come
 * from that book's data. The failure cases check status text, empty lists and toasts instead of
 * started screens.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.create.ui.QRCodeCreateActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result.BookQRCodeScanResultActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result.ScanResultManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.Bookmark;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.BookmarkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class QRCodeTest extends AppTestCase {

    // J30
    @Test
    public void bookCodeBookmarksAndOpensThePage() throws Exception {
        // StubServer must be up before fetchSampleBook, since the book download goes through it.
        StubServer.start();
        fetchSampleBook();

        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // The numeric path segment matches the book id "android_00101112" seen in get_args below.
        // The last segment "apple" becomes the single result item, the bookmark name and the
        // query_id.
        scanPicture(scan, qrImage("http://vendor.example/sao/00101112/apple"));
        // The scan screen does not show results itself; it starts the result screen. Building that
        // screen from this same intent gives it the scan's extras.
        Intent shown = nextStartedBy(scan);
        assertEquals(BookQRCodeScanResultActivity.class.getName(), componentOf(shown));

        BookQRCodeScanResultActivity result = Robolectric.buildActivity(BookQRCodeScanResultActivity.class, shown).setup().get();
        assertEquals("http://vendor.example/sao/00101112/apple", ((TextView) result.findViewById(R.id.scan_result_text)).getText().toString());
        assertNotNull(((ImageView) result.findViewById(R.id.scan_result_qrcode_image)).getDrawable());
        ListView items = (ListView) result.findViewById(R.id.scan_result_item_list);
        // Only "apple" was asked for, so the adapter holds exactly one row.
        assertEquals(1, items.getAdapter().getCount());
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("apple", ((TextView) row.findViewById(R.id.qr_scan_result_book_item_text)).getText().toString());

        // One click does two things: it saves a progress bookmark and it starts the web page. Both
        // are checked after the click returns.
        items.performItemClick(row, 0, 0);
        // The query filters by book, progress type and the name "apple", so a size of one shows
        // this click wrote one bookmark.
        List<Bookmark> bookmarks = BookmarkManager.queryBookmarks(app(), StubServer.SAMPLE_BOOK_ID, null,
                UserDataDef.BookmarkType.BOOKMARK_TYPE_PROGRESS, "apple");
        assertEquals(1, bookmarks.size());
        assertEquals("{\"query_id\":\"apple\"}", bookmarks.get(0).bookmarkContent);
        assertEquals("apple", bookmarks.get(0).bookmarkName);
        Intent page = nextStartedBy(result);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(page));
        String url = page.getStringExtra("url");
        // The URL must point at render/index.html inside the installed book and the file must
        // exist, which holds only once fetchSampleBook has finished.
        assertTrue(url, url.startsWith("file://") && url.endsWith("/render/index.html"));
        assertTrue(url, new File(Uri.parse(url).getPath()).exists());
        // get_args joins the book id and the scanned query id into one query string for the local
        // page.
        assertEquals("?book_id=android_00101112&query_id=apple", page.getStringExtra("get_args"));
        // A book page asks for auto_refresh true, while a plain web code asks for false.
        assertTrue(page.getBooleanExtra("auto_refresh", false));

        // ScanResultManager is a shared instance. Asking for the unknown query "pear" gives null,
        // while its cache keeps the "apple" items under book id, then query id.
        ScanResultManager results = ScanResultManager.getInstance(app());
        assertNull(results.getScanResultItems(StubServer.SAMPLE_BOOK_ID, "pear"));
        // Reads a private field by its name, so renaming dataQueryMap breaks this line.
        Map<String, Map<String, List<?>>> cached = ReflectionHelpers.getField(results, "dataQueryMap");
        assertEquals(1, cached.get(StubServer.SAMPLE_BOOK_ID).get("apple").size());
    }

    // J30
    @Test
    public void webCodeOpensThePage() throws Exception {
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        scanPicture(scan, qrImage("http://www.study-app.example/index.php?c=discovery_ctrl&m=index"));
        // A web code starts its page later than a book code does, so the test polls for up to 5
        // seconds before taking the intent.
        waitUntil("web page", () -> shadowOf(scan).peekNextStartedActivity() != null, 5000);
        Intent page = nextStartedBy(scan);
        assertEquals(CommonWebPageActivity.class.getName(), componentOf(page));
        assertEquals("http://www.study-app.example/index.php?c=discovery_ctrl&m=index", page.getStringExtra("url"));
        // The default passed here is true, so getting false shows the extra was set to false.
        assertEquals(false, page.getBooleanExtra("auto_refresh", true));
    }

    // J30
    @Test
    public void codesThatLeadNowhere() throws Exception {
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        TextView status = (TextView) scan.findViewById(R.id.qrcode_scan_status_text);

        // A book number with no installed data still opens the result screen. It passes no
        // scan_result_items extra, and the list comes up empty.
        scanPicture(scan, qrImage("http://vendor.example/sao/99999999/apple"));
        Intent shown = nextStartedBy(scan);
        assertEquals(BookQRCodeScanResultActivity.class.getName(), componentOf(shown));
        assertNull(shown.getParcelableArrayListExtra("scan_result_items"));
        BookQRCodeScanResultActivity result = Robolectric.buildActivity(BookQRCodeScanResultActivity.class, shown).setup().get();
        assertEquals(0, ((ListView) result.findViewById(R.id.scan_result_item_list)).getAdapter().getCount());

        // Text that is not a supported URL starts nothing. Instead the status line shows a fixed
        // prefix followed by the scanned text.
        scanPicture(scan, qrImage("just some words"));
        assertEquals("不支持的二维码: just some words", status.getText().toString());

        // An all-white picture holds no code, so the status changes to the not-recognised message.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        scanPicture(scan, blank);
        assertEquals("未能识别图片中的二维码", status.getText().toString());
        // After the two failed scans, no screen is waiting to be started from the scan screen.
        assertNull(nextStartedBy(scan));

        // With empty input, the create button only shows a toast and leaves the image view without
        // a drawable.
        QRCodeCreateActivity create = Robolectric.buildActivity(QRCodeCreateActivity.class).setup().get();
        create.findViewById(R.id.qrcode_create_button).performClick();
        assertEquals("请输入要生成二维码的文字", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) create.findViewById(R.id.qrcode_create_image)).getDrawable());
    }

    /**
     * Mounts storage, asks KnowledgeManager for the sample book, then polls for up to 60 seconds.
     * The book counts as installed only when its data-source meta reports DATA_STATUS_AVAIL and a
     * data path exists. Both conditions are needed because the page check later reads files from
     * that path.
     */
    private void fetchSampleBook() throws Exception {
        mountStorage();
        final KnowledgeManager knowledgeManager = KnowledgeManager.getInstance(app());
        // getOneBook returning true only means the request was accepted; installing continues in
        // the background, hence the wait below.
        assertTrue(knowledgeManager.getOneBook(app(), StubServer.SAMPLE_BOOK_ID));
        waitUntil("sample book installed", () -> {
            List<KnowledgeMeta> metas = KnowledgeMetaManager.getLocalMeta(app(), StubServer.SAMPLE_BOOK_ID,
                    KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
            return metas != null && metas.size() > 0 && metas.get(0).getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL
                    && knowledgeManager.getDataPathById(app(), StubServer.SAMPLE_BOOK_ID) != null;
        }, 60000);
    }

    /**
     * Builds a fresh create screen for each code, so scans always decode pictures made by the
     * app's own encoder. The cast assumes the create screen sets a BitmapDrawable.
     */
    private Bitmap qrImage(String text) {
        QRCodeCreateActivity create = Robolectric.buildActivity(QRCodeCreateActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.qrcode_create_input)).setText(text);
        create.findViewById(R.id.qrcode_create_button).performClick();
        return ((BitmapDrawable) ((ImageView) create.findViewById(R.id.qrcode_create_image)).getDrawable()).getBitmap();
    }

    /**
     * Clicking the camera button starts an image capture for a result. Robolectric records that
     * start both in the for-result queue and in the plain started queue. The for-result entry
     * supplies the intent to answer, and the plain entry is used to check the action. The answer
     * is RESULT_OK with the bitmap in the "data" extra, the shape of a thumbnail capture result.
     */
    private static void scanPicture(QRCodeScanActivity scan, Bitmap picture) {
        scan.findViewById(R.id.qrcode_scan_camera_button).performClick();
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStartedBy(scan).getAction());
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }
}
