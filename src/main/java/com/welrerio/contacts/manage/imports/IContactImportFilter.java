/*
 * Per-contact check for the importer; returning true skips the contact.
 */
package com.welrerio.contacts.manage.imports;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public interface IContactImportFilter {
    public boolean filterContact(ContactStruct st);
}
