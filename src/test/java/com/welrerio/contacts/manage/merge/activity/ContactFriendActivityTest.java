package com.welrerio.contacts.manage.merge.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.contacts.manage.ContactManagementActivity;
import com.welrerio.contacts_plus.R;
import com.welrerio.host.AccountServer;

import host.contacts.ContactsFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactFriendActivityTest {
    private AccountServer server;

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.contacts_real_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.contacts_welrerio_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.connect_by)).getText();
    }

    @Test
    public void friendsScreenListsPeopleYouMayKnowWithTheirRealNames() throws Exception {
        server = new AccountServer();
        System.setProperty("welrerio.account.server", server.accountUrl());
        System.setProperty("welrerio.contact.server", server.contactUrl());
        System.setProperty("welrerio.dm.server", server.dmUrl());
        server.addUser("u1", "s1", new JSONObject().put("display_name", "ann"));
        server.addUser("u2", null, new JSONObject().put("display_name", "danny").put("first_name", "Dan")
                .put("last_name", "Hill"));
        server.addUser("u3", null, new JSONObject().put("display_name", "evie").put("first_name", "Eve")
                .put("last_name", "Moss"));
        server.addUser("u4", null, new JSONObject().put("display_name", "tom"));
        server.addCard("u1", "u2");
        server.addCard("u1", "u4");
        server.addCard("u3", "u1");
        server.addFriends("u1", "u4");
        server.addUnconnected("u1", 7, "u2");
        ContactsFixture.setUp();
        ContactsFixture.signIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ContactManagementActivity dashboard = Robolectric.buildActivity(ContactManagementActivity.class).setup().get();
        TextView mayKnow = (TextView) dashboard.findViewById(R.id.contact_in_account_summary);
        assertEquals("People you may know", mayKnow.getText().toString());
        mayKnow.performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        ContactFriendActivity activity = Robolectric.buildActivity(ContactFriendActivity.class, open).setup().get();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Dan Hill (danny) In your contacts", row(list, 0));
        assertEquals("Eve Moss (evie) Has you in their contacts", row(list, 1));

        list.performItemClick(null, 0, 0);
        assertEquals("welrerio://profile/details?uid=u2&tab=2",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
