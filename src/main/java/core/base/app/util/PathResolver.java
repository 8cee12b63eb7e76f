package core.base.app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a picked file's Uri: the path of a file: Uri, or the data column that the
 * media store gives for a content: Uri; null when there is none.
 */
public class PathResolver {
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if (!"content".equals(uri.getScheme()))
            return null;
        String[] column = {MediaStore.MediaColumns.DATA};
        try (Cursor c = context.getContentResolver().query(uri, column, null, null, null)) {
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
