package com.welrerio.sync.ds.datastore.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.sync.client.vdata.PimSyncmlInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts datastore of the sync: the raw contacts of the com.welrerio account under the
 * given URI, each sent as an item of the given MIME type through the converter. In the session an
 * item is named by its raw contact id; outside it, by the id prefix and that id ("0:15").
 */
public class ContactsInterface {
    private final ContentResolver mResolver;
    private final PimSyncmlInterface mConverter;
    private final String mMimeType;
    private final Uri mUri;

    public ContactsInterface(ContentResolver resolver, PimSyncmlInterface converter, String mimeType,
            String idPrefix, Uri uri) {
        mResolver = resolver;
        mConverter = converter;
        mMimeType = mimeType;
        mUri = uri;
    }

    public PimSyncmlInterface getConverter() {
        return mConverter;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * The account's raw contacts as {id, deleted}, in id order: all that are not deleted, or
     * those changed since they were last synced (deleted ones among them).
     */
    public List<long[]> getItems(boolean all) {
        List<long[]> result = new ArrayList<long[]>();
        Cursor c = mResolver.query(mUri, new String[] { RawContacts._ID, RawContacts.DELETED },
                RawContacts.ACCOUNT_TYPE + "=? AND " + (all ? RawContacts.DELETED + "=0" : RawContacts.DIRTY + "=1"),
                new String[] { AccountAdapter.ACCOUNT_TYPE }, RawContacts._ID);
        if (c != null) {
            while (c.moveToNext()) {
                result.add(new long[] { c.getLong(0), c.getLong(1) });
            }
            c.close();
        }
        return result;
    }
}
