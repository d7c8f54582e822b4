/*
 * Turns an image uri from a picker or camera into a file path, choosing a rule by scheme and, for
 * document uris, by provider authority. When no specific rule gives a path, it queries the uri's
 * _data column, and every failure ends in null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ImageUtil {

    /**
     * The absolute file path of a picked or captured image.
     * - file: uris give their path.
     * - Documents from the media provider ("image:<id>") and from external storage
     *   ("primary:<relative path>") are resolved to their file.
     * - Other content: uris are looked up in their _data column.
     *
     * @return the path, or null when it cannot be found
     */
    public static String getPhotoPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A uri with no scheme is treated as a bare path. Any scheme other than file or content
        // gives null.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "<type>:<value>". Example: "image:42" splits into
            // ["image", "42"], and 42 is appended to the media store's external images uri.
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is mapped. Example: "primary:DCIM/a.jpg" gives the
                // external storage directory + "/DCIM/a.jpg"; other volumes give null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                long id = Long.parseLong(split[1]);
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, id));
            }
        }

        // Plain content uris, and document uris from other providers or without an id part, all go
        // to the _data lookup.
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // Only the first row is read. A null cursor or an empty result gives null, and so does
            // a missing column, because getColumnIndexOrThrow throws into the catch.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
