/*
 * Reads a whole file into memory and encodes it with Android's Base64. This class's own name hides
 * android.util.Base64, so that class is written out in full.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64 {

    /**
     * The Base64 text of a file's bytes, on one line (no line breaks), ready for a "data:" URL.
     *
     * @param path absolute path of the file
     * @throws IOException when the file cannot be read
     */
    public static String encodeFromFile(String path) throws IOException {
        InputStream is = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Loops until end of file, because one read may return fewer bytes than the buffer
            // holds.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
        } finally {
            is.close();
        }
    }
}
