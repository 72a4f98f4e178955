/*
 * Declares one operation that stores a contact under a given account and returns a long.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public interface IContactWriter {
	long addContact(ContactStruct contact, Account loAccount);
}
