/*
 * Drives the photo flow of the question page. The page asks the bridge for an album pick or a
 * camera shot, and the activity starts that activity for a result and then a crop activity. The
 * cropped bytes reach the page as a base64 data URL inside a javascript: call, and a later upload
 * posts them to the stub server, which answers through another javascript: call. Robolectric runs
 * none of the started activities, so the tests answer each step by hand with receiveResult, and
 * cropTo stands in for the crop screen. The photos are plain text bytes because only byte identity
 * is checked.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

public class PhotoUploadTest extends AppTestCase {

    /**
     * Set in openPage. A test that uses another activity has to reassign activity and webView,
     * because cropTo and awaitUploadAnswer read these fields.
     */
    private Activity activity;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void openPage() {
        StubServer.start();
        // Marks external storage as mounted, since the picked photos are written under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = openWebPage("http://www.qa-site.example/ask");
        webView = webViewOf(activity);
        page = bridgeOf(webView);
    }

    @Test
    public void albumPhotoIsCroppedHandedToThePageAndUploaded() throws Exception {
        // J20
        byte[] photo = "picked photo".getBytes(StandardCharsets.UTF_8);
        File picked = write(new File(app().getExternalFilesDir(null), "picked.jpg"), photo);
        // "ask" is the call id that the page callbacks echo back. A return of "1" means the album
        // request was started.
        assertEquals("1", page.openAlbum("ask", "cb"));
        IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QAManager.SELECT_PHOTO, album.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The picked file's URI comes back as the result data, as a gallery picker would return
        // it.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        byte[] cropped = "cropped photo".getBytes(StandardCharsets.UTF_8);
        cropTo(photo, cropped);
        // The callback arguments are the call id, status "0", an empty third argument and a PNG
        // data URL. NO_WRAP keeps newlines out of the JavaScript string literal.
        assertEquals("javascript:onGetImageFinish('ask','0','','data:image/png;base64," + Base64.encodeToString(cropped, Base64.NO_WRAP) + "')",
                shadowOf(webView).getLastLoadedUrl());

        assertEquals("1", page.uploadImage("{\"call_id\":\"ask\",\"token\":\"upload-token\"}", "cb"));
        String prefix = "javascript:onUploadImageFinish('ask','0','";
        String js = awaitUploadAnswer();
        assertTrue(js, js.startsWith(prefix));
        // The JSON reply sits between the prefix and the closing "')", so those last two
        // characters are cut off.
        JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 2));
        // The stub returns the stored bytes under the reply's key. Matching the cropped bytes
        // shows the crop result was uploaded, not the original photo.
        assertArrayEquals(cropped, StubServer.uploadedFile(reply.getString("key")));
    }

    @Test
    public void cameraPhotoIsCroppedAndAnUploadWithoutTokenIsRefused() throws Exception {
        assertEquals("1", page.openCam("ask", "cb"));
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QAManager.TAKE_PHOTO, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] shot = "camera photo".getBytes(StandardCharsets.UTF_8);
        // The camera is given a content URI. The test finds the file behind it through the DATA
        // column and writes the shot there, then answers with null data, because the image lives
        // in that output file.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor row = app().getContentResolver().query(output, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            write(new File(row.getString(0)), shot);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        byte[] cropped = "cropped camera photo".getBytes(StandardCharsets.UTF_8);
        cropTo(shot, cropped);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(Base64.encodeToString(cropped, Base64.NO_WRAP) + "')"));

        StubServer.clearRequests();
        // An argument that is not JSON is refused at once with "0".
        assertEquals("0", page.uploadImage("call_id=ask", "cb"));
        // A JSON argument without a token is accepted. The upload is then rejected, reported as
        // status "2" with the HTTP 401 text, yet a POST still reaches the upload host.
        page.uploadImage("{\"call_id\":\"ask\"}", "cb");
        String js = awaitUploadAnswer();
        assertTrue(js, js.startsWith("javascript:onUploadImageFinish('ask','2','http 401: "));
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.method().equals("POST") && r.host().startsWith("upload.qiniu.com")));
    }

    @Test
    public void photoForMainScreenPageReturnsToThatPage() throws Exception {
        // J20 from the first tab's page of the main screen
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = webViewOf(activity);
        byte[] photo = "tab photo".getBytes(StandardCharsets.UTF_8);
        File picked = write(new File(app().getExternalFilesDir(null), "tab.jpg"), photo);
        bridgeOf(webView).openAlbum("tab", "cb");
        IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        byte[] cropped = "cropped tab photo".getBytes(StandardCharsets.UTF_8);
        cropTo(photo, cropped);
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl()
                .startsWith("javascript:onGetImageFinish('tab','0','','data:image/png;base64,"));
    }

    /**
     * Must run right after the photo result, because it takes the next activity started for a
     * result. It checks that the crop input is the photo file, writes the cropped bytes to the
     * "output" URI, then answers OK.
     */
    private void cropTo(byte[] photo, byte[] cropped) throws Exception {
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QAManager.CROP_PHOTO, crop.requestCode);
        assertArrayEquals(photo, Files.readAllBytes(new File(crop.intent.getData().getPath()).toPath()));
        write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), cropped);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private String awaitUploadAnswer() throws Exception {
        waitUntil("upload answer", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onUploadImageFinish"), 10000);
        Matcher escaped = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(shadowOf(webView).getLastLoadedUrl());
        StringBuffer js = new StringBuffer();
        while (escaped.find()) {
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read as a
            // group reference or escape by appendReplacement.
            escaped.appendReplacement(js, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escaped.group(1), 16))));
        }
        return escaped.appendTail(js).toString();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parent directories. An existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
