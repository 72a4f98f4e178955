package com.welrerio.sync.client.vdata.card;

import com.welrerio.pim.jcontact.JContact;

/**
 * Turns a contact of the servers' JSON into the ContactStruct the phone's contacts are read into.
 */
public class JContactConverter {

    public ContactStruct convertToContactStruct(JContact contact) {
        ContactStruct struct = new ContactStruct();
        struct.setGivenName(contact.getFirstName());
        struct.setMiddleName(contact.getMiddleName());
        struct.setFamilyName(contact.getLastName());
        struct.setDisplayName(contact.getName());
        for (JContact.TypedEntity phone : contact.getPhones()) {
            struct.addPhone(phone.getType(), phone.getValue(), null, false);
        }
        for (JContact.TypedEntity email : contact.getEmails()) {
            struct.addEmail(email.getType(), email.getValue(), null, false);
        }
        return struct;
    }
}
