package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.backup.BackupRestoreActivity;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.SecurityBoxProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageListSwitcherTest {

    private static Application received(String address, String body) {
        Application app = store();
        ContentValues in = new ContentValues();
        in.put("address", address);
        in.put("body", body);
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        return app;
    }

    /** The device's store, and the app's, empty: the app's helper outlives a test. */
    static Application store() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase();
        for (String table : new String[] { "message_summary", "threads", "spam" }) {
            db.delete(table, null, null);
        }
        return app;
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(MessageListSwitcher.class, intent).setup().get();
    }

    /** The list the spinner shows, once it holds count rows. */
    private static ListFragment list(Activity activity, int count) throws Exception {
        ListFragment list = null;
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = (ListFragment) activity.getFragmentManager().findFragmentByTag("fragment_message_list");
            ListAdapter adapter = list == null ? null : list.getListAdapter();
            if (adapter != null && adapter.getCount() == count) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(count, list.getListAdapter().getCount());
        return list;
    }

    private static int count(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void waitFor(Uri uri, int rows) throws Exception {
        for (int i = 0; i < 150 && count(uri) != rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(rows, count(uri));
    }

    /** Long-presses the first row and picks an item of the multi-select bar. */
    private static void multiSelect(AbsListView list, int itemId) {
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The launcher's intent opens the main screen, which lists the threads; a tap opens one. */
    @Test
    public void launcherOpensTheConversationList() throws Exception {
        Application app = received("13800138000", "hello");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MessageListSwitcher.class.getName(), launch.getComponent().getClassName());

        Activity activity = open(launch);
        ListFragment list = list(activity, 1);
        assertTrue(list instanceof MessageFragmentConversation);
        list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("13800138000", thread.getStringExtra("address"));
    }

    /** A notification of new spam opens the main screen on the spam view. */
    @Test
    public void newSpamOpensTheSpamView() throws Exception {
        Application app = store();
        ContentValues spam = new ContentValues();
        spam.put("address", "10690000");
        spam.put("body", "you won");
        spam.put("type", 0);
        app.getContentResolver().insert(TelephonyConstant.SPAM.CONTENT_URI, spam);

        Intent intent = new Intent(Intent.ACTION_MAIN).setType("vnd.android-dir/mms-sms")
                .putExtra("spam_new", true);
        assertEquals(MessageListSwitcher.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertTrue(list(open(intent), 1) instanceof MessageFragmentSpam);
    }

    /** The spinner names each view with its count: the spam table counts as spam, not the rest. */
    @Test
    public void spinnerCountsEachView() throws Exception {
        Application app = received("13800138000", "hello");
        ContentValues spam = new ContentValues();
        spam.put("address", "10690000");
        spam.put("type", 0);
        app.getContentResolver().insert(TelephonyConstant.SPAM.CONTENT_URI, spam);
        app.getContentResolver().insert(TelephonyConstant.SPAM.CONTENT_URI, spam);
        Activity activity = open(new Intent(app, MessageListSwitcher.class));
        list(activity, 1);
        Spinner spinner = find(activity.getWindow().getDecorView(), Spinner.class);
        String[] expected = { "Conversations (1)", "New messages (1)", "All messages (1)",
                "Inbox (1)", "Sent (0)", "Outbox (0)", "Drafts (0)", "Not sent (0)",
                "Not downloaded (0)", "SIM card messages (0)", "Chat messages (0)", "Spam (2)" };
        assertEquals(expected.length, spinner.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], row(spinner.getAdapter().getDropDownView(i, null, spinner)));
        }
        assertEquals(expected[0], row(spinner.getSelectedView()));
    }

    private static String row(View row) throws Exception {
        TextView count = (TextView) row.findViewById(R.id.msg_count);
        for (int i = 0; i < 100 && !count.getText().toString().startsWith("("); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ((TextView) row.findViewById(R.id.title)).getText() + " " + count.getText();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The MENU key opens the tabbed menu; each of its items opens its screen or does its job. */
    @Test
    public void menuItemsDoTheirJobs() throws Exception {
        Application app = received("13800138000", "hello");
        Activity activity = open(new Intent(app, MessageListSwitcher.class));
        list(activity, 1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupCustomMenu popup = (PopupCustomMenu) shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = find(popup.getContentView(), ViewPager.class);
        GridView[] pages = new GridView[2];
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            pages[page.getAdapter().getCount() == 8 ? 0 : 1] = page;
        }

        Object[] opens = { IPSettingsActivity.class, ThemeSelectActivity.class,
                MessageListActivity.class, null, null, MessagingPreferenceActivity.class, null, null,
                ImSettingWizard.class, null, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER,
                AboutViewActivity.class, BackupRestoreActivity.class };
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        for (int i = 0; i < opens.length; i++) {
            GridView page = pages[i / 8];
            page.performItemClick(null, i % 8, page.getAdapter().getItemId(i % 8));
            assertTrue(!popup.isShowing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (opens[i] instanceof Class) {
                assertEquals(((Class<?>) opens[i]).getName(), started.getComponent().getClassName());
            } else if (opens[i] != null) {
                assertEquals(opens[i], started.getAction());
            }
            switch (i) {
                case 2: // manage SIM
                    assertEquals(5, started.getIntExtra("viewIndex", 0));
                    break;
                case 3: // mark as read
                    for (int k = 0; k < 100 && unread() > 0; k++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                    assertEquals(0, unread());
                    break;
                case 4: // delete conversations, once confirmed
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                            DialogInterface.BUTTON_POSITIVE).performClick();
                    waitFor(TelephonyConstant.MainThreads.CONTENT_URI, 0);
                    waitFor(TelephonyConstant.Sms.CONTENT_URI, 0);
                    break;
                case 6: // switch to the folders
                    assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app)
                            .getString(MessagingPreferenceActivity.VIEW_SWITCH, null));
                    shadowOf(Looper.getMainLooper()).idle();
                    assertTrue(activity.getFragmentManager().findFragmentByTag(
                            "fragment_message_list") instanceof MessageFragmentUnread);
                    break;
                case 7: // check update, here without a network
                    assertEquals(app.getString(R.string.network_is_unavailable),
                            ShadowToast.getTextOfLatestToast());
                    break;
                case 10: // rating
                    assertEquals(MessageUtils.RICHMESSAGE_MARKET_URI, started.getDataString());
                    break;
                case 11: // share
                    assertEquals(app.getString(R.string.share_richmessage),
                            ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT))
                                    .getStringExtra(Intent.EXTRA_TEXT));
                    break;
            }
        }
        // new message and search stay in the action bar
        shadowOf(activity).clickMenuItem(R.id.action_new_msg);
        assertEquals(ComposeMessageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals("com.welrerio.richmessage.action.SEARCH_MESSAGE",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static int unread() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TelephonyConstant.Sms.CONTENT_URI, null, "read = 0", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Multi-select moves a message into the security box, and the box's moves it back out. */
    @Test
    public void messagesMoveIntoAndOutOfTheSecurityBox() throws Exception {
        Application app = received("13800138000", "secret");
        Activity activity = open(new Intent(app, MessageListSwitcher.class));
        activity.getActionBar().setSelectedNavigationItem(3);
        ListFragment inbox = list(activity, 1);
        multiSelect(inbox.getListView(), R.id.multi_move_security);
        waitFor(SecurityBoxProvider.CONTENT_URI, 1);
        assertEquals(0, count(TelephonyConstant.Sms.CONTENT_URI));
        list(activity, 0);

        SecurityBox box = Robolectric.buildActivity(SecurityBox.class).setup().get();
        AbsListView boxList = (AbsListView) box.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && boxList.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        multiSelect(boxList, R.id.multi_move);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        waitFor(SecurityBoxProvider.CONTENT_URI, 0);
        Cursor c = app.getContentResolver().query(TelephonyConstant.Sms.Inbox.CONTENT_URI,
                new String[] { "address", "body" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("13800138000 secret", c.getString(0) + " " + c.getString(1));
        c.close();
        list(activity, 1);
    }
}
