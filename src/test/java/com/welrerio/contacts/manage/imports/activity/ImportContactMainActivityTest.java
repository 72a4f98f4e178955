package com.welrerio.contacts.manage.imports.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.vdata.card.ContactOperator;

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
        assertEquals("Dan Hill,Eve Moss", awaitImported(cr));
        assertTrue(ContactLock.isInIdle());
    }

    @Test
    public void twoPickedPeopleAreImported() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        ImportSpecificContactActivity activity = pickerOfThreePeople(cr);
        ListView list = (ListView) activity.findViewById(R.id.import_list_view);
        // rows in name order: Dan Hill, Eve Moss, Tom Bell
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        View submit = activity.findViewById(R.id.submit_btn);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        assertEquals("Dan Hill,Tom Bell", awaitImported(cr));
    }

    @Test
    public void importKeepsTheNumberOfAContactMergedIntoTheSamePersonOfTheWelrerioAccount() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("me", "com.welrerio"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("ann", "com.example"));
        long mine = ContactsFixture.add(cr, "me", "com.welrerio", "Dan", "Hill", "dan@example.com");
        ContactsFixture.add(cr, "ann", "com.example", "Dan", "Hill", "dan@example.com", "4440000");

        ImportContactMainActivity activity = Robolectric.buildActivity(ImportContactMainActivity.class).setup().get();
        activity.findViewById(R.id.submit_btn).performClick();
        for (int i = 0; i < 3000 && (activity.getSupportFragmentManager().findFragmentByTag("contact importing") == null
                || !ContactLock.isInIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(String.valueOf(mine), ContactsFixture.column(cr, RawContacts.CONTENT_URI, "_id",
                RawContacts.ACCOUNT_TYPE + "='com.welrerio'"));
        assertEquals("4440000", ContactOperator.load(mine, cr).getPhoneList().get(0).data);
    }

    @Test
    public void pickedPeopleStillShownAfterAFilterAreImported() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        ImportSpecificContactActivity activity = pickerOfThreePeople(cr);
        ListView list = (ListView) activity.findViewById(R.id.import_list_view);
        // rows in name order: Dan Hill, Eve Moss, Tom Bell; the phone filter then leaves Dan and Tom
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        filter(activity, R.id.filter_phone_checkbox);
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals("Dan Hill,Tom Bell", awaitImported(cr));
    }

    @Test
    public void phoneAndEmailFiltersTogetherLeaveOnlyPeopleWithBoth() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        ImportSpecificContactActivity activity = pickerOfThreePeople(cr);
        // Dan and Tom have a phone, Eve an email: no one has both
        filter(activity, R.id.filter_phone_checkbox);
        filter(activity, R.id.filter_email_checkbox);
        assertEquals(0, ((ListView) activity.findViewById(R.id.import_list_view)).getAdapter().getCount());
    }

    /** Opens the picker from the import screen on three people of another account, once listed. */
    private static ImportSpecificContactActivity pickerOfThreePeople(ContentResolver cr) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("me", "com.welrerio"));
        ContactsFixture.add(cr, "ann", "com.example", "Tom", "Bell", "4440001");
        ContactsFixture.add(cr, "ann", "com.example", "Dan", "Hill", "4440000");
        ContactsFixture.add(cr, "ann", "com.example", "Eve", "Moss", "eve@example.com");

        ImportContactMainActivity main = Robolectric.buildActivity(ImportContactMainActivity.class).setup().get();
        main.findViewById(R.id.import_specific_people_view).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        ImportSpecificContactActivity activity = Robolectric.buildActivity(ImportSpecificContactActivity.class, pick)
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.import_list_view);
        for (int i = 0; i < 3000 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** Ticks a filter box and waits until the list shows what the filter leaves. */
    private static void filter(ImportSpecificContactActivity activity, int box) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.import_list_view);
        ListAdapter before = list.getAdapter();
        ((CheckBox) activity.findViewById(box)).performClick();
        for (int i = 0; i < 3000 && list.getAdapter() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The import ends when the dialog has its result and the contacts lock is free again. */
    private static String awaitImported(ContentResolver cr) throws InterruptedException {
        String imported = "";
        for (int i = 0; i < 3000 && (imported.split(",").length < 2 || !ContactLock.isInIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            imported = ContactsFixture.column(cr, RawContacts.CONTENT_URI, "display_name",
                    RawContacts.ACCOUNT_TYPE + "='com.welrerio'");
        }
        return imported;
    }
}
