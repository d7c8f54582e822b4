/*
 * Runs one multipart POST per uploadFile call on its own thread. The worker checks the file,
 * builds the form head and tail in memory, streams the file between them with a fixed
 * Content-Length, then maps the HTTP outcome to a code. The only shared state is the singleton's
 * listener, which is read at every callback. So callbacks run on the worker thread, not the
 * caller's, and a listener set later also receives the events of uploads already running.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file as a multipart/form-data POST on a background thread and reports through
 * OnUploadProcessListener.
 *
 * onUploadDone(responseCode, message), where responseCode is the error code passed on to the
 * page (QAManager sends it as "error_code"):
 * - 0: success, message = the server's reply body;
 * - 1: the file does not exist, message = the path;
 * - 2: the server answered with a status other than 200, message = "http <status>: <body>";
 * - 3: the request failed, message = the exception text.
 */
public class UploadUtil {
    private static final String TAG = UploadUtil.class.getSimpleName();

    private static final int UPLOAD_SUCCESS_CODE = 0;
    private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 1;
    private static final int UPLOAD_SERVER_ERROR_CODE = 2;
    private static final int UPLOAD_REQUEST_ERROR_CODE = 3;

    /**
     * Multipart syntax needs CRLF line ends and boundary lines that start with two dashes.
     */
    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    private static final String CHARSET = "UTF-8";
    /**
     * Connect and read timeouts; hitting either one throws and is reported as code 3.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    /**
     * Created lazily by getInstance; the method lock keeps two threads from making two instances.
     */
    private static UploadUtil uploadUtil = null;

    private OnUploadProcessListener onUploadProcessListener = null;

    private UploadUtil() {
    }

    public static synchronized UploadUtil getInstance() {
        if (uploadUtil == null) {
            uploadUtil = new UploadUtil();
        }
        return uploadUtil;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
        this.onUploadProcessListener = onUploadProcessListener;
    }

    /**
     * Starts the upload and returns at once.
     *
     * @param filePath   absolute path of the file
     * @param fileKey    form field name of the file part
     * @param requestURL target URL
     * @param params     plain form fields sent before the file, may be null
     */
    public void uploadFile(Context context, final String filePath, final String fileKey, final String requestURL,
                           final Map<String, String> params) {
        // Each call starts a new thread, so several uploads can run at once, all reporting to the
        // same listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = filePath == null ? null : new File(filePath);
                // A directory or a missing path fails isFile; a null filePath gives the message
                // "file not exists: null".
                if (file == null || !file.isFile()) {
                    onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "file not exists: " + filePath);
                    return;
                }
                toUploadFile(file, fileKey, requestURL, params);
            }
        }).start();
    }

    private void toUploadFile(File file, String fileKey, String requestURL, Map<String, String> params) {
        // A random UUID as the boundary is practically never found inside the form values or the
        // file bytes.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        InputStream fileInput = null;
        try {
            // form fields and the file part's header
            StringBuilder head = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    head.append(PREFIX).append(boundary).append(LINE_END);
                    head.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"").append(LINE_END);
                    head.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
                    head.append(LINE_END);
                    // A null value is sent as an empty field rather than the text "null".
                    head.append(param.getValue() == null ? "" : param.getValue()).append(LINE_END);
                }
            }
            head.append(PREFIX).append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(fileKey)
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            head.append("Content-Type: application/octet-stream").append(LINE_END);
            head.append(LINE_END);
            byte[] headBytes = head.toString().getBytes(CHARSET);
            // The tail ends the file data with CRLF and closes the body with "--<boundary>--".
            byte[] tailBytes = (LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET);

            long fileSize = file.length();
            // Sizes reach the listener as int, so progress values cover files up to
            // Integer.MAX_VALUE bytes.
            if (onUploadProcessListener != null) {
                onUploadProcessListener.initUpload((int) fileSize);
            }

            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Declares the exact body length, so the body is streamed instead of buffered. If the
            // bytes written differ from it, for example because the file changed size in the
            // meantime, the connection throws and code 3 is reported.
            conn.setFixedLengthStreamingMode(headBytes.length + fileSize + tailBytes.length);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(headBytes);
            fileInput = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int uploaded = 0;
            int len;
            // The reported count is cumulative: a 20000-byte file read in full 8192-byte chunks
            // reports 8192, then 16384, then 20000.
            while ((len = fileInput.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                uploaded += len;
                if (onUploadProcessListener != null) {
                    onUploadProcessListener.onUploadProcess(uploaded);
                }
            }
            // The whole body, tail included, must be written and closed before getResponseCode
            // reads the reply.
            out.write(tailBytes);
            out.flush();
            out.close();

            int status = conn.getResponseCode();
            // Only 200 counts as success; any other status, 201 and 204 included, is reported as
            // code 2.
            if (status == HttpURLConnection.HTTP_OK) {
                onUploadDone(UPLOAD_SUCCESS_CODE, readAll(conn.getInputStream()));
            } else {
                // getErrorStream can be null when the error carries no body; readAll then gives an
                // empty body.
                String body = readAll(conn.getErrorStream());
                onUploadDone(UPLOAD_SERVER_ERROR_CODE, "http " + status + ": " + body);
            }
        } catch (Exception e) {
            Log.e(TAG, "upload failed: " + e.getMessage());
            // getMessage may be null, giving "upload failed: null". Exceptions thrown by a
            // listener callback inside the try also end up here.
            onUploadDone(UPLOAD_REQUEST_ERROR_CODE, "upload failed: " + e.getMessage());
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                // disconnect runs on every path, after the response has been read in full.
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole body is collected before decoding, so multi-byte UTF-8 characters split
            // across reads still decode correctly.
            return out.toString(CHARSET);
        } finally {
            is.close();
        }
    }

    private void onUploadDone(int responseCode, String message) {
        if (onUploadProcessListener != null) {
            onUploadProcessListener.onUploadDone(responseCode, message);
        }
    }

    /**
     * All three callbacks run on the upload thread; a listener that touches views must post to the
     * main thread itself.
     */
    public interface OnUploadProcessListener {
        /**
         * Called before sending, with the file size in bytes.
         */
        void initUpload(int fileSize);

        /**
         * Called while sending, with the number of file bytes sent so far.
         */
        void onUploadProcess(int uploadSize);

        /**
         * Called once at the end; see the class comment for the codes.
         */
        void onUploadDone(int responseCode, String message);
    }
}
