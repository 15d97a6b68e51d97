/*
 * Turns the Uri of a picked image into a filesystem path, or returns null when none can be found.
 * A file Uri yields its own path. A document Uri is resolved by its authority. Any other content
 * Uri is looked up in the MediaStore DATA column.
 */
package com.selsatec.usuario.selsatec;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

// The file path behind an image picked from the gallery.
public class ImageFilePath {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The document id has the form "type:rest". For example, "primary:DCIM/a.jpg" gives
            // the relative path partes[1] = "DCIM/a.jpg", and "image:42" gives the media row id
            // 42. For downloads, partes[0] itself is parsed as a number.
            String[] partes = DocumentsContract.getDocumentId(uri).split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return Environment.getExternalStorageDirectory() + "/" + partes[1];
                case "com.android.providers.downloads.documents":
                    return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(partes[0])), null, null);
                case "com.android.providers.media.documents":
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{partes[1]});
            }
            // A document from any other authority has no known path.
            return null;
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null)) {
            // The try-with-resources block closes the cursor. A null cursor or an empty result
            // gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
