package cn.callenor.merchant;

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

/** Hands the camera an empty file to write a taken photo into, then serves and deletes it. */
public final class ChatPhotoProvider extends ContentProvider {
    static final String AUTHORITY = "cn.callenor.merchant.photos";

    static Uri newPhoto(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), "photos");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建照片文件");
        File file = File.createTempFile("photo", ".jpg", folder);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    File file(Uri uri) { return new File(new File(getContext().getCacheDir(), "photos"), uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file.isFile()) cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return file(uri).delete() ? 1 : 0; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
