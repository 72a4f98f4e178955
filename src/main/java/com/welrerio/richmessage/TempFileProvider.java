package com.welrerio.richmessage;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * A writable scratch file that a camera or recorder fills through {@link #SCRAP_CONTENT_URI}
 * (their EXTRA_OUTPUT); {@link #renameScrapFile} then gives the capture its own name.
 */
public class TempFileProvider extends ContentProvider {
    private static final String TAG = "TempFileProvider";

    public static final Uri SCRAP_CONTENT_URI =
            Uri.parse("content://com.welrerio.richmessage.tempfile/scrapSpace");

    private static final String SCRAP_FILE = ".temp";

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File getScrapFile(Context context) {
        return new File(context.getCacheDir(), SCRAP_FILE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!SCRAP_CONTENT_URI.getPath().equals(uri.getPath())) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(getScrapFile(getContext()),
                ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Renames the scrap file to {@code <contentId or time><fileExtension>} in the same folder
     * and returns its file uri, or null when nothing was captured.
     */
    public static Uri renameScrapFile(String fileExtension, String contentId, Context context) {
        File scrap = getScrapFile(context);
        if (!scrap.exists()) {
            Log.w(TAG, "renameScrapFile: no scrap file");
            return null;
        }
        String name = (contentId != null ? contentId : String.valueOf(System.currentTimeMillis()))
                + fileExtension;
        File target = new File(scrap.getParentFile(), name);
        if (!scrap.renameTo(target)) {
            Log.e(TAG, "renameScrapFile: rename to " + target + " failed");
            return null;
        }
        return Uri.fromFile(target);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "*/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
