/*
 * Computes MD5 digests of strings and of files and renders them as hex through MCrypt.bytesToHex.
 * Failures are printed and returned as null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.crypt;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lower-case hex characters. The md5.txt checks compare them with equals, so
 * the values there must be lower case too.
 */
public class MD5 {

    /**
     * MD5 of the UTF-8 bytes of str. A null str is digested as "". Returns null on failure.
     */
    public static String stringMD5(String str) {
        if (str == null) {
            str = "";
        }
        try {
            // Each call gets its own MessageDigest, so concurrent calls do not share digest state.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes("UTF-8"));
            return MCrypt.bytesToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * MD5 of the file at the given absolute path. Returns null when the file cannot be read.
     */
    public static String fileMD5(String path) {
        // A null or empty path returns null without touching the file system.
        if (path == null || path.equals("")) {
            return null;
        }
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(path);
            // Reading in 8 KB chunks keeps memory use fixed, whatever the file size.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return MCrypt.bytesToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the file handle is released on success and on failure; when
            // the file is missing, it was never opened.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
