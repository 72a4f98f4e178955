package com.welrerio.contacts.manage.imports;

import com.welrerio.sync.client.vdata.card.ContactStruct;

/**
 * Filter that answers false for every contact, even null, since it never reads the argument, so
 * it excludes none.
 */
public class NullContactImportFilter implements IContactImportFilter {

	public boolean filterContact(ContactStruct contact) {
		return false;
	}

}
