/*
 * Static helpers for deleting, reading, copying and logging files, with assets opened through the
 * AssetManager. Reads and copies share copyStream, which moves data in 8192-byte chunks, and
 * readAll collects a stream into a byte array on top of it. The public methods catch their own
 * failures and report them as false or null, printing the stack trace. Every stream they open is
 * closed in a finally block through close.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Apart from readFromAssets and copyAssetsFileOrDir2, whose source paths are
 * relative to the assets root, every path is an absolute file system path.
 */
public class DataUtil {
    private static final String TAG = DataUtil.class.getSimpleName();

    /**
     * Deletes a file, or a directory with everything under it.
     *
     * @return true when nothing is left at path
     */
    public static boolean delete(String path) {
        if (path == null || path.equals("")) {
            return false;
        }
        return deleteFile(new File(path));
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A child's
     * failure is not reported by itself; it shows up as the parent's delete failing.
     */
    private static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // A path that was already gone counts as deleted: delete returns false, but exists is also
        // false, so the result is true.
        return file.delete() || !file.exists();
    }

    /**
     * The first n bytes of the file as text, one char per byte (ISO-8859-1), so every byte is
     * kept. Returns null when the file cannot be read.
     */
    public static String head(Context context, String path, int n) {
        // An n of 0 or less returns null rather than an empty string.
        if (path == null || path.equals("") || n <= 0) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            byte[] buffer = new byte[n];
            int total = 0;
            int len;
            // Example: for a 10-byte file, n = 4 gives 4 chars; n = 16 stops at end of file and
            // gives 10. The loop is needed because one read may return fewer bytes than asked.
            while (total < n && (len = is.read(buffer, total, n - total)) != -1) {
                total += len;
            }
            return new String(buffer, 0, total, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return null;
    }

    /**
     * Reads a whole asset, path relative to the assets root (e.g. "knowledge_data/x/meta.json").
     * Returns null when it cannot be read.
     */
    public static byte[] readFromAssets(Context context, String path) {
        if (context == null || path == null || path.equals("")) {
            return null;
        }
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return readAll(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return null;
    }

    /**
     * Reads a whole file from internal storage, by absolute path. Returns null when it cannot be
     * read.
     */
    public static byte[] readFromInternalStorageWithFilePath(Context context, String filePath) {
        // The context is not used, so this does exactly the same as the external storage reader.
        return readFromFile(filePath);
    }

    /**
     * Reads a whole file from external storage, by absolute path. Returns null when it cannot be
     * read.
     */
    public static byte[] readFromExternalStorageWithFilePath(Context context, String filePath) {
        return readFromFile(filePath);
    }

    private static byte[] readFromFile(String filePath) {
        if (filePath == null || filePath.equals("")) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            return readAll(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(is);
        }
        return null;
    }

    /**
     * Copies a file or directory to toPath. A directory's contents are copied into toPath
     * (created if missing). A file is copied to toPath, or into it when toPath is an existing
     * directory.
     *
     * @return true when everything was copied
     */
    public static boolean copyFileOrDir(String fromPath, String toPath) {
        if (fromPath == null || fromPath.equals("") || toPath == null || toPath.equals("")) {
            return false;
        }
        File from = new File(fromPath);
        if (!from.exists()) {
            return false;
        }
        File to = new File(toPath);
        // Example: copying /a/x.txt to the existing directory /b writes /b/x.txt. If /b does not
        // exist, the file is written at /b itself.
        if (from.isFile() && to.isDirectory()) {
            to = new File(to, from.getName());
        }
        try {
            return copy(from, to);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recursive worker. A directory is created at to if it is missing, and each child is copied
     * under the same name. A file overwrites to, and any missing parent directories are created
     * first.
     */
    private static boolean copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.exists() && !to.mkdirs()) {
                return false;
            }
            boolean ret = true;
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    // copy is called before && ret, so a failed child does not skip the remaining
                    // children, and the result is still false if any child failed.
                    ret = copy(child, new File(to, child.getName())) && ret;
                }
            }
            return ret;
        }
        File parent = to.getParentFile();
        // The mkdirs result is ignored. If the parent cannot be made, FileOutputStream throws, and
        // copyFileOrDir turns that into false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(from);
            os = new FileOutputStream(to);
            copyStream(is, os);
        } finally {
            close(is);
            close(os);
        }
        return true;
    }

    /**
     * Copies an asset file or directory (path relative to the assets root) to the absolute path
     * toPath. A directory's contents are copied into toPath.
     *
     * @return true when everything was copied
     */
    public static boolean copyAssetsFileOrDir2(Context context, String assetsPath, String toPath) {
        if (context == null || assetsPath == null || toPath == null || toPath.equals("")) {
            return false;
        }
        try {
            return copyAssets(context.getAssets(), assetsPath, new File(toPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean copyAssets(AssetManager assetManager, String assetsPath, File to) throws IOException {
        // list returns an empty array for a plain asset file, so only a non-empty listing is
        // treated as a directory. Anything with an empty listing is opened as a file.
        String[] children = assetManager.list(assetsPath);
        if (children != null && children.length > 0) {
            if (!to.exists() && !to.mkdirs()) {
                return false;
            }
            boolean ret = true;
            for (String child : children) {
                // The assets root is "" and gets no slash prefix. Example: child "data" of the
                // root gives "data", and its child "a.json" gives "data/a.json".
                String childPath = assetsPath.equals("") ? child : assetsPath + "/" + child;
                ret = copyAssets(assetManager, childPath, new File(to, child)) && ret;
            }
            return ret;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = assetManager.open(assetsPath);
            os = new FileOutputStream(to);
            copyStream(is, os);
        } finally {
            close(is);
            close(os);
        }
        return true;
    }

    /**
     * Logs the file, or the directory tree with each file's size, under the absolute path.
     *
     * @return false when nothing exists at path
     */
    public static boolean showFileOrDir(Context context, String path) {
        if (path == null || path.equals("")) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            Log.d(TAG, "[showFileOrDir()] not exists: " + path);
            return false;
        }
        showFile(file, "");
        return true;
    }

    /**
     * Directories are logged with a trailing separator before their children, and files with their
     * length in bytes. Each level adds two spaces of indent.
     */
    private static void showFile(File file, String indent) {
        if (file.isDirectory()) {
            Log.d(TAG, indent + file.getAbsolutePath() + File.separator);
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    showFile(child, indent + "  ");
                }
            }
        } else {
            Log.d(TAG, indent + file.getAbsolutePath() + " (" + file.length() + " bytes)");
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(is, out);
        return out.toByteArray();
    }

    /**
     * Flushes but never closes either stream; the caller owns and closes both.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        os.flush();
    }

    /**
     * Ignores null, and a failing close only prints its stack trace. This lets finally blocks call
     * it without an exception from close replacing the original one.
     */
    public static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
