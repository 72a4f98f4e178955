/*
 * Represents one wallpaper offered by the server, adding a thumbnail name and path to the
 * ServerInfo fields. CreateFromXml builds an instance from an XML element, importDB saves it to
 * the wallpapers table through the ContentResolver, and the exportDB overloads rebuild it from a
 * cursor row or a server id. Rows are matched by server_id rather than the local _id, both when
 * saving and when the download status is updated.
 */
package com.welrerio.richmessage.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class WallpaperInfo extends ServerInfo {
    private static final String ATTR_THUMBNAIL_PATH = "thumbnail_path";

    private String mThumbnailFileName;
    private String mThumbnailPath;

    /**
     * Reads one element's attributes at the parser's current position. server_id, version and size
     * are optional and stay 0 when absent or empty, but a non-numeric value throws
     * NumberFormatException. path and thumbnail_path must be present, because their file names are
     * cut from them and a null value throws NullPointerException.
     */
    public static WallpaperInfo CreateFromXml(XmlPullParser parser) {
        WallpaperInfo wallpaper = new WallpaperInfo();
        String strServerId = parser.getAttributeValue(null, ATTR_SERVER_ID);
        if (!TextUtils.isEmpty(strServerId)) {
            wallpaper.mServerId = Integer.parseInt(strServerId);
        }
        wallpaper.mName = parser.getAttributeValue(null, ATTR_NAME);
        wallpaper.mPath = parser.getAttributeValue(null, ATTR_PATH);
        // The file name is the text after the last '/': "img/sea/blue.jpg" gives "blue.jpg", and a
        // path with no slash is kept whole because lastIndexOf returns -1.
        wallpaper.mFileName = wallpaper.mPath.substring(wallpaper.mPath.lastIndexOf('/') + 1);
        wallpaper.mThumbnailPath = parser.getAttributeValue(null, ATTR_THUMBNAIL_PATH);
        wallpaper.mThumbnailFileName = wallpaper.mThumbnailPath.substring(wallpaper.mThumbnailPath
                .lastIndexOf('/') + 1);
        String strVersion = parser.getAttributeValue(null, ATTR_VERSION);
        if (!TextUtils.isEmpty(strVersion)) {
            wallpaper.mVersion = Integer.parseInt(strVersion);
        }
        String strSize = parser.getAttributeValue(null, ATTR_SIZE);
        if (!TextUtils.isEmpty(strSize)) {
            wallpaper.mSize = Long.parseLong(strSize);
        }
        return wallpaper;
    }

    /**
     * Inserts or updates this wallpaper's row, keyed by server_id. The lookup runs first and
     * closes its cursor before any write; when a row exists, its _id is stored in the field and
     * reused to build the update URI.
     */
    public void importDB(Context context) {

        boolean bExsit = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    PluginsDatabaseHelper.WallpapersSettings.CONTENT_URI,
                    new String[] {
                        "_id"
                    }, "server_id = ? ",
                    new String[] {
                        String.valueOf(mServerId)
                    }, null);
            // If several rows share this server_id, only the first one is used.
            if (cursor != null && cursor.moveToFirst()) {
                bExsit = true;
                _id = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Every column is written on both paths, so an update overwrites the stored status and
        // download_status with this object's values.
        ContentValues values = new ContentValues();
        values.put("server_id", mServerId);
        values.put("name", mName);
        values.put("file_name", mFileName);
        values.put("path", mPath);
        values.put("version", mVersion);
        values.put("size", mSize);
        values.put("thumbnail_name", mThumbnailFileName);
        values.put("thumbnail_path", mThumbnailPath);
        values.put("status", mStatus);
        values.put("download_status", mDownloadStatus);

        if (!bExsit) {
            context.getContentResolver().insert(PluginsDatabaseHelper.WallpapersSettings.CONTENT_URI,
                    values);
        } else {
            Uri uri = Uri.withAppendedPath(PluginsDatabaseHelper.WallpapersSettings.CONTENT_URI,
                    String.valueOf(_id));
            // the provider ignores the id in the uri, so restrict the update to this row
            context.getContentResolver().update(uri, values, "_id = ? ",
                    new String[] {
                        String.valueOf(_id)
                    });
        }
    }

    /**
     * Copies the cursor's current row. The caller must position the cursor first and remains
     * responsible for closing it. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException, and a null cursor yields null.
     */
    public static WallpaperInfo exportDB(Context context, Cursor cursor) {
        WallpaperInfo info = null;
        if (cursor != null) {
            info = new WallpaperInfo();

            info.mServerId = cursor.getInt(cursor.getColumnIndexOrThrow("server_id"));
            info.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            info.mPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            info.mFileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
            info.mVersion = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
            info.mThumbnailFileName = cursor.getString(cursor
                    .getColumnIndexOrThrow("thumbnail_name"));
            info.mThumbnailPath = cursor.getString(cursor
                    .getColumnIndexOrThrow("thumbnail_path"));
            info.mSize = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
            info.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            info.mDownloadStatus = cursor.getInt(cursor
                    .getColumnIndexOrThrow("download_status"));
        }
        return info;
    }

    /**
     * The id is matched against server_id, not the local row id. The first matching row is
     * returned, or null when none matches, and the cursor is closed even if reading throws.
     */
    public static WallpaperInfo exportDB(Context context, int id) {
        WallpaperInfo info = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    PluginsDatabaseHelper.WallpapersSettings.CONTENT_URI, null,
                    "server_id = ? ",
                    new String[] {
                        String.valueOf(id)
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = exportDB(context, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Sets the field first, then writes only download_status to every row with this server_id; the
     * count of changed rows is discarded.
     */
    public void updateWallpaperDownloadStatus(Context context, int status) {
        mDownloadStatus = status;
        ContentValues values = new ContentValues(1);
        values.put("download_status", mDownloadStatus);
        context.getContentResolver().update(PluginsDatabaseHelper.WallpapersSettings.CONTENT_URI,
                values, "server_id = ? ",
                new String[] {
                    String.valueOf(mServerId)
                });
    }

    public String getThumbnailFileName() {
        return mThumbnailFileName;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    /**
     * Debug text for logging that leaves out the server id and both status fields.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("mName: ").append(mName).append(", mPath: ").append(mPath)
                .append(", mThumbnailName: ").append(mThumbnailFileName).append("mThumbnailPath: ")
                .append(mThumbnailPath).append(", mVersion: ").append(mVersion).append(", mSize: ")
                .append(mSize);
        return buffer.toString();
    }
}
