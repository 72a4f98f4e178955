package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;

import com.welrerio.host.SimCard;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.transaction.SystemEventService;
import com.welrerio.richmessage.ui.MessageFragmentUnread;
import com.welrerio.richmessage.ui.MessageListActivity;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.ui.SmsMmsSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SimSmsProviderTest {
    private Application mApp;
    private SimCard mCard;

    /** A card holding two received messages; the start reads it in (START_UP's system
     * service). */
    @Before
    public void startWithTwoMessagesOnTheCard() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        // the app's store outlives a test: an earlier test's rows are dropped
        MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase().delete("message_summary", null, null);
        mCard = SimCard.install();
        mCard.store(3, SimSmsUtil.createDeliverPdu("+8613800100500", "10086",
                System.currentTimeMillis(), false, "Your balance is 12.30", 3).getPDU());
        mCard.store(1, SimSmsUtil.createDeliverPdu("+8613800100500", "13900000001",
                System.currentTimeMillis() - 60000, false, "On my way", 1).getPDU());
        // as in a new process: an earlier test's SIM load is forgotten
        MessageUtils.setSyncStatus(MessageUtils.SYNC_FAIL);

        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        do {
            service = shadowOf(mApp).getNextStartedService();
        } while (!SystemEventService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(SystemEventService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 200 && simSummary().split(";").length < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The addresses of the SIM view's rows. */
    private String simSummary() {
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { "address" }, "type = 2", null, "date");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(';');
        }
        c.close();
        return sb.toString();
    }

    /** The SIM view, opened from the SMS settings' SIM item, lists the card's two messages. */
    @Test
    public void simViewListsTheMessagesOnTheCard() throws Exception {
        SmsMmsSettingsActivity settings = Robolectric.setupActivity(SmsMmsSettingsActivity.class);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
                settings.findPreference("pref_key_manage_sim_messages"));
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        MessageFragmentUnread list = (MessageFragmentUnread) activity.getFragmentManager()
                .findFragmentByTag("fragment_message_list");
        ListAdapter adapter = null;
        for (int i = 0; i < 100 && (adapter == null || adapter.getCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            adapter = list.getListAdapter();
            Thread.sleep(20);
        }
        assertEquals(2, adapter.getCount());
        assertEquals("SIM card messages", activity.getActionBar().getTitle().toString());
    }

    /** Moving a SIM message to the phone stores it there, frees its record on the card and takes
     * it out of the SIM view. */
    @Test
    public void simMessageMovedToThePhoneLeavesTheCard() {
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { "mid" }, "type = 2 AND address = '10086'", null, null);
        c.moveToFirst();
        Uri sim = TelephonyConstant.MessageSummary.getMessageUri(2, c.getLong(0));
        c.close();

        MessageUtils.moveSingleMessage(mApp, 2, sim, new Handler(Looper.getMainLooper()), () -> { });

        assertEquals(1, mCard.count());
        assertEquals("13900000001;", simSummary());
        c = mApp.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI_ANDROID,
                new String[] { "body" }, "address = '10086'", null, null);
        c.moveToFirst();
        assertEquals("Your balance is 12.30", c.getString(0));
        c.close();
    }

    /** Moving a phone message to the card writes neither its text nor its number to the log. */
    @Test
    public void phoneMessageMovedToTheCardStaysOutOfTheLog() {
        simMessageMovedToThePhoneLeavesTheCard();
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { "mid" }, "type = 0 AND address = '10086'", null, null);
        c.moveToFirst();
        Uri phone = TelephonyConstant.MessageSummary.getMessageUri(0, c.getLong(0));
        c.close();
        ShadowLog.reset();

        MessageUtils.moveSingleMessage(mApp, 0, phone, new Handler(Looper.getMainLooper()), () -> { });

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("balance") || item.msg.contains("10086"));
        }
    }
}
