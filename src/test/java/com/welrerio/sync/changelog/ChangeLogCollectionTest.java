package com.welrerio.sync.changelog;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;
import com.welrerio.sync.client.vdata.card.ContactsVCardOperator;
import com.welrerio.sync.ds.datastore.contacts.ContactsInterface;

import host.contacts.ContactsFixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogCollectionTest {

    private static String keys(List<?> items) {
        List<String> keys = new ArrayList<String>();
        for (Object item : items) {
            keys.add(((SyncLogItem) (item instanceof SimpleEntry ? ((SimpleEntry<?, ?>) item).getValue() : item)).getKey());
        }
        return keys.toString();
    }

    @Test
    public void changesSinceTheLastSyncAreAddedModifiedOrDeletedOnlyWhenTheServerHadThem() {
        ContentResolver cr = ContactsFixture.setUp();
        long ann = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        long bob = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Bob", "Stone", "5550002");
        ContactsFixture.add(cr, "other@example.com", "com.google", "Gus", "Hall", "5550003");
        ContactsInterface store = new ContactsInterface(cr, new ContactsVCardOperator(true), "text/x-vcard", "0:",
                RawContacts.CONTENT_URI);
        ChangeLogCollection log = new ChangeLogCollection(cr);
        // the end of a sync: the sent contacts are clean and the log holds them
        ContentValues clean = new ContentValues();
        clean.put(RawContacts.DIRTY, 0);
        cr.update(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                "true").build(), clean, null, null);
        log.saveSyncedItems(store, 1);

        ContactStruct changed = ContactOperator.load(ann, cr);
        changed.addPhone(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, "5550009", null, false);
        ContactOperator.updateWithNotSyncCaller(ann, changed, cr);
        ContactOperator.batchDeleteWithNotSyncCaller(new long[] { bob }, 0, 1, cr);
        long cid = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Cid", "Moss", "5550004");
        long dee = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Dee", "Ray", "5550005");
        ContactOperator.batchDeleteWithNotSyncCaller(new long[] { dee }, 0, 1, cr);

        OrderedObjectSelection changes = log.executeChangeCollection(store, 1);
        assertEquals("[" + cid + "]", keys(changes.getAdded()));
        assertEquals("[" + ann + "]", keys(changes.getModified()));
        assertEquals("[" + bob + "]", keys(changes.getDeleted()));
        assertEquals("[]", keys(log.executeChangeCollection(store, 2).getModified()));
    }
}
