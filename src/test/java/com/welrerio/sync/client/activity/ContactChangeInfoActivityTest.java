package com.welrerio.sync.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;
import com.welrerio.host.AccountServer;
import com.welrerio.host.NotificationInfoProvider;

import host.contacts.ContactsFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactChangeInfoActivityTest {
    private AccountServer server;

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    /** The texts of an item view, its choice left out. */
    private static String texts(View item) {
        StringBuilder sb = new StringBuilder();
        ViewGroup group = (ViewGroup) item;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                sb.append(sb.length() > 0 ? " " : "").append(((TextView) group.getChildAt(i)).getText());
            }
        }
        return sb.toString();
    }

    private Context context;
    private Uri notifications;
    private long messageId;

    /** Opens u2's change request to u1, with the notification it came with. */
    private ContactChangeInfoActivity openRequest() throws Exception {
        server = new AccountServer();
        System.setProperty("welrerio.account.server", server.accountUrl());
        System.setProperty("welrerio.contact.server", server.contactUrl());
        server.addUser("u1", "s1", new JSONObject().put("display_name", "ann").put("contact_info",
                new JSONObject().put("mobile_telephone_number", "5550001").put("email_address", "ann@old.example")));
        server.addUser("u2", null, new JSONObject().put("display_name", "danny").put("gender", "m"));
        server.setSuggestion("u2", "{\"updated\":{\"phones\":[{\"type\":2,\"value\":\"5559999\"}]},"
                + "\"original\":{\"phones\":[{\"type\":2,\"value\":\"5550001\"}]},"
                + "\"added\":{\"phones\":[{\"type\":2,\"value\":\"5557777\"}],"
                + "\"emails\":[{\"type\":1,\"value\":\"ann@new.example\"}]}}");
        ContactsFixture.setUp();
        Robolectric.setupContentProvider(NotificationInfoProvider.class, NotificationInfoProvider.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        notifications = Uri.parse("content://" + NotificationInfoProvider.AUTHORITY + "/notification_without_notify");
        ContentValues notification = new ContentValues();
        notification.put("u_id", "u1");
        messageId = ContentUris.parseId(context.getContentResolver().insert(notifications, notification));
        ContactsFixture.signIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent open = new Intent(context, ContactChangeInfoActivity.class).putExtra("MSG_ID", messageId)
                .putExtra("SENDER_ID", "u2")
                .putExtra("WHEN", System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS - 1000);
        ContactChangeInfoActivity activity = Robolectric.buildActivity(ContactChangeInfoActivity.class, open)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aFriendsChangeRequestIsShownAndAcceptedIntoTheAccount() throws Exception {
        ContactChangeInfoActivity activity = openRequest();

        assertEquals("danny", ((TextView) activity.findViewById(R.id.sender_name)).getText().toString());
        assertEquals("2 hours ago", ((TextView) activity.findViewById(R.id.sender_request_time_text)).getText()
                .toString());
        LinearLayout items = (LinearLayout) activity.findViewById(R.id.detail_view_layout);
        assertEquals(3, items.getChildCount());
        assertEquals("New mobile number: 5557777", texts(items.getChildAt(0)));
        assertEquals("Changed mobile number 5550001 5559999", texts(items.getChildAt(1)));
        assertEquals("New email: ann@new.example", texts(items.getChildAt(2)));

        activity.findViewById(R.id.yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject info = server.user("u1").getJSONObject("contact_info");
        assertEquals("5559999", info.getString("mobile_telephone_number"));
        assertEquals("5557777", info.getString("mobile_2_telephone_number"));
        assertEquals("ann@old.example", info.getString("email_address"));
        assertEquals("ann@new.example", info.getString("email_2_address"));
        assertTrue(activity.isFinishing());
        assertEquals("1", ContactsFixture.column(context.getContentResolver(), notifications, "processed",
                "_id=" + messageId));
    }

    @Test
    public void anAcceptWhoseProfileFetchFailsLeavesTheRequestOpen() throws Exception {
        ContactChangeInfoActivity activity = openRequest();
        server.stop();

        activity.findViewById(R.id.yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals("0", ContactsFixture.column(context.getContentResolver(), notifications, "processed",
                "_id=" + messageId));
    }
}
