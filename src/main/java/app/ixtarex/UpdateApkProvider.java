/*
 * Exposes the downloaded update package through a content URI for the system installer to read.
 * Both openFile and query resolve the URI through UpdateDownloads.sharedFile, and every write
 * operation is refused with UnsupportedOperationException.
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

/** Serves the downloaded update APK read-only to the system installer. */
public final class UpdateApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is accepted; "w", "rw" or any other mode fails as if the file were
        // missing.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(UpdateDownloads.sharedFile(getContext(), uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = UpdateDownloads.sharedFile(getContext(), uri);
            // With no projection the single row carries the display name and size; requested
            // columns other than these stay null.
            String[] names = projection == null ? new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(names);
            Object[] values = new Object[names.length];
            for (int index = 0; index < names.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(names[index])) values[index] = "Ixtarex.apk";
                else if (OpenableColumns.SIZE.equals(names[index])) values[index] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // Returns null instead of an empty cursor when sharedFile cannot map the URI to a
            // file.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
