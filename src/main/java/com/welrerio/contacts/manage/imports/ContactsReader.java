/*
 * Wraps an IContactReader to list contact ids, either for one account or for all accounts, and to
 * load the matching ContactStruct records. Both id lookups turn an empty array into null, so
 * callers only need a null check, and the list methods skip ids whose contact loads as null. With
 * a null reader, every id lookup returns null and every list comes back empty.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;

import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;

public class ContactsReader {
    private IContactReader mReader;

    public ContactsReader(IContactReader reader)
    {
        mReader = reader;
    }

    /**
     * A null account falls back to the ids of every account instead of failing.
     */
    public long[] getContactsIDs(Account acc)
    {
        return acc == null ? getContactsIDs() : getContactsIDsByAccount(acc);
    }

    public long[] getContactsIDs()
    {
        long[] ids = null;
        if ( mReader != null)
        {
            ids = mReader.getIDs();
            if ( ids != null && ids.length == 0 ) ids = null;
        }
        return ids;
    }

    private long[] getContactsIDsByAccount(Account acc)
    {
        long[] ids = null;
        if (mReader != null && acc != null)
        {
            ids = mReader.getAccountIDs(acc);
            if ( ids != null && ids.length == 0 ) ids = null;
        }
        return ids;
    }

    /**
     * Never returns null: when no ids are found the list is empty, and ids whose contact loads as
     * null are dropped, so the size can be below the id count.
     */
    public ArrayList<ContactStruct> getContacts(Account acc)
    {
        ArrayList<ContactStruct> items = new ArrayList<ContactStruct>();
        long[] ids = getContactsIDs(acc);
        if (ids != null)
        {
            for (long id : ids)
            {
                ContactStruct item = getContactsByID(id);
                if (item != null) items.add(item);
            }
        }

        return items;
    }

    public ArrayList<ContactStruct> getContacts()
    {
        ArrayList<ContactStruct> items = new ArrayList<ContactStruct>();
        long[] ids = getContactsIDs();
        if (ids != null)
        {
            for (long id : ids)
            {
                ContactStruct item = getContactsByID(id);
                if (item != null) items.add(item);
            }
        }
        return items;
    }

    public ContactStruct getContactsByID(long id)
    {
        ContactStruct item = null;
        if ( mReader != null )
            item = mReader.getContact(id);
        return item;
    }
}
