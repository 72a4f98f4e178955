package com.welrerio.contacts.manage.imports.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;

import host.contacts.ContactsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportContactMainActivityTest {

    @Test
    public void importCopiesAnotherAccountsContactsIntoTheWelrerioAccount() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("me", "com.welrerio"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("ann", "com.example"));
        ContactsFixture.add(cr, "ann", "com.example", "Dan", "Hill", "4440000");
        ContactsFixture.add(cr, "ann", "com.example", "Eve", "Moss", "eve@example.com");

        ImportContactMainActivity activity = Robolectric.buildActivity(ImportContactMainActivity.class).setup().get();
        activity.findViewById(R.id.submit_btn).performClick();
        String imported = "";
        // the import ends when the dialog has its result and the contacts lock is free again
        for (int i = 0; i < 3000 && (imported.split(",").length < 2 || !ContactLock.isInIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            imported = ContactsFixture.column(cr, RawContacts.CONTENT_URI, "display_name",
                    RawContacts.ACCOUNT_TYPE + "='com.welrerio'");
        }
        assertEquals("Dan Hill,Eve Moss", imported);
        assertTrue(ContactLock.isInIdle());
    }
}
