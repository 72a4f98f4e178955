package com.welrerio.contacts.manage.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import host.contacts.ContactsFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactMergeTest {
    private ContentResolver cr;
    private Context context;
    private long bob1;
    private long bob2;
    private long carl;

    @Before
    public void setUp() {
        cr = ContactsFixture.setUp();
        context = RuntimeEnvironment.getApplication();
        bob1 = ContactsFixture.add(cr, "me", "com.welrerio", "Bob", "Stone", "555-123-4567");
        bob2 = ContactsFixture.add(cr, "me", "com.welrerio", "Bob", "Stone", "5551234567", "7770000");
        carl = ContactsFixture.add(cr, "me", "com.welrerio", "Carl", "Ray", "9990000");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private List<String> analyze() {
        final List<String> found = new ArrayList<String>();
        new DuplicateAnalyzeTask(context, new DuplicateAnalyzeTask.IOnAnalyzeFinshed() {
            @Override
            public void onAnalyzeFinshed(ArrayList<String> result) {
                found.addAll(result);
            }
        }).startAnalyze();
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    @Test
    public void analysisFindsTheTwoContactsWithTheSameNameAndNumber() {
        List<String> found = analyze();
        assertEquals(1, found.size());
        String group = found.get(0);
        assertTrue(group, group.contains(String.valueOf(bob1)) && group.contains(String.valueOf(bob2)));
        assertTrue(group, !group.contains(String.valueOf(carl)));
    }

    @Test
    public void mergeKeepsOneContactWithTheUnionOfTheNumbers() {
        DuplicatedContacts group = new DuplicatedContacts();
        group.addContact(new Contact(ContactOperator.load(bob1, cr), bob1));
        group.addContact(new Contact(ContactOperator.load(bob2, cr), bob2));
        group.setChooseToMerge(true);
        assertTrue(ContactLock.lockStatus(ContactLock.MERGE));

        MergeHandlerFactory.newInstanceContactMergeHandler(context).merge(Collections.singletonList(group));

        assertTrue(ContactLock.isInIdle());
        String left = ContactsFixture.column(cr, RawContacts.CONTENT_URI, "_id",
                "deleted=0 AND _id IN (" + bob1 + "," + bob2 + ")");
        assertEquals(1, left.split(",").length);
        ContactStruct kept = ContactOperator.load(Long.parseLong(left), cr);
        assertEquals("Bob Stone", kept.getDisplayName());
        List<String> numbers = new ArrayList<String>();
        for (ContactStruct.PhoneData p : kept.getPhoneList()) {
            numbers.add(Utils.formatPhoneNumber(p.data));
        }
        Collections.sort(numbers);
        assertEquals("[5551234567, 7770000]", numbers.toString());
    }

    @Test
    public void aContactHoldingTheSameNumberTwiceIsReportedAlone() {
        long twice = ContactsFixture.add(cr, "me", "com.welrerio", "Dee", "Fox", "4440000", "4440000");
        assertTrue(analyze().contains(String.valueOf(twice)));
    }
}
