package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welrerio.host.MmscServer;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.providers.SyncDataManagerTest;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.transaction.SmsReceiverService;
import com.welrerio.richmessage.transaction.TransactionService;
import com.welrerio.richmessage.util.DummyApnSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The main screen's lists: the conversations and the views of failed messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenListsTest {

    private static void arrive(Application app, String address) {
        ContentValues in = new ContentValues();
        in.put("address", address);
        in.put("body", "hello");
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
    }

    /** What the spinner says of the view at this position. */
    private static String spinner(Activity activity, int position) throws Exception {
        Spinner spinner = MessageListSwitcherTest.find(activity.getWindow().getDecorView(), Spinner.class);
        return MessageListSwitcherTest.row(spinner.getAdapter().getDropDownView(position, null, spinner));
    }

    /** The list as the user sees it, once it shows count rows. */
    private static void shows(ListFragment list, int count) throws Exception {
        for (int i = 0; i < 150 && list.getListView().getCount() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, list.getListView().getCount());
    }

    /** Runs the first service of this class that the app has started since the last run. */
    private static void run(Application app, Class<? extends Service> service) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
                if (service.getName().equals(next.getComponent().getClassName())) {
                    Robolectric.buildService(service, next).create().startCommand(0, 1);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(service.getName() + " was not started");
    }

    /** The list shows at once the threads that the menu deletes, and SMS that arrive. */
    @Test
    public void conversationListShowsDeletionsAndArrivals() throws Exception {
        Application app = MessageListSwitcherTest.store();
        for (String address : new String[] { "13800138001", "13800138002", "13800138003" }) {
            arrive(app, address);
        }
        Activity activity = MessageListSwitcherTest.open(new Intent(app, MessageListSwitcher.class));
        MessageListSwitcherTest.list(activity, 3);

        shadowOf(activity).clickMenuItem(R.id.main_menu_delete_thread);
        // the menu shows the conversations anew
        ListFragment list = MessageListSwitcherTest.list(activity, 3);
        shows(list, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shows(list, 0);
        assertEquals("Conversations (0)", spinner(activity, 0));

        arrive(app, "13900139001");
        arrive(app, "13900139002");
        shows(list, 2);
        assertEquals("Conversations (2)", spinner(activity, 0));
    }

    /** Two SMS that the device stores together while the main screen is open both reach the
     * summary, burst after burst (the monitor lost one of them until the next change). */
    @Test
    public void smsStoredTogetherByTheDeviceAllReachTheSummary() throws Exception {
        SyncDataManagerTest.dropMonitor();
        Application app = MessageListSwitcherTest.store();
        MessageListSwitcherTest.open(new Intent(app, MessageListSwitcher.class));
        for (int n = 2; n <= 12; n += 2) {
            for (String address : new String[] { "13800138001", "13800138002" }) {
                ContentValues in = new ContentValues();
                in.put("address", address);
                in.put("body", "hello");
                app.getContentResolver().insert(Uri.parse("content://sms/inbox"), in);
            }
            SyncDataManagerTest.waitForSummary("(SELECT COUNT(*) FROM message_summary) = " + n).close();
        }
    }

    /** A new message to two new recipients, left with text, is listed, and opens its draft. */
    @Test
    public void draftOnlyThreadIsListedAndOpensItsDraft() throws Exception {
        Application app = MessageListSwitcherTest.store();
        ActivityController<ComposeMessageActivity> newMessage = Robolectric.buildActivity(
                ComposeMessageActivity.class, new Intent(app, ComposeMessageActivity.class)
                        .putExtra("is_compose_mode", true)).setup();
        Activity compose = newMessage.get();
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("13800138000, 13900139000");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("dinner at 8");
        newMessage.pause().stop();

        Activity activity = MessageListSwitcherTest.open(new Intent(app, MessageListSwitcher.class));
        ListView threads = MessageListSwitcherTest.list(activity, 1).getListView();
        assertEquals("Conversations (1)", spinner(activity, 0));
        assertEquals("Drafts (1)", spinner(activity, 6));
        threads.performItemClick(null, 0, threads.getAdapter().getItemId(0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("13800138000,13900139000", open.getStringExtra("address"));
        compose = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        assertEquals("dinner at 8", ((EditText) compose.findViewById(R.id.embedded_text_editor))
                .getText().toString());
    }

    /** An SMS the radio fails to send and an MMS the MMSC cannot take are listed under
     * "Not sent", and the failed-send notification counts them; an MMS that fails to download
     * is listed under "Not downloaded". */
    @Test
    public void failedMessagesAreListedInTheirViews() throws Exception {
        SyncDataManagerTest.dropMonitor();
        Application app = MessageListSwitcherTest.store();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        MmscServer mmsc = new MmscServer(app);
        mmsc.stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DummyApnSettings.KEY_SERVICE_CENTER, mmsc.url()).commit();

        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(app, ComposeMessageActivity.class).putExtra("address", "13800138000"))
                .setup().get();
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("on my way");
        compose.findViewById(R.id.send_button).performClick();
        run(app, SmsReceiverService.class);
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 200 && radio.getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(20);
        }
        Intent sent = shadowOf(radio.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
                null, null);
        run(app, SmsReceiverService.class);

        ((EditText) compose.findViewById(R.id.subject)).setText("Photo");
        compose.findViewById(R.id.send_button).performClick();
        run(app, TransactionService.class);

        NotificationInd ind = new NotificationInd();
        ind.setFrom(new EncodedStringValue("+15550001"));
        ind.setMessageSize(2000);
        ind.setExpiry(System.currentTimeMillis() / 1000L + 3600);
        ind.setContentLocation((mmsc.url() + "/1").getBytes());
        Uri notification = PduPersister.getPduPersister(app).persist(ind,
                Telephony.Mms.Inbox.CONTENT_URI);
        SyncDataManagerTest.waitForSummary("sr_stat = 135").close();
        // the download button of the notification starts this
        app.startService(new Intent(app, TransactionService.class).putExtra("type", 1)
                .putExtra("uri", notification.toString()));
        run(app, TransactionService.class);
        SyncDataManagerTest.waitForSummary(
                "(SELECT COUNT(*) FROM message_summary WHERE sr_stat = 130) = 2").close();
        SyncDataManagerTest.waitForSummary("sr_stat = 133").close();

        Activity activity = MessageListSwitcherTest.open(new Intent(app, MessageListSwitcher.class));
        activity.getActionBar().setSelectedNavigationItem(7);
        MessageListSwitcherTest.list(activity, 2);
        assertEquals("Not sent (2)", spinner(activity, 7));
        activity.getActionBar().setSelectedNavigationItem(8);
        MessageListSwitcherTest.list(activity, 1);
        assertEquals("Not downloaded (1)", spinner(activity, 8));

        // marking all read counts the failed sends again: the notification stays
        shadowOf(activity).clickMenuItem(R.id.main_menu_mark_as_read);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID));
    }
}
