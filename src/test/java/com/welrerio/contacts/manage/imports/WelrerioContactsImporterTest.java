package com.welrerio.contacts.manage.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import host.contacts.ContactsFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class WelrerioContactsImporterTest {
    private final Account google = new Account("dana@mail.example", "com.google");
    private ContentResolver cr;
    private Context context;

    @Before
    public void setUp() {
        cr = ContactsFixture.setUp();
        context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(google);
        shadowOf(AccountManager.get(context)).addAccount(new Account("me", "com.welrerio"));
    }

    @Test
    public void copiesAContactOfAnotherAccountIntoTheWelrerioAccount() throws Exception {
        long dana = ContactsFixture.add(cr, google.name, google.type, "Dana", "Moss", "5552020");
        final IContactImportListener.ImportingInfo[] info = new IContactImportListener.ImportingInfo[1];
        // With no filter given, the importer's default filter leaves every contact in.
        WelrerioContactsImporter importer = new WelrerioContactsImporter(context, null,
                new AsyncContactImportListener(context, new NullContactImportListener() {
                    @Override
                    public void onFinished(ImportingInfo importingInfo) {
                        info[0] = importingInfo;
                    }
                }));

        importer.importContacts(new Account[] { google }, new SysContactsReader(context),
                new SysContactsWriter(context));

        for (int i = 0; i < 1000 && info[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, info[0].mAddedCount);
        String copyId = ContactsFixture.column(cr, RawContacts.CONTENT_URI, "_id",
                "account_type='com.welrerio'");
        ContactStruct copy = ContactOperator.load(Long.parseLong(copyId), cr);
        assertEquals("Dana Moss", copy.getDisplayName());
        assertEquals("5552020", copy.getPhoneList().get(0).data);
        assertEquals("Dana Moss", ContactOperator.load(dana, cr).getDisplayName());
        assertTrue(context.getSharedPreferences("last_contact_manage", Context.MODE_PRIVATE)
                .getString("last_contact_import_json", "").contains(google.name));
    }
}
