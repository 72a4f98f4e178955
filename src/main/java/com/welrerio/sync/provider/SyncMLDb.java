package com.welrerio.sync.provider;

import android.net.Uri;

/**
 * Names of the sync database: the log of sync sessions (newest first), the sync profile with its
 * contacts datastore, and the change log (the items each datastore held after its last sync).
 */
public class SyncMLDb {
    public static final String AUTHORITY = "com.welrerio.sync.provider";
    static final String DATABASE = "syncml.db";

    public static final class SyncLog {
        public static final String TABLE = "sync_log";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, result INTEGER, syncMode INTEGER,"
                + " start INTEGER, end INTEGER, source TEXT,"
                + " clientAdd INTEGER DEFAULT 0, clientAddFail INTEGER DEFAULT 0,"
                + " clientDel INTEGER DEFAULT 0, clientDelFail INTEGER DEFAULT 0,"
                + " clientModify INTEGER DEFAULT 0, clientModifyFail INTEGER DEFAULT 0,"
                + " serverAdd INTEGER DEFAULT 0, serverAddFail INTEGER DEFAULT 0,"
                + " serverDel INTEGER DEFAULT 0, serverDelFail INTEGER DEFAULT 0,"
                + " serverModify INTEGER DEFAULT 0, serverModifyFail INTEGER DEFAULT 0";
    }

    public static final class ProfileTable {
        public static final String TABLE = "profile";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, contact INTEGER";
    }

    public static final class DatastoreTable {
        public static final String TABLE = "datastore";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_uri TEXT";
    }

    public static final class ChangeLog {
        public static final String TABLE = "changelog";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, datastore INTEGER, item_key TEXT";
    }

    /**
     * The database under the given context; tables are made on first use, with the default
     * profile (1) whose contacts datastore (1) is the server's "contacts".
     */
    public static android.database.sqlite.SQLiteOpenHelper openHelper(android.content.Context context) {
        return new android.database.sqlite.SQLiteOpenHelper(context, DATABASE, null, 1) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + SyncLog.TABLE + " (" + SyncLog.COLUMNS + ")");
                db.execSQL("CREATE TABLE " + ProfileTable.TABLE + " (" + ProfileTable.COLUMNS + ")");
                db.execSQL("CREATE TABLE " + DatastoreTable.TABLE + " (" + DatastoreTable.COLUMNS + ")");
                db.execSQL("CREATE TABLE " + ChangeLog.TABLE + " (" + ChangeLog.COLUMNS + ")");
                db.execSQL("INSERT INTO " + DatastoreTable.TABLE + " (_id, remote_uri) VALUES (1, 'contacts')");
                db.execSQL("INSERT INTO " + ProfileTable.TABLE + " (_id, name, contact) VALUES (1, 'default', 1)");
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
