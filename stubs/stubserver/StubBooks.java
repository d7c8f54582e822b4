/*
 * Stand-in for the book data servers the app calls (book meta, download info, package download,
 * data version list and cover images). It holds the sample books in stubs/book: for each
 * <id>.json there is the package folder <id>/ and the cover <id>.png.
 * Plain Java only, so it runs in Robolectric test JVMs and outside Android.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The books the stand-in server holds, each with its package built at load time: an outer zip with
 * md5.txt and data_release.zip, the inner zip holding the book folder <id>/..., both encrypted
 * (zip standard encryption) with the book's data_encrypt_key.
 */
class StubBooks {

    /** Host and path the package of a book is served from (mapped to the server by the hosts file). */
    static final String PACKAGE_URL_PREFIX = "http://www.download-server.example/packages/";
    static final String PACKAGE_PATH_PREFIX = "/packages/";

    /** Host and path the cover of a book is served from. */
    static final String COVER_URL_PREFIX = "http://data.example/covers/";
    static final String COVER_PATH_PREFIX = "/covers/";

    /** File names the app looks for inside the outer zip (GetStuffFromRemoteTask, DataPackageAsyncTask). */
    private static final String MD5_FILENAME = "md5.txt";
    private static final String INNER_ZIP_FILENAME = "data_release.zip";

    /**
     * One held book.
     */
    static class Book {
        String dataId;
        /** Latest version; a test may raise it with StubServer.setBookVersion. */
        volatile String dataVersion;
        String dataCategory;
        String dataType;
        String completeBookId;
        String dataMeta;
        String updateInfo;
        String appVersionLow;
        String appVersionHigh;
        long releaseTime;

        /** Password of both zips (data_encrypt_key), made when the package is built. */
        String encryptKey;
        byte[] packageBytes;
        String packageMd5;
        byte[] coverBytes;

        String packageUrl() {
            return PACKAGE_URL_PREFIX + dataId + ".zip";
        }

        String coverUrl() {
            return COVER_URL_PREFIX + dataId + ".png";
        }

        /** Package size in whole MB, rounded up, as the app reads data_size. */
        long packageSizeInMB() {
            final long mb = 1024L * 1024L;
            return (packageBytes.length + mb - 1) / mb;
        }
    }

    private final Map<String, Book> books = new LinkedHashMap<String, Book>();

    /**
     * Loads every book described in bookDir and builds its package.
     */
    StubBooks(File bookDir) throws Exception {
        File[] metaFiles = bookDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (metaFiles == null || metaFiles.length == 0) {
            throw new IOException("no books in " + bookDir);
        }
        Arrays.sort(metaFiles);
        for (File metaFile : metaFiles) {
            Book book = loadBook(bookDir, metaFile);
            books.put(book.dataId, book);
        }
    }

    Book get(String dataId) {
        return dataId == null ? null : books.get(dataId);
    }

    Iterable<Book> all() {
        return books.values();
    }

