/*
 * Stand-in for every remote server the app calls (book meta, download, data version and cover
 * hosts, the account and charge server, the app update and feedback hosts, the channel log and
 * statistics hosts, the Qiniu upload host, ip.cn and the web pages the app opens). One HTTP server
 * on 127.0.0.1:80; the project's hosts file (hosts, at its root) maps the app's host names to it.
 * It answers by path and query whatever the host, from what it is sent and what it holds, and
 * records every request for tests.
 * Plain Java only (com.sun.net.httpserver), so it runs in Robolectric test JVMs and outside Android.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in server. Tests call start() (idempotent, one server per JVM), read and clear the
 * recorded requests, and may set the held app version, raise a book's version or mark a recharge
 * card paid.
 */
public final class StubServer {

    /** Address and port the app's URLs reach through the hosts file (the URLs name no port). */
    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 80;

    /** The sample book the server holds (stubs/book/android_00101112). */
    public static final String SAMPLE_BOOK_ID = "android_00101112";

    /**
     * Name of the daemon thread that owns a running server. A second copy of this class (another
     * Robolectric sandbox class loader in the same JVM) interrupts it to take the port over; the
     * interrupted owner stops its server.
     */
    private static final String OWNER_THREAD_NAME = "stubserver-owner";

    /** Host the held app's packages are served from (version_url). */
    private static final String APP_URL_PREFIX = "http://www.ebook-updates.example/apps/";

    /**
     * One recorded request.
     */
    public static final class Request {
        private final String method;
        private final String host;
        private final String pathAndQuery;
        private final Map<String, String> headers;
        private final byte[] body;

        Request(String method, String host, String pathAndQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.pathAndQuery = pathAndQuery;
            this.headers = headers;
            this.body = body;
        }

        /** "GET", "POST", ... */
        public String method() {
            return method;
        }

        /** The Host header as sent (may carry ":80"). */
        public String host() {
            return host;
        }

        /** Raw path plus "?" and raw query, e.g. "/qd.txt?qd=default&...". */
        public String pathAndQuery() {
            return pathAndQuery;
        }

