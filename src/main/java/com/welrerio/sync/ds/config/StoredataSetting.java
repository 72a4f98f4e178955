package com.welrerio.sync.ds.config;

import android.content.ContentUris;
import android.database.Cursor;

import com.welrerio.sync.provider.SyncMLDb;
import com.welrerio.sync.service.LocalSyncMLProvider;

/**
 * The settings of one datastore of the sync database: the name of its database on the server.
 */
public class StoredataSetting {
    private final long mId;
    private String mRemoteUri;

    public StoredataSetting(long datastoreId) {
        mId = datastoreId;
        Cursor c = LocalSyncMLProvider.query(ContentUris.withAppendedId(SyncMLDb.DatastoreTable.CONTENT_URI, mId),
                new String[] { "remote_uri" }, null, null, null);
        if (c.moveToFirst()) {
            mRemoteUri = c.getString(0);
        }
        c.close();
    }

    public long getId() {
        return mId;
    }

    /**
     * Null when the database holds no such datastore.
     */
    public String getRemoteUri() {
        return mRemoteUri;
    }
}
