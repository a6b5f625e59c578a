// Stand-in for androidx.core's FileProvider: serves files of the app's cacheDir read-only as content://<authority>/cache/<path>.
package androidx.core.content;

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
import java.io.IOException;
import java.util.List;

/**
 * Only cacheDir is shared, under the path prefix "cache", so no paths XML is needed. Files outside
 * cacheDir are refused both when a Uri is made and when one is opened.
 */
public class FileProvider extends ContentProvider {
    private static final String CACHE_PATH = "cache";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String[] DEFAULT_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Returns content://authority/cache/<path of file relative to cacheDir>.
     *
     * @throws IllegalArgumentException if the file is not inside cacheDir
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = canonicalPath(context.getCacheDir());
        String path = canonicalPath(file);
        if (!path.startsWith(root + "/")) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.substring(root.length() + 1);
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath("/" + CACHE_PATH + "/" + Uri.encode(relative, "/"))
                .build();
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    /**
     * The file a Uri names, or an IllegalArgumentException when it does not name one inside cacheDir.
     */
    private File fileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !CACHE_PATH.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File root = getContext().getCacheDir();
        File file = new File(root, String.join("/", segments.subList(1, segments.size())));
        String rootPath = canonicalPath(root);
        if (!canonicalPath(file).startsWith(rootPath + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /**
     * No attachInfo override exists here, so unlike androidx's FileProvider, which throws
     * SecurityException for an exported provider or one without grantUriPermissions, this stub
     * takes any manifest entry.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but "r" is refused in this stub, while androidx's FileProvider also opens files
        // in write modes such as "w" or "rw".
        if (!"r".equals(mode)) {
            throw new SecurityException("Only read access is allowed, not mode " + mode);
        }
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = fileForUri(uri).getName();
        // Only .apk gets its own type here, whereas androidx looks up any extension in MimeTypeMap
        // before falling back to octet-stream.
        if (name.endsWith(".apk")) {
            return APK_TYPE;
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileForUri(uri);
        if (projection == null) {
            projection = DEFAULT_COLUMNS;
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = OpenableColumns.DISPLAY_NAME;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = OpenableColumns.SIZE;
                values[count++] = file.length();
            }
        }
        String[] usedColumns = new String[count];
        Object[] usedValues = new Object[count];
        System.arraycopy(columns, 0, usedColumns, 0, count);
        System.arraycopy(values, 0, usedValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(usedColumns, 1);
        cursor.addRow(usedValues);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub throws, unlike androidx, which deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }
}
