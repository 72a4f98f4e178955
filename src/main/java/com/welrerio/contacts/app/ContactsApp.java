package com.welrerio.contacts.app;

import android.content.Context;

import com.welrerio.contacts.manage.merge.ContactManagementService;

/**
 * The contacts part's start in its process: keeps the context for the part, watches the contacts
 * for changes, and starts the duplicate and import scans of ContactManagementService (each waits
 * out its own cool-down).
 */
public class ContactsApp {

    public void onCreate(Context context) {
        ApplicationGlobals.setContext(context);
        ContactsObserver.create(context).register();
        ContactManagementService.scanAfterContactChange(context);
        ContactManagementService.scanIfNeedImport(context);
    }
}
