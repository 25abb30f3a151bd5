/*
 * Serves one JPEG from the cache directory under a single fixed content URI, for reading by other
 * apps. uri and file give the two sides of that mapping; selected matches only that exact URI, so
 * any other URI gets null or FileNotFoundException. The authority is the package name plus
 * ".portrait-camera". insert, update and delete always throw.
 */
package bg.galtavan.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PortraitCaptureProvider extends ContentProvider {
    private static final String NAME = "portrait-camera.jpg";
    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".portrait-camera/" + NAME);
    }
    static File file(Context context) {
        return new File(context.getCacheDir(), NAME);
    }
    private File selected(Uri uri) {
        // Exact Uri equality, so an extra path segment or query selects nothing.
        return uri(getContext()).equals(uri) ? file(getContext()) : null;
    }
    @Override
    public boolean onCreate() {
        return true;
    }
    @Override
    public String getType(Uri uri) {
        // The type is reported even if the file does not exist yet.
        return selected(uri) == null ? null : "image/jpeg";
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArguments, String order) {
        File photo = selected(uri);
        // A missing file gives a null cursor, not an empty one.
        if (photo == null || !photo.isFile()) {
            return null;
        }
        // With no projection, display name and size are returned; unknown columns are null in the
        // single row.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
            : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                row[index] = NAME;
            }
            else if (OpenableColumns.SIZE.equals(columns[index])) {
                row[index] = photo.length();
            }
            else {
                row[index] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File photo = selected(uri);
        if (photo == null || !photo.isFile()) {
            throw new FileNotFoundException();
        }
        // The mode string is parsed by parseMode and used as is, so the caller chooses the access
        // mode.
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode));
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }
}
