/*
 * Turns the Uri of a picked image into a file path. Media-provider documents are looked up in
 * MediaStore by their numeric id, download-provider documents by that id appended to the public
 * downloads Uri, file Uris give their path directly, and any other Uri is queried as it is. Each
 * lookup reads the DATA column of the first row and yields null when nothing is found.
 */
package com.peldatix.opera;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path of an image picked from the album.
 */
public class UriUtil {

    public static String handleImageBeforeKitKat(Intent data, Context context) {
        return getImagePath(context, data.getData(), null);
    }

    public static String handleImageOnKitKat(Intent data, Context context) {
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id has the form "type:number", so "image:42" gives "42".
                String id = docId.split(":")[1];
                return getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", id);
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // The download id must parse as a long, or the exception is caught and the
                    // method returns null below.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getImagePath(context, contentUri, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Documents from any other authority give null.
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getImagePath(context, uri, null);
    }

    private static String getImagePath(Context context, Uri uri, String selection, String... selectionArgs) {
        String path = null;
        // An empty varargs array becomes null selectionArgs, for queries with no "?". The cursor
        // is closed by try-with-resources.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs.length == 0 ? null : selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when there is no DATA column, and the catch turns
                // that into a null result.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
