/*
 * Writes a ContactStruct through an IContactWriter into a given account, or into the account
 * AccountMgr reports for the context. The struct's source ID is cleared before each write, and -1
 * is returned when no writer is set.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;
import android.content.Context;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public class ContactsWriter {
    private Context mContext;
    private IContactWriter mWriter;

    public ContactsWriter(Context context, IContactWriter writer )
    {
        mContext = context;
        mWriter = writer;
    }

    public long addContact(ContactStruct st, Account acc)
    {
        long id = -1;
        if (mWriter != null)
        {
            st.setSourceID(null);
            id = mWriter.addContact(st, acc);
        }
        return id;
    }

    public long addWelrerioContact(ContactStruct st)
    {
        AccountMgr mgr = new AccountMgr(mContext);
        return addContact(st, mgr.getWelrerioAccount());
    }
}
