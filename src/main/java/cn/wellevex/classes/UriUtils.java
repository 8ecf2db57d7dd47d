/*
 * Resolves a Uri to a filesystem path by its scheme or provider. File Uris give their path
 * directly, external-storage documents are mapped under the storage root, and other content Uris
 * are asked for their _data column. Any error is logged and yields null.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * The file path behind a picked file's Uri, or null when it has none.
 */
public class UriUtils
{
    private static String tag = "UriUtils";

    public static String getPath(Context context, Uri uri)
    {
        String path = null;
        try
        {
            if ("file".equalsIgnoreCase(uri.getScheme()))
            {
                path = uri.getPath();
            }
            else if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            {
                // Document ids read "primary:<path below the storage root>".
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                // The limit of 2 keeps any later colons inside the path part. Ids of other volumes
                // leave path null.
                if ("primary".equalsIgnoreCase(split[0]))
                {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if ("content".equalsIgnoreCase(uri.getScheme()))
            {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                if (cursor != null)
                {
                    // A provider without a _data column throws here; the catch below logs it and
                    // null is returned.
                    if (cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            Logs.addLog(tag, e);
        }
        return path;
    }
}