    /**
     * Finds stubs/book: under the working directory (the project root in Maven runs), else above
     * the folder the server's classes were loaded from (target/classes -> project root).
     */
    static File findBookDir() {
        File fromWorkingDir = new File(System.getProperty("user.dir"), "stubs" + File.separator + "book");
        if (fromWorkingDir.isDirectory()) {
            return fromWorkingDir;
        }
        try {
            File dir = new File(StubBooks.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            while (dir != null) {
                File candidate = new File(dir, "stubs" + File.separator + "book");
                if (candidate.isDirectory()) {
                    return candidate;
                }
                dir = dir.getParentFile();
            }
        } catch (URISyntaxException | RuntimeException e) {
            // fall through
        }
        return fromWorkingDir;
    }

    private static Book loadBook(File bookDir, File metaFile) throws Exception {
        String text = new String(Files.readAllBytes(metaFile.toPath()), "UTF-8");
        JsonObject meta = JsonParser.parseString(text).getAsJsonObject();

        Book book = new Book();
        book.dataId = StubServer.string(meta, "data_id");
        book.dataVersion = StubServer.string(meta, "data_version");
        book.dataCategory = StubServer.string(meta, "data_category");
        book.dataType = StubServer.string(meta, "data_type");
        book.completeBookId = StubServer.string(meta, "complete_book_id");
        book.dataMeta = StubServer.string(meta, "data_meta");
        book.updateInfo = StubServer.string(meta, "update_info");
        book.appVersionLow = StubServer.string(meta, "app_version_low");
        book.appVersionHigh = StubServer.string(meta, "app_version_high");
        book.releaseTime = meta.has("data_release_time") ? meta.get("data_release_time").getAsLong() : 0L;

        File contentDir = new File(bookDir, book.dataId);
        if (!contentDir.isDirectory()) {
            throw new IOException("no package folder for book " + book.dataId + ": " + contentDir);
        }
        book.coverBytes = Files.readAllBytes(new File(bookDir, book.dataId + ".png").toPath());
        buildPackage(book, contentDir);
        return book;
    }

    /**
     * Packs the book folder the way the app unpacks it (KnowledgePackageManager.unpack twice):
     * inner data_release.zip with "<id>/..." entries, md5.txt with "<md5> data_release.zip", and
     * the outer zip holding both at its top level.
     */
    private static void buildPackage(Book book, File contentDir) throws Exception {
        byte[] keyBytes = new byte[8];
        new SecureRandom().nextBytes(keyBytes);
        StringBuilder key = new StringBuilder();
        for (byte b : keyBytes) {
            key.append(String.format("%02x", b));
        }
        book.encryptKey = key.toString();

        File workDir = Files.createTempDirectory("stubserver-" + book.dataId + "-").toFile();
        try {
            File innerDir = new File(workDir, "outer");
            innerDir.mkdirs();
            File innerZip = new File(innerDir, INNER_ZIP_FILENAME);
            new ZipFile(innerZip).addFolder(contentDir, zipParameters(book.encryptKey));

            File md5File = new File(innerDir, MD5_FILENAME);
            try (FileWriter writer = new FileWriter(md5File)) {
                writer.write(MD5.fileMD5(innerZip.getAbsolutePath()) + " " + INNER_ZIP_FILENAME + "\n");
            }

            File outerZip = new File(workDir, book.dataId + ".zip");
            ArrayList<File> outerFiles = new ArrayList<File>();
            outerFiles.add(md5File);
            outerFiles.add(innerZip);
            new ZipFile(outerZip).addFiles(outerFiles, zipParameters(book.encryptKey));

            book.packageBytes = Files.readAllBytes(outerZip.toPath());
            book.packageMd5 = MD5.fileMD5(outerZip.getAbsolutePath());
        } finally {
            try (Stream<Path> paths = Files.walk(workDir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Deflate (method 8, level 5) with standard zip encryption (method 0), as the app packs. A new
     * object for every zip, since zip4j keeps the folder path of addFolder in it.
     */
    private static ZipParameters zipParameters(String password) {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(8);
        parameters.setCompressionLevel(5);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(0);
        parameters.setPassword(password);
        return parameters;
    }

    /**
     * get_book_meta: the meta of every requested data_id this server holds (the app reads the
     * first); failure status 1 when none of them is held.
     */
    String bookMeta(Map<String, String> form) {
        JsonObject reply = new JsonObject();
        reply.addProperty("encrypt_method", 0);
        reply.addProperty("encrypt_key_type", 0);

        JsonArray metas = new JsonArray();
        JsonArray requested = requestedData(form);
        String error = requestError(form, requested);
        if (error == null) {
            for (JsonElement element : requested) {
                String dataId = StubServer.string(element.getAsJsonObject(), "data_id");
                Book book = get(dataId);
                if (book == null) {
                    error = "no book meta for data id: " + dataId;
                    continue;
                }
                JsonObject meta = new JsonObject();
                meta.addProperty("data_id", book.dataId);
                meta.addProperty("data_version", book.dataVersion);
                meta.addProperty("data_category", book.dataCategory);
                meta.addProperty("data_type", book.dataType);
                meta.addProperty("complete_book_id", book.completeBookId);
                meta.addProperty("data_meta", book.dataMeta);
                meta.addProperty("cover_src", book.coverUrl());
                metas.add(meta);
            }
        }

        if (metas.size() > 0) {
            reply.addProperty("status", 0);
            reply.addProperty("msg", "");
        } else {
            reply.addProperty("status", 1);
            reply.addProperty("msg", error);
        }
        reply.addProperty("data", new Gson().toJson(metas));
        return StubServer.toJson(reply);
    }

    /**
     * get_download_url: the download info of the first requested data_id, with the client's
     * version (data_version) echoed as data_version_cur; failure status 1 for a book not held.
     */
    String downloadInfo(Map<String, String> form) {
        JsonObject data = new JsonObject();
        JsonArray details = new JsonArray();
        JsonArray requested = requestedData(form);
        String error = requestError(form, requested);
        if (error == null) {
            JsonObject request = requested.get(0).getAsJsonObject();
            String dataId = StubServer.string(request, "data_id");
            Book book = get(dataId);
            if (book == null) {
                error = "no data for data id: " + dataId;
            } else {
                JsonObject detail = new JsonObject();
                detail.addProperty("data_id", book.dataId);
                detail.addProperty("need_update_app", needUpdateApp(book, form.get("app_version")));
                detail.addProperty("data_version_cur", StubServer.string(request, "data_version"));
                detail.addProperty("data_version_latest", book.dataVersion);
                detail.addProperty("download_url", book.packageUrl());
                detail.addProperty("data_encrypt_key", book.encryptKey);
                detail.addProperty("zip_md5", book.packageMd5);
                detail.addProperty("data_size", book.packageSizeInMB());
                detail.addProperty("data_release_time", book.releaseTime);
                details.add(detail);
            }
        }

        data.addProperty("status", error == null ? 0 : 1);
        data.addProperty("msg", error == null ? "" : error);
        data.add("update_info", details);

        JsonObject reply = new JsonObject();
        reply.addProperty("encrypt_method", 0);
        reply.addProperty("encrypt_key_type", 0);
        reply.addProperty("data", new Gson().toJson(data));
        return StubServer.toJson(reply);
    }

    /**
     * common/android_data_version.json: one JSON object per line, one line per held book.
     */
    String versionList() {
        StringBuilder sb = new StringBuilder();
        for (Book book : books.values()) {
            JsonObject line = new JsonObject();
            line.addProperty("data_id", book.dataId);
            line.addProperty("data_version", book.dataVersion);
            line.addProperty("app_version_low", book.appVersionLow);
            line.addProperty("app_version_high", book.appVersionHigh);
            line.addProperty("update_info", book.updateInfo);
            sb.append(StubServer.toJson(line)).append("\n");
        }
        return sb.toString();
    }

    /**
     * "1" when the app version is below app_version_low, "2" when above a non-empty
     * app_version_high, else "0".
     */
    private static String needUpdateApp(Book book, String appVersion) {
        if (book.appVersionLow != null && !book.appVersionLow.equals("")
                && compareVersion(appVersion, book.appVersionLow) < 0) {
            return "1";
        }
        if (book.appVersionHigh != null && !book.appVersionHigh.equals("")
                && compareVersion(appVersion, book.appVersionHigh) > 0) {
            return "2";
        }
        return "0";
    }

    /**
     * Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0.
     */
    static int compareVersion(String a, String b) {
        String[] as = a == null ? new String[0] : a.split("\\.");
        String[] bs = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? toInt(as[i]) : 0;
            int y = i < bs.length ? toInt(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Why a book request cannot be answered (encrypted, or naming no data_id), or null. */
    private static String requestError(Map<String, String> form, JsonArray requested) {
        if (!"0".equals(form.get("encrypt_method")) || !"0".equals(form.get("encrypt_key_type"))) {
            return "unsupported encrypt_method/encrypt_key_type";
        }
        if (requested == null || requested.size() == 0) {
            return "no data_id in request";
        }
        return null;
    }

    /** The form field data: [{"data_id":..,"data_version":..}], or null when absent or malformed. */
    private static JsonArray requestedData(Map<String, String> form) {
        String data = form.get("data");
        if (data == null || data.equals("")) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(data);
            return element.isJsonArray() ? element.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
