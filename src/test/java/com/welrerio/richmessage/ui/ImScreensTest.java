package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.notification.AccountServiceProvider;
import com.welrerio.notification.ImServiceHost;
import com.welrerio.notification.LinxHttpServer;
import com.welrerio.notification.LinxServer;
import com.welrerio.notification.LinxSettings;
import com.welrerio.notification.NotificationService;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.SmsReceiverService;
import com.welrerio.richmessage.ui.highlight.T9Header;

import host.contacts.ContactsFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The IM screens: sharing from another app (ShareImActivity), the online mark of the contact
 * picker, and the IM switch of the settings. The device is signed in as 1001 (13800000001); its
 * friend Bob, 2002 (13900000002), is online, and Carl, 3003 (13600000003), is not.
 */
@RunWith(RobolectricTestRunner.class)
public class ImScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ContentResolver mContacts;
    private LinxServer mServer;
    private LinxHttpServer mHttp;
    private XMPPConnection mBob;
    private ServiceController<NotificationService> mService;

    @Before
    public void setUp() throws Exception {
        TelephonyProvider.install();
        mContacts = ContactsFixture.setUp();
        ContactsFixture.add(mContacts, null, null, "Bob", "Wu", "13900000002");
        ContactsFixture.add(mContacts, null, null, "Carl", "Li", "13600000003");
        String domain = LinxSettings.getInstance().getDomain();
        mServer = new LinxServer(domain);
        mServer.addUser("1001", "ticket-1001", "13800000001");
        mServer.addUser("2002", "ticket-2002", "13900000002");
        mServer.addUser("3003", "ticket-3003", "13600000003");
        mServer.addFriends("1001", "2002");
        mServer.addFriends("1001", "3003");
        LinxSettings.getInstance().setLinxServer("127.0.0.1");
        LinxSettings.getInstance().setPort(mServer.getPort());
        mHttp = new LinxHttpServer();
        LinxSettings.getInstance().setHttpPort(mHttp.getPort());
        AccountServiceProvider.install(mServer);
        Account account = new Account("13800000001", "com.welrerio");
        AccountManager am = AccountManager.get(mApp);
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, "welrerio_uid", "1001");
        am.setUserData(account, "welrerio_session", "ticket-1001");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_key_im_on", true).commit();

        // Bob's phone: online, with IM among its capabilities; the ping's answer means the server
        // has taken the presence before it
        mBob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", mServer.getPort(), domain));
        mBob.connect();
        mBob.login("2002", "ticket-2002", "phone");
        Presence cap = new Presence(Presence.Type.available);
        cap.setStatus("cap_4096");
        mBob.sendPacket(cap);
        IQ ping = new IQ() {
            public String getChildElementXML() {
                return "<ping xmlns='urn:xmpp:ping'/>";
            }
        };
        PacketCollector pong = mBob.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        mBob.sendPacket(ping);
        assertNotNull(pong.nextResult(5000));
        mService = ImServiceHost.install(mApp);
    }

    @After
    public void tearDown() throws Exception {
        mService.destroy();
        mBob.disconnect();
        mServer.stop();
        mHttp.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** Another app shares through ACTION_SEND; the share screen takes it. */
    private ShareImActivity share(Intent send) {
        assertEquals(ShareImActivity.class.getName(), mApp.getPackageManager()
                .queryIntentActivities(send, 0).get(0).activityInfo.name);
        ShareImActivity a = Robolectric.buildActivity(ShareImActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    @Test
    public void aPictureSharedToAnOnlineFriendReachesHimOverIm() throws Exception {
        File picture = new File(mApp.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        PacketCollector inbox = mBob.createPacketCollector(new PacketTypeFilter(Message.class));
        final ShareImActivity a = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.im_image).getVisibility());

        // Bob picked from the contacts
        a.findViewById(R.id.btn_contact_picker).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.welrerio.richmessage.action.SINGLE_PICK_CONTACTS", pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(
                ContactsMultiPickActivity.EXTRA_NUMBERS, new String[] { "13900000002" }));
        waitFor(() -> a.findViewById(R.id.bottom_button_2).isEnabled());
        a.findViewById(R.id.bottom_button_2).performClick();
        assertTrue(a.isFinishing());

        // Bob's phone gets the file message; its zip holds the picture
        Message m = (Message) inbox.nextResult(10000);
        assertNotNull(m);
        ZipInputStream zip = new ZipInputStream(new URL((String) m.getProperty("url")).openStream());
        assertTrue(zip.getNextEntry().getName().endsWith(".jpg"));
        assertArrayEquals(java.nio.file.Files.readAllBytes(picture.toPath()), read(zip));
        zip.close();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void textSharedToANumberWithoutImGoesAsSms() throws Exception {
        // the default SmsManager outlives the tests
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        final ShareImActivity a = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see you at eight"));
        // typed, and accepted by the separator
        ((android.widget.EditText) a.findViewById(R.id.recipients_editor)).setText("13700000007,");
        waitFor(() -> a.findViewById(R.id.bottom_button_2).isEnabled());
        a.findViewById(R.id.bottom_button_2).performClick();

        // queued, then sent by the service that SmsReceiver starts
        final Intent[] sender = new Intent[1];
        waitFor(() -> {
            for (Intent next; sender[0] == null && (next = shadowOf(mApp).getNextStartedService()) != null;) {
                sender[0] = SmsReceiverService.class.getName().equals(next.getComponent().getClassName())
                        ? next : null;
            }
            return sender[0] != null;
        });
        Robolectric.buildService(SmsReceiverService.class, sender[0]).create().startCommand(0, 1);
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("13700000007", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("see you at eight", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void thePickerMarksTheFriendsWhoAreOnline() throws Exception {
        // the quick-search index outlives the tests: this one's rows only
        Uri index = Uri.withAppendedPath(T9Header.QSC_URI, "lookup");
        mApp.getContentResolver().delete(index, null, null);
        ContactsMultiPickActivityTest.index(mContacts, 1, "Bob Wu", "13900000002", "bob wu");
        ContactsMultiPickActivityTest.index(mContacts, 2, "Carl Li", "13600000003", "carl li");
        Intent pick = new Intent("com.welrerio.richmessage.action.SINGLE_PICK_CONTACTS")
                .putExtra(ContactsMultiPickActivity.EXTRA_SINGLE_MODE, true);
        Activity picker = Robolectric.buildActivity(ContactsMultiPickActivity.class, pick).setup().get();
        final ListView list = (ListView) picker.findViewById(android.R.id.list);
        // the marks follow the service's roster, once it is signed in
        waitFor(() -> list.getCount() == 2 && list.getAdapter().getView(0, null, list)
                .findViewById(R.id.online).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.online)
                .getVisibility());
        mApp.getContentResolver().delete(index, null, null);
    }

    @Test
    public void anImStillArrivesAfterImIsSwitchedOffAndOn() throws Exception {
        final android.os.IBinder binder = mService.get().onBind(new Intent());
        final com.welrerio.notification.INotificationService service =
                com.welrerio.notification.INotificationService.Stub.asInterface(binder);
        waitFor(() -> service.isLogin());
        IPSettingsActivity settings = Robolectric.setupActivity(IPSettingsActivity.class);
        SettingsScreensTest.click(settings, "pref_key_im_on");
        waitFor(() -> !service.isLogin());
        SettingsScreensTest.click(settings, "pref_key_im_on");
        waitFor(() -> service.isLogin());

        Message m = new Message("1001@" + LinxSettings.getInstance().getDomain(), Message.Type.chat);
        m.setBody("still there?");
        m.setProperty("app_id", 13);
        m.setProperty("fromp", "13900000002");
        mBob.sendPacket(m);
        waitFor(() -> "still there?".equals(inbox("body")));
        assertEquals("13900000002", inbox("address"));
    }

    private String inbox(String column) {
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.IM.Inbox.CONTENT_URI,
                new String[] { column }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
