/*
 * Gives other apps read-only access to PNG and GPX files kept in a "nest-share" folder under the
 * app cache directory. Every URI must carry exactly one path segment naming the file. openFile and
 * query both resolve that segment through file(), which rejects bad names and files that do not
 * exist. query reports only display name and size. insert, update and delete always throw.
 */
package app.ixtarex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class NestShareProvider extends ContentProvider {
    /**
     * The name pattern has no slash, and only one segment is allowed, so the resolved path always
     * sits directly inside nest-share. Throwing instead of returning null lets openFile fail with
     * the standard exception, which query turns into a null cursor.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[a-zA-Z0-9._-]{1,160}")
                || (!name.endsWith(".png") && !name.endsWith(".gpx"))) throw new FileNotFoundException();
        File f = new File(getContext().getCacheDir(), "nest-share/" + name);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }
    public boolean onCreate() { return true; }
    public String getType(Uri uri) {
        // The type depends only on how the whole URI string ends, so any URI not ending in ".png"
        // is reported as GPX, even one that file() would reject.
        return uri.toString().endsWith(".png") ? "image/png" : "application/gpx+xml";
    }
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode "r" is accepted; "w", "rw" and similar fail as if the file were missing.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
        File f = file(uri);
        // Requested columns other than display name and size stay null in the single row.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
        } catch (FileNotFoundException e) { return null; }
    }
    /**
     * Shared files cannot be deleted, inserted or updated through the provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