        /** A request header (case-insensitive name), or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public byte[] body() {
            return body.clone();
        }

        /** The body as UTF-8 text. */
        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + host + pathAndQuery;
        }
    }

    private static HttpServer server = null;
    private static ExecutorService executor = null;
    private static Thread ownerThread = null;

    private static StubBooks books = null;
    private static StubPassport passport = null;

    private static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private static final List<String> feedbackMessages = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, byte[]> uploadedFiles = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /** The newest app the server holds (above the app's own versionCode 1 / "1.0"). */
    private static volatile int appVersionCode = 2;
    private static volatile String appVersionName = "1.1";
    private static volatile String appVersionDesc = "Faster book downloads.";

    private StubServer() {
    }

    // ------------------------------------------------------------------ test-facing API

    /**
     * Starts the server once per JVM (later calls do nothing): loads the books from stubs/book,
     * builds their packages, makes the RSA key pair and binds 127.0.0.1:80.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            if (books == null) {
                books = new StubBooks(StubBooks.findBookDir());
            }
            if (passport == null) {
                passport = new StubPassport();
            }
            stopServerOfOtherLoader();

            final HttpServer httpServer;
            try {
                httpServer = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
            } catch (BindException e) {
                throw new IllegalStateException("cannot bind " + ADDRESS + ":" + PORT
                        + " (another process holds it?)", e);
            }
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stubserver");
                thread.setDaemon(true);
                return thread;
            });
            httpServer.setExecutor(executor);
            httpServer.createContext("/", StubServer::handle);
            httpServer.start();
            server = httpServer;

            Thread owner = new Thread(() -> {
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    synchronized (StubServer.class) {
                        if (server == httpServer) {
                            stop();
                        }
                    }
                }
            }, OWNER_THREAD_NAME);
            owner.setDaemon(true);
            owner.start();
            ownerThread = owner;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /** Stops the server and frees the port. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        HttpServer httpServer = server;
        server = null;
        httpServer.stop(0);
        executor.shutdownNow();
        executor = null;
        if (ownerThread != null && ownerThread != Thread.currentThread()) {
            ownerThread.interrupt();
        }
        ownerThread = null;
    }

    /** A copy of the requests received since start or the last clearRequests(), oldest first. */
    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public static void clearRequests() {
        requests.clear();
    }

    /** The feedback_msg values posted to the feedback host, oldest first. */
    public static List<String> feedbackMessages() {
        synchronized (feedbackMessages) {
            return new ArrayList<String>(feedbackMessages);
        }
    }

    /** The bytes of a file uploaded to the upload host under the given key, or null. */
    public static byte[] uploadedFile(String key) {
        byte[] bytes = uploadedFiles.get(key);
        return bytes == null ? null : bytes.clone();
    }

    /** Sets the newest app the server holds (apps_update_ctrl, update_info.json, the APK URLs). */
    public static void setAppVersion(int versionCode, String versionName, String versionDesc) {
        appVersionCode = versionCode;
        appVersionName = versionName;
        appVersionDesc = versionDesc;
    }

    /** Sets the latest version of a held book (get_book_meta, get_download_url, version list). */
    public static synchronized void setBookVersion(String dataId, String version) {
        start();
        StubBooks.Book book = books.get(dataId);
        if (book == null) {
            throw new IllegalArgumentException("no such book: " + dataId);
        }
        book.dataVersion = version;
    }

    /**
     * For tests only: marks a recharge card paid; a recharge with it then adds score to the user's
     * balance once. Unmarked cards are answered as not paid.
     */
    public static synchronized void markCardPaid(String cardId, int score) {
        start();
        passport.markCardPaid(cardId, score);
    }

    // ------------------------------------------------------------------ request handling

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String pathAndQuery = query == null ? path : path + "?" + query;
            String host = exchange.getRequestHeaders().getFirst("Host");
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), String.join(", ", entry.getValue()));
            }
            requests.add(new Request(exchange.getRequestMethod(), host, pathAndQuery, headers, body));

            route(exchange, host == null ? "" : host, path, parseForm(query), body);
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", ("stub server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange, String host, String path, Map<String, String> query, byte[] body)
            throws Exception {
        String method = exchange.getRequestMethod();
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (path.equals("/index.php")) {
            String page = query.get("c") + "/" + query.get("m");
            Map<String, String> form = post ? parseForm(new String(body, StandardCharsets.UTF_8)) : query;
            switch (page) {
                case "book_meta_ctrl/get_book_meta":
                    if (post) {
                        sendJson(exchange, books.bookMeta(form));
                        return;
                    }
                    break;
                case "check_update_platform_ctrl/get_download_url":
                    if (post) {
                        sendJson(exchange, books.downloadInfo(form));
                        return;
                    }
                    break;
                case "apps_update_ctrl/get_update_info":
                    if (get) {
                        sendJson(exchange, appUpdateInfo(query));
                        return;
                    }
                    break;
                case "guanwang_ctrl/android":
                    if (get) {
                        String version = query.get("version");
                        if ("latest".equals(version) || appVersionName.equals(version)) {
                            send(exchange, 200, "application/vnd.android.package-archive", appPackage());
                        } else {
                            send(exchange, 404, "text/plain", "no such app version".getBytes(StandardCharsets.UTF_8));
                        }
                        return;
                    }
                    break;
                case "passportctrl/get_public_key":
                    if (get) {
                        sendJson(exchange, passport.publicKey());
                        return;
                    }
                    break;
                case "passportctrl/register":
                    if (post) {
                        sendJson(exchange, passport.register(form));
                        return;
                    }
                    break;
                case "passportctrl/login":
                    if (post) {
                        sendJson(exchange, passport.login(form));
                        return;
                    }
                    break;
                case "passportctrl/logout":
                    if (post) {
                        sendJson(exchange, passport.logout(form));
                        return;
                    }
                    break;
                case "passportctrl/get_user_info":
                    if (post) {
                        sendJson(exchange, passport.userInfo(form));
                        return;
                    }
                    break;
                case "chargectrl/recharge":
                    if (post) {
                        sendJson(exchange, passport.recharge(form));
                        return;
                    }
                    break;
                // Web pages the app opens in its WebViews (tabs, channels, user center).
                case "fast_show_ctrl/show_book":
                case "discovery_ctrl/eng_word_group_list":
                case "discovery_ctrl/index":
                case "discovery_ctrl/channel_list":
                case "bbs_ctrl/question_list_page":
                case "passportctrl/show_userinfo_page":
                case "salectrl/show_recharge_page":
                case "salectrl/show_verify_card_page":
                    if (get) {
                        sendPage(exchange, page);
                        return;
                    }
                    break;
                default:
                    notFound(exchange);
                    return;
            }
            methodNotAllowed(exchange);
            return;
        }

        if (path.startsWith(StubBooks.PACKAGE_PATH_PREFIX) && path.endsWith(".zip")) {
            StubBooks.Book book = books.get(path.substring(StubBooks.PACKAGE_PATH_PREFIX.length(), path.length() - 4));
            if (book == null) {
                notFound(exchange);
            } else if (!get) {
                methodNotAllowed(exchange);
            } else {
                sendRange(exchange, "application/zip", book.packageBytes);
            }
            return;
        }
        if (path.startsWith(StubBooks.COVER_PATH_PREFIX) && path.endsWith(".png")) {
            StubBooks.Book book = books.get(path.substring(StubBooks.COVER_PATH_PREFIX.length(), path.length() - 4));
            if (book == null) {
                notFound(exchange);
            } else if (!get) {
                methodNotAllowed(exchange);
            } else {
                send(exchange, 200, "image/png", book.coverBytes);
            }
            return;
        }

        switch (path) {
            case "/common/android_data_version.json":
                if (get) {
                    send(exchange, 200, "application/json; charset=utf-8", books.versionList().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                break;
            case "/update_info.json":
                if (get) {
                    sendJson(exchange, updateInfoJson());
                    return;
                }
                break;
            case "/feedback":
                if (post) {
                    sendJson(exchange, feedback(parseForm(new String(body, StandardCharsets.UTF_8))));
                    return;
                }
                break;
            case "/qd.txt":
                if (get) {
                    // channel log: the request is recorded; "qd" acknowledges a given channel
                    String qd = query.get("qd");
                    if (qd == null || qd.equals("")) {
                        send(exchange, 400, "text/plain", "no channel".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, "text/plain", "qd".getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
                break;
            case "/pv.gif":
                if (get) {
                    // statistics: the request is recorded; the answer is a 1x1 transparent GIF
                    send(exchange, 200, "image/gif", pixelGif());
                    return;
                }
                break;
            case "/":
                if (post && isMultipart(exchange)) {
                    upload(exchange, body);
                    return;
                }
                if (get && hostName(host).equals("ip.cn")) {
                    sendIpPage(exchange);
                    return;
                }
                notFound(exchange);
                return;
            default:
                if (path.startsWith("/apps/") && path.endsWith("-" + appVersionName + ".apk")) {
                    if (get) {
                        send(exchange, 200, "application/vnd.android.package-archive", appPackage());
                        return;
                    }
                    break;
                }
                if (path.startsWith("/webcast/site/entry/join-")) {
                    if (get) {
                        sendPage(exchange, "webcast");
                        return;
                    }
                    break;
                }
                notFound(exchange);
                return;
        }
        methodNotAllowed(exchange);
    }

    // ------------------------------------------------------------------ app update and feedback

    /**
     * apps_update_ctrl/get_update_info: the newest held app; version_url names its package.
     */
    private static String appUpdateInfo(Map<String, String> query) {
        String appName = query.get("appname");
        if (appName == null || appName.equals("")) {
            appName = "app";
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("version_code", String.valueOf(appVersionCode));
        reply.addProperty("version_name", appVersionName);
        reply.addProperty("version_desc", appVersionDesc);
        reply.addProperty("version_url", APP_URL_PREFIX + appName + "-" + appVersionName + ".apk");
        return toJson(reply);
    }

    /**
     * update_info.json (UpdateActivity, AppVersionInfo): the newest held app; versionNum is empty
     * when the held version code is 0 or less (no app held).
     */
    private static String updateInfoJson() {
        boolean held = appVersionCode > 0;
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", "0");
        reply.addProperty("errorMsg", "");
        reply.addProperty("versionNum", held ? String.valueOf(appVersionCode) : "");
        reply.addProperty("versionName", held ? appVersionName : "");
        reply.addProperty("versionDes", held ? appVersionDesc : "");
        return toJson(reply);
    }

    /**
     * feedback: records feedback_msg; errorCode "0" when a message is given, "-1" when empty.
     */
    private static String feedback(Map<String, String> form) {
        String message = form.get("feedback_msg");
        JsonObject reply = new JsonObject();
        if (message == null || message.trim().equals("")) {
            reply.addProperty("errorCode", "-1");
            reply.addProperty("errorMsg", "feedback_msg is empty");
        } else {
            feedbackMessages.add(message);
            reply.addProperty("errorCode", "0");
            reply.addProperty("errorMsg", "");
        }
        return toJson(reply);
    }

    /** The held app's package: a zip naming its version. */
    private static byte[] appPackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + appVersionCode + "\nversionName=" + appVersionName + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ upload (Qiniu form upload)

    /**
     * Multipart POST with a "file" part and a "token" field. Stores the file under its key (the
     * "key" field, else the file's Qiniu hash) and answers {"hash":..,"key":..}.
     */
    private static void upload(HttpExchange exchange, byte[] body) throws Exception {
        Matcher matcher = Pattern.compile("boundary=\"?([^\";]+)\"?")
                .matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!matcher.find()) {
            sendError(exchange, 400, "invalid multipart body");
            return;
        }
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        for (byte[] part : splitMultipart(body, matcher.group(1))) {
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
            if (headerEnd < 0) {
                continue;
            }
            String partHeaders = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, headerEnd + 4, part.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
            if (!name.find()) {
                continue;
            }
            if (name.group(1).equals("file")) {
                file = content;
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        String token = fields.get("token");
        // Any non-empty token is accepted here, and its signature, scope and deadline are never
        // checked; Qiniu rejects an upload token that fails those checks with a 401 error.
        if (token == null || token.equals("")) {
            sendError(exchange, 401, "token not specified");
            return;
        }
        if (file == null) {
            sendError(exchange, 400, "file not specified");
            return;
        }
        String hash = qiniuHash(file);
        String key = fields.get("key");
        if (key == null || key.equals("")) {
            key = hash;
        }
        uploadedFiles.put(key, file);
        JsonObject reply = new JsonObject();
        reply.addProperty("hash", hash);
        reply.addProperty("key", key);
        sendJson(exchange, toJson(reply));
    }

    /** Parts between "--boundary" lines, without their trailing CRLF. */
    private static List<byte[]> splitMultipart(byte[] body, String boundary) {
        List<byte[]> parts = new ArrayList<byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the boundary line
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int partEnd = next - 2; // CRLF before the next boundary
            if (partEnd >= partStart) {
                parts.add(Arrays.copyOfRange(body, partStart, partEnd));
            }
            start = next;
        }
        return parts;
    }

    /**
     * Qiniu's file hash: URL-safe Base64 of 0x16 + SHA-1 for files up to 4 MB, else of 0x96 +
     * SHA-1 over the SHA-1s of the 4 MB blocks.
     */
    private static String qiniuHash(byte[] data) throws Exception {
        final int block = 4 * 1024 * 1024;
        byte[] digest;
        byte prefix;
        if (data.length <= block) {
            digest = MessageDigest.getInstance("SHA-1").digest(data);
            prefix = 0x16;
        } else {
            MessageDigest all = MessageDigest.getInstance("SHA-1");
            for (int offset = 0; offset < data.length; offset += block) {
                MessageDigest one = MessageDigest.getInstance("SHA-1");
                one.update(data, offset, Math.min(block, data.length - offset));
                all.update(one.digest());
            }
            digest = all.digest();
            prefix = (byte) 0x96;
        }
        byte[] hash = new byte[digest.length + 1];
        hash[0] = prefix;
        System.arraycopy(digest, 0, hash, 1, digest.length);
        return Base64.getUrlEncoder().encodeToString(hash);
    }

    private static boolean isMultipart(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
    }

    // ------------------------------------------------------------------ pages

    /** A plain HTML page naming what was asked for. */
    private static void sendPage(HttpExchange exchange, String page) throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escapeHtml(page)
                + "</title></head>\n<body><h1>" + escapeHtml(page) + "</h1>\n<p>"
                + escapeHtml(exchange.getRequestURI().toString()) + "</p></body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** ip.cn: the caller's address in the page form WebUtil.getIP parses. */
    private static void sendIpPage(HttpExchange exchange) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String html = "<!DOCTYPE html>\n<html><body><p>IP: <code>" + ip + "</code>&nbsp;"
                + (exchange.getRemoteAddress().getAddress().isLoopbackAddress() ? "loopback" : "local network")
                + "</p></body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** GIF89a, 1x1, one transparent pixel. */
    private static byte[] pixelGif() {
        int[] bytes = {
                'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,
                0, 0, 0, 0xff, 0xff, 0xff,
                0x21, 0xf9, 4, 1, 0, 0, 0, 0,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0,
                2, 2, 0x44, 1, 0,
                0x3b};
        byte[] gif = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            gif[i] = (byte) bytes[i];
        }
        return gif;
    }

    // ------------------------------------------------------------------ responses

    /**
     * Sends content honouring a "Range: bytes=start-[end]" header (206 with Content-Range), else
     * all of it (200); Content-Length is always sent.
     */
    private static void sendRange(HttpExchange exchange, String contentType, byte[] content) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("^\\s*bytes=(\\d+)-(\\d*)\\s*$").matcher(range);
        if (matcher == null || !matcher.matches()) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(exchange, 200, contentType, content);
            return;
        }
        long start = Long.parseLong(matcher.group(1));
        long end = matcher.group(2).isEmpty() ? content.length - 1 : Math.min(Long.parseLong(matcher.group(2)), content.length - 1);
        if (start >= content.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        send(exchange, 206, contentType, Arrays.copyOfRange(content, (int) start, (int) end + 1));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String error) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        send(exchange, code, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void methodNotAllowed(HttpExchange exchange) throws IOException {
        send(exchange, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the body with its Content-Length (an empty body as Content-Length 0). */
    private static void send(HttpExchange exchange, int code, String contentType, byte[] content) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType);
        if (content.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A member of a JSON object as text; "" when it is missing or null. */
    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return (element == null || element.isJsonNull()) ? "" : element.getAsString();
    }

    /**
     * JSON text with every non-ASCII character written as a \\u escape, so the reply reads the
     * same whatever charset the client decodes it with.
     */
    static String toJson(JsonElement element) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(element);
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /** Decodes "a=1&b=2" (application/x-www-form-urlencoded, UTF-8); the first value of a name wins. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (text == null || text.equals("")) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.equals("")) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.putIfAbsent(name, value);
        }
        return form;
    }

    /** The host name of a Host header, without the port. */
    private static String hostName(String host) {
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase(Locale.ROOT);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Stops a server started by another copy of this class (another class loader in this JVM) by
     * interrupting its owner thread, so this copy can bind the port and keep its own state.
     */
    private static void stopServerOfOtherLoader() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(OWNER_THREAD_NAME) && thread.isAlive()) {
                thread.interrupt();
                thread.join(5000);
            }
        }
    }
}
