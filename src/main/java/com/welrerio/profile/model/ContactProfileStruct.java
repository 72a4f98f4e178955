package com.welrerio.profile.model;

import com.welrerio.sync.client.vdata.card.ContactStruct;

/**
 * The owner's profile contact: a ContactStruct kept among the profile's raw contacts.
 */
public class ContactProfileStruct extends ContactStruct {

	/**
	 * An organization without a department.
	 */
	public void addOrganization(int type, String companyName, String positionName, String label,
			boolean isPrimary) {
		addOrganization(type, companyName, positionName, null, label, isPrimary);
	}
}
