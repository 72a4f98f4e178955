package com.welrerio.contacts.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.host.AccountServer;

import host.contacts.ContactsFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactManagementActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        System.setProperty("welrerio.account.server", server.accountUrl());
        System.setProperty("welrerio.contact.server", server.contactUrl());
        server.addUser("u1", "s1", new JSONObject().put("first_name", "Ann").put("last_name", "Lee")
                .put("contact_info", new JSONObject().put("mobile_telephone_number", "5550001")
                        .put("email_address", "ann@example.com")));
        server.setSuggestion("u1", "{\"phones\":[{\"type\":2,\"value\":\"5550002\"}]}");

        ContactsFixture.signIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    private static String texts(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            sb.append(((TextView) group.getChildAt(i)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void dashboardShowsServerCardSuggestionAndUnconnectedFriends() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        long dan = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Dan", "Hill", "4440000");
        ContentValues v = new ContentValues();
        v.put(RawContacts.SOURCE_ID, "7");
        cr.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, dan), v, null, null);
        server.addUser("u2", null, new JSONObject().put("display_name", "Dan H."));
        server.addUnconnected("u1", 7, "u2");

        ContactManagementActivity activity = Robolectric.buildActivity(ContactManagementActivity.class).setup().get();

        assertEquals("Phone\t5550001|Email\tann@example.com|",
                texts((ViewGroup) activity.findViewById(com.welrerio.contacts_plus.R.id.card_detail)));
        assertEquals(View.VISIBLE, activity.findViewById(com.welrerio.contacts_plus.R.id.msg_for_suggestion_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(com.welrerio.contacts_plus.R.id.contacts_friends_container).getVisibility());
        View slider = activity.findViewById(com.welrerio.contacts_plus.R.id.contact_friends_slider);
        assertEquals("Dan Hill", ((TextView) slider.findViewById(com.welrerio.contacts_plus.R.id.card_name)).getText().toString());

        ((View) slider.findViewById(com.welrerio.contacts_plus.R.id.card_name).getParent()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3000 && server.exchangeRequests().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[s1 u2]", server.exchangeRequests().toString());

        shadowOf(activity).clickMenuItem(2);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptedSuggestionUpdatesTheAccountAndDropsTheSuggestion() throws Exception {
        ContactsFixture.setUp();
        ContactManagementActivity dashboard = Robolectric.buildActivity(ContactManagementActivity.class).setup().get();
        dashboard.findViewById(com.welrerio.contacts_plus.R.id.suggestion_text_view).performClick();
        Intent edit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ProfileChangeActivity.class.getName(), edit.getComponent().getClassName());

        ProfileChangeActivity activity = Robolectric.buildActivity(ProfileChangeActivity.class, edit).setup().get();
        activity.findViewById(com.welrerio.contacts_plus.R.id.submit_btn).performClick();

        JSONObject info = server.user("u1").getJSONObject("contact_info");
        assertEquals("5550001", info.getString("mobile_telephone_number"));
        assertEquals("5550002", info.getString("mobile_2_telephone_number"));
        assertEquals("ann@example.com", info.getString("email_address"));
        assertEquals("Ann", server.user("u1").getString("first_name"));
        ContactManagementActivity again = Robolectric.buildActivity(ContactManagementActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(com.welrerio.contacts_plus.R.id.msg_for_suggestion_view).getVisibility());
        assertTrue(activity.isFinishing());
    }
}
