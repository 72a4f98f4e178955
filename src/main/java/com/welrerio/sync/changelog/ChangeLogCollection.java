package com.welrerio.sync.changelog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.welrerio.sync.ds.datastore.contacts.ContactsInterface;
import com.welrerio.sync.provider.SyncMLDb;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The change log of a datastore: the keys it held when its last sync ended, kept in the sync
 * database. An item changed since is added when the log does not hold it, else modified; a
 * deleted item counts only when the server had it.
 */
public class ChangeLogCollection {
    private final ContentResolver mResolver;

    public ChangeLogCollection(ContentResolver resolver) {
        mResolver = resolver;
    }

    private Set<String> loggedKeys(long datastoreId) {
        Set<String> keys = new HashSet<String>();
        Cursor c = mResolver.query(SyncMLDb.ChangeLog.CONTENT_URI, new String[] { "item_key" }, "datastore=?",
                new String[] { String.valueOf(datastoreId) }, null);
        if (c != null) {
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
            c.close();
        }
        return keys;
    }

    public OrderedObjectSelection executeChangeCollection(ContactsInterface store, long datastoreId) {
        Set<String> logged = loggedKeys(datastoreId);
        OrderedObjectSelection selection = new OrderedObjectSelection();
        for (long[] item : store.getItems(false)) {
            SyncLogItem now = new SyncLogItem(String.valueOf(item[0]));
            boolean known = logged.contains(now.getKey());
            if (item[1] != 0) {
                if (known) {
                    selection.mDeleted.add(now);
                }
            } else if (known) {
                selection.mModified.add(new SimpleEntry<SyncLogItem, SyncLogItem>(new SyncLogItem(now.getKey()), now));
            } else {
                selection.mAdded.add(now);
            }
        }
        return selection;
    }

    /**
     * After a sync: the server now holds what the datastore holds.
     */
    public void saveSyncedItems(ContactsInterface store, long datastoreId) {
        mResolver.delete(SyncMLDb.ChangeLog.CONTENT_URI, "datastore=?", new String[] { String.valueOf(datastoreId) });
        List<long[]> items = store.getItems(true);
        ContentValues[] rows = new ContentValues[items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("datastore", datastoreId);
            rows[i].put("item_key", String.valueOf(items.get(i)[0]));
        }
        mResolver.bulkInsert(SyncMLDb.ChangeLog.CONTENT_URI, rows);
    }
}
