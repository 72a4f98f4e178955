/*
 * Source of contact ids, overall or per account, and of single contacts by id.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public interface IContactReader {
    public long[] getAccountIDs(Account acc);
    public long[] getIDs();
    public ContactStruct getContact(long id);
}
