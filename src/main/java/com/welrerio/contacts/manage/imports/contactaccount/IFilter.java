/*
 * Decides for each contact card, through match, whether it passes.
 */
package com.welrerio.contacts.manage.imports.contactaccount;

import com.welrerio.sync.client.vdata.card.ContactStruct;

public interface IFilter {
	public boolean match(ContactStruct card);
}
