package com.welrerio.richmessage.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactInfoCache;
import com.welrerio.richmessage.ui.QuickMmsListActivity;

import host.contacts.ContactsFixture;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvatarViewTest {

    @Test
    public void aGroupAvatarListsTheNamesOfItsRecipients() {
        ContentResolver cr = ContactsFixture.setUp();
        ContactsFixture.add(cr, null, null, "Ann", "Lee", "13800138000");
        Application app = RuntimeEnvironment.getApplication();
        ContactInfoCache.init(app);
        Contact.init(app);

        Activity activity = Robolectric.setupActivity(Activity.class);
        AvatarView avatar = new AvatarView(activity);
        avatar.setContactGroupAddresses("13800138000;13900000000");
        avatar.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickMmsListActivity.ACTION_SHOW_CONTACT_INFO, intent.getAction());
        assertEquals(Arrays.asList("Ann Lee", "13900000000"),
                intent.getStringArrayListExtra(QuickMmsListActivity.CONTACT_DATA));
    }
}
