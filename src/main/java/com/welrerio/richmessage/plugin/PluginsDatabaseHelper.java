/*
 * Creates and holds the SQLite database that stores the plugin/theme catalogue and the wallpaper
 * catalogue. It also defines the column names, status codes and content URIs that other code uses
 * to read and write those rows. The schema is built once, in onCreate, as a plugins table and a
 * wallpapers table that share the common columns from ServersSettings. getInstance hands out a
 * single helper per process.
 */
package com.welrerio.richmessage.plugin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PluginsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "plugins.db";
    private static final int DATABASE_VERSION = 1;

    private static PluginsDatabaseHelper mInstance = null;

    /**
     * Creates the helper lazily on the first call. Because the method is synchronized, concurrent
     * first calls can't create two instances.
     */
    public synchronized static PluginsDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PluginsDatabaseHelper(context);
        }
        return mInstance;
    }

    private PluginsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initDB(db);
    }

    /**
     * Both tables are created together, so a new database always has both.
     */
    private void initDB(SQLiteDatabase db) {
        createPluinsTables(db);
        createWallpaperTables(db);
    }

    private void createPluinsTables(SQLiteDatabase db) {
        // size, status and download_status default to 0, which means STATUS_UNERECTED and
        // NOT_DOWNLOAD for rows inserted without them. The type column holds TYPE_PLUGIN or
        // TYPE_THEME.
        db.execSQL("CREATE TABLE plugins ("
                + PluginsSettings._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PluginsSettings.SERVER_ID + " INTEGER,"
                + PluginsSettings.NAME + " TEXT,"
                + PluginsSettings.NAME_ZH + " TEXT,"
                + PluginsSettings.FILE_NAME + " TEXT,"
                + PluginsSettings.PACKAGE_NAME + " TEXT,"
                + PluginsSettings.PATH + " TEXT,"
                + PluginsSettings.TYPE + " INTEGER,"
                + PluginsSettings.VERSION + " TEXT,"
                + PluginsSettings.ICON_NAME + " TEXT,"
                + PluginsSettings.ICON_PATH + " TEXT,"
                + PluginsSettings.SIZE + " INTEGER DEFAULT 0,"
                + PluginsSettings.STATUS + " INTEGER DEFAULT 0,"
                + PluginsSettings.DOWNLOAD_STATUS + " INTEGER DEFAULT 0,"
                + PluginsSettings.DESCRIPTION + " TEXT,"
                + PluginsSettings.DESCRIPTION_ZH + " TEXT);"
        );
    }

    /**
     * Holds the same shared columns as plugins plus the thumbnail name and path. It has no type or
     * package column.
     */
    private void createWallpaperTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wallpapers ("
                + WallpapersSettings._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WallpapersSettings.SERVER_ID + " INTEGER,"
                + WallpapersSettings.NAME + " TEXT,"
                + WallpapersSettings.FILE_NAME + " TEXT,"
                + WallpapersSettings.PATH + " TEXT,"
                + WallpapersSettings.VERSION + " TEXT,"
                + WallpapersSettings.THUMBNAIL_NAME + " TEXT,"
                + WallpapersSettings.THUMBNAIL_PATH + " TEXT,"
                + WallpapersSettings.SIZE + " INTEGER DEFAULT 0,"
                + WallpapersSettings.STATUS + " INTEGER DEFAULT 0,"
                + WallpapersSettings.DOWNLOAD_STATUS + " INTEGER DEFAULT 0);"
        );
    }

    /**
     * Does nothing. With DATABASE_VERSION fixed at 1 it is never called, and raising the version
     * alone would leave the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Column names and codes shared by both tables. STATUS holds an install state from 0 to 2, and
     * DOWNLOAD_STATUS holds a download state from 0 to 3.
     */
    public static interface ServersSettings {
        public static final String SERVER_ID = "server_id";
        public static final String NAME = "name";
        public static final String FILE_NAME = "file_name";
        public static final String PATH = "path";
        public static final String VERSION = "version";
        public static final String SIZE = "size";
        public static final String STATUS = "status";
        public static final String DOWNLOAD_STATUS = "download_status";
        public static final String _ID = "_id";
        public static final int STATUS_UNERECTED = 0;
        public static final int STATUS_INSTALLED = 1;
        public static final int STATUS_UPDATABLE = 2;
        public static final int NOT_DOWNLOAD = 0;
        public static final int DOWNLOADING = 1;
        public static final int DOWNLOAD_COMPLETED = 2;
        public static final int DOWNLOAD_ERROR = 3;
    }

    public static class PluginsSettings implements ServersSettings {

        /**
         * PluginUtils queries this URI to rebuild the plugin cache.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.welrerio.richmessage.plugin/plugins");

        /**
         * Values of the type column; PluginUtils uses them to split the list into plugins and
         * themes.
         */
        public static final int TYPE_PLUGIN = 0;
        public static final int TYPE_THEME = 1;
        public static final String NAME_ZH = "name_zh";
        public static final String PACKAGE_NAME = "package_name";
        public static final String TYPE = "type";
        public static final String ICON_NAME = "icon_name";
        public static final String ICON_PATH = "icon_path";
        public static final String DESCRIPTION = "description";
        public static final String DESCRIPTION_ZH = "description_zh";
    }

    public static class WallpapersSettings implements ServersSettings {

        /**
         * PluginUtils queries this URI to rebuild the wallpaper cache.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.welrerio.richmessage.plugin/wallpapers");

        public static final String THUMBNAIL_NAME = "thumbnail_name";
        public static final String THUMBNAIL_PATH = "thumbnail_path";
    }
}
