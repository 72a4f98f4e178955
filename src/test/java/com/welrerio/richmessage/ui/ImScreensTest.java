package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welrerio.host.ConfigurationServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.notification.AccountServiceProvider;
import com.welrerio.notification.ImServiceHost;
import com.welrerio.notification.LinxHttpServer;
import com.welrerio.notification.LinxServer;
import com.welrerio.notification.LinxSettings;
import com.welrerio.notification.NotificationService;
import com.welrerio.notification.NotificationServiceTest;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.SyncDataManagerTest;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.SmsReceiverService;
import com.welrerio.richmessage.ui.highlight.T9Header;
import com.welrerio.richmessage.xmessage.ImAttachmentActivity;
import com.welrerio.richmessage.xmessage.imstatus.ImStatus;
import com.welrerio.richmessage.xmessage.transaction.ImDownloadService;
import com.welrerio.richmessage.xmessage.walkietalkie.Walkietalkie;

import host.contacts.ContactsFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The IM screens: sharing from another app (ShareImActivity), the online mark of the contact
 * picker, the IM switch of the settings, and IM from the compose screen (text, a photo, a voice
 * clip; to a number not online, a clip as IP SMS). The device is signed in as 1001
 * (13800000001); its friend Bob, 2002 (13900000002), is online, and Carl, 3003 (13600000003), is
 * not.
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
        SyncDataManagerTest.dropMonitor();
        TelephonyProvider.install();
        // the message store outlives the tests
        android.database.sqlite.SQLiteDatabase db =
                MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase();
        for (String table : new String[] { "im", "message_summary", "threads", "canonical_addresses" }) {
            db.delete(table, null, null);
        }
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
        NotificationServiceTest.disconnect(mBob);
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

    private File picture() throws Exception {
        File picture = new File(mApp.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return picture;
    }

    /** The next file message that reaches Bob's phone: the zip it links to. */
    private static ZipInputStream fileReceived(PacketCollector inbox) throws Exception {
        Message m = (Message) inbox.nextResult(10000);
        assertNotNull(m);
        return new ZipInputStream(new URL((String) m.getProperty("url")).openStream());
    }

    @Test
    public void aPictureSharedToAnOnlineFriendReachesHimOverIm() throws Exception {
        File picture = picture();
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
        ZipInputStream zip = fileReceived(inbox);
        assertTrue(zip.getNextEntry().getName().endsWith(".jpg"));
        assertArrayEquals(java.nio.file.Files.readAllBytes(picture.toPath()), read(zip));
        zip.close();
    }

    @Test
    public void aSharedPictureStaysWhenTheScreenTurns() throws Exception {
        ActivityController<ShareImActivity> c = Robolectric.buildActivity(ShareImActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture()))).setup();
        Configuration turned = new Configuration(mApp.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // turned, as on a device, and shown again
        c.configurationChange(turned).visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.im_image).getVisibility());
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

        assertEquals("13700000007", sentSms(sms).getDestinationAddress());
        assertEquals("see you at eight", sms.getLastSentTextMessageParams().getText());
    }

    /** Done in the picker with no one checked leaves the share open, with no recipient. */
    @Test
    public void pickerDoneWithNoOneCheckedKeepsTheShareOpen() throws Exception {
        ShareImActivity a = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see you at eight"));
        a.findViewById(R.id.btn_contact_picker).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // what the picker returns when nothing is checked: OK, and no numbers
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertFalse(a.isFinishing());
        assertEquals("", ((EditText) a.findViewById(R.id.recipients_editor)).getText().toString());
    }

    /** The SMS queued by a send, sent by the service that SmsReceiver starts. */
    private ShadowSmsManager.TextSmsParams sentSms(final ShadowSmsManager sms) throws Exception {
        run(SmsReceiverService.class);
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        return sms.getLastSentTextMessageParams();
    }

    /** Runs the service of this class once the app has started it. */
    private <T extends android.app.Service> void run(Class<T> service) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(mApp).getNextStartedService()) != null;) {
                started[0] = service.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return started[0] != null;
        });
        Robolectric.buildService(service, started[0]).create().startCommand(0, 1);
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
        waitFor(() -> "still there?".equals(im(TelephonyConstant.IM.Inbox.CONTENT_URI, "body")));
        assertEquals("13900000002", im(TelephonyConstant.IM.Inbox.CONTENT_URI, "address"));
    }

    private String im(Uri uri, String column) {
        Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The compose screen to this number; to a friend online, once ImTransport has said so. */
    private ComposeMessageActivity compose(String number, boolean online) throws Exception {
        final ComposeMessageActivity a = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("address", number)).setup().get();
        if (online) {
            waitFor(() -> a.findViewById(R.id.im_status).getVisibility() == View.VISIBLE);
        }
        return a;
    }

    @Test
    public void composedTextGoesOverImToAnOnlineFriendAndAsSmsToAnOfflineOne() throws Exception {
        PacketCollector inbox = mBob.createPacketCollector(new PacketTypeFilter(Message.class));
        ComposeMessageActivity a = compose("13900000002", true);
        // typing tells Bob first
        ((EditText) a.findViewById(R.id.embedded_text_editor)).setText("over im");
        assertTrue(((Message) inbox.nextResult(10000)).getBody().startsWith(
                ImStatus.IM_INFORM_TAG + ":" + ImStatus.TEXT + ";active;"));
        a.findViewById(R.id.send_button).performClick();
        Message m = (Message) inbox.nextResult(10000);
        assertEquals("over im", m.getBody());
        // Bob's phone confirms it, and the IM is sent
        Message receipt = new Message(m.getFrom());
        receipt.setPacketID(m.getPacketID());
        receipt.addExtension(new DefaultPacketExtension("received", "urn:xmpp:receipts"));
        mBob.sendPacket(receipt);
        waitFor(() -> "2".equals(im(TelephonyConstant.IM.CONTENT_URI, "type")));

        // Carl is offline
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        ComposeMessageActivity b = compose("13600000003", false);
        ((EditText) b.findViewById(R.id.embedded_text_editor)).setText("over sms");
        b.findViewById(R.id.send_button).performClick();
        assertEquals("13600000003", sentSms(sms).getDestinationAddress());
        assertEquals("over sms", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void aPhotoFromTheComposeScreenGoesOverIm() throws Exception {
        File picture = picture();
        PacketCollector inbox = mBob.createPacketCollector(new PacketTypeFilter(Message.class));
        ComposeMessageActivity a = compose("13900000002", true);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.compose_add_picture));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // shown before it is sent
        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImAttachmentActivity.GET_PHOTO_ACTION, preview.getAction());
        Activity shown = Robolectric.buildActivity(ImAttachmentActivity.class, preview).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shown.findViewById(R.id.bottom_button_2).performClick();
        shadowOf(a).receiveResult(preview, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());

        ZipInputStream zip = fileReceived(inbox);
        assertTrue(zip.getNextEntry().getName().endsWith(".jpg"));
        assertArrayEquals(java.nio.file.Files.readAllBytes(picture.toPath()), read(zip));
    }

    @Test
    public void aVoiceClipIsRecordedSentAndTheAnswerPlayed() throws Exception {
        PacketCollector inbox = mBob.createPacketCollector(new PacketTypeFilter(Message.class));
        ComposeMessageActivity a = compose("13900000002", true);
        a.findViewById(R.id.im_mode).performClick();
        View talk = a.findViewById(R.id.talk_button);
        assertEquals(View.GONE, a.findViewById(R.id.embedded_text_editor).getVisibility());

        // two seconds held
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> Walkietalkie.sIsRecording);
        assertEquals(View.VISIBLE, a.findViewById(R.id.vu_meter).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> "audio/ptt".equals(im(TelephonyConstant.IM.CONTENT_URI, "mimetype")));

        // Bob is told, gets a clip of 100 frames, and sends one back
        assertTrue(((Message) inbox.nextResult(10000)).getBody().startsWith(
                ImStatus.IM_INFORM_TAG + ":" + ImStatus.AUDIO + ";"));
        Message m = (Message) inbox.nextResult(10000);
        ZipInputStream zip = new ZipInputStream(new URL((String) m.getProperty("url")).openStream());
        assertTrue(zip.getNextEntry().getName().endsWith(".3gp"));
        assertEquals(6 + 100 * 13, read(zip).length);
        Message answer = new Message("1001@" + LinxSettings.getInstance().getDomain(), Message.Type.chat);
        answer.setProperty("app_id", 13);
        answer.setProperty("fromp", "13900000002");
        answer.setProperty("url", m.getProperty("url"));
        // fetched to the storage card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBob.sendPacket(answer);
        run(ImDownloadService.class);

        // it plays once it is fetched; a tap on its bubble stops it
        waitFor(() -> Walkietalkie.sIsPlayingAudio);
        final ListView history = (ListView) a.findViewById(R.id.history);
        waitFor(() -> history.getAdapter().getCount() == 2);
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        assertTrue(!Walkietalkie.sIsPlayingAudio);
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        assertTrue(Walkietalkie.sIsPlayingAudio);
        // the player outlives the test
        Walkietalkie.stopAudio();
    }

    /** A file message's row, as ImTransport leaves it for ImDownloadService to fetch. */
    private Uri fileRow(String url) {
        ContentValues in = new ContentValues();
        in.put("address", "13900000002");
        in.put("file_uri", url);
        in.put("sr_stat", 132);
        return mApp.getContentResolver().insert(TelephonyConstant.IM.Inbox.CONTENT_URI, in);
    }

    @Test
    public void aRowWithoutALinkHoldsNoDownloadUpAndAFetchedFileStaysFetched() throws Exception {
        // a zip of one picture on the IM file server
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("photo.jpg"));
        zip.write(new byte[] { 1, 2, 3 });
        zip.close();
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + mHttp.getPort()
                + "/plugins/xDevice/upload?filename=photo.zip").openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(bytes.toByteArray());
        String url = new String(read(upload.getInputStream()), "UTF-8");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        final Uri noLink = fileRow(""), photo = fileRow(url);
        final ServiceController<ImDownloadService> service =
                Robolectric.buildService(ImDownloadService.class).create();
        Looper looper = ReflectionHelpers.<android.os.Handler>getField(service.get(), "mServiceHandler")
                .getLooper();
        // both queued before the first is taken
        shadowOf(looper).pause();
        service.withIntent(new Intent().putExtra(ImDownloadService.MESSAGE_URI, noLink)).startCommand(0, 1);
        service.withIntent(new Intent().putExtra(ImDownloadService.MESSAGE_URI, photo)).startCommand(0, 2);
        shadowOf(looper).unPause();
        // both done: the queue is empty
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("134", im(photo, "sr_stat"));
        // the download's four-minute timeout passes
        shadowOf(looper).idleFor(Duration.ofMinutes(5));
        assertEquals("134", im(photo, "sr_stat"));
        assertTrue(im(photo, "file_uri").endsWith("photo.jpg"));
        service.destroy();
    }

    @Test
    public void aVoiceClipForAnOfflineNumberGoesAsIpSmsWhoseFileIsFetchedWhereItArrives()
            throws Exception {
        ConfigurationServer files = new ConfigurationServer();
        System.setProperty("configuration.server.url", files.url());
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
            sms.clearLastSentTextMessageParams();
            ComposeMessageActivity a = compose("13600000003", false);
            a.findViewById(R.id.im_mode).performClick();
            View talk = a.findViewById(R.id.talk_button);
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            waitFor(() -> Walkietalkie.sIsRecording);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

            // the clip's link goes by SMS
            assertEquals("13600000003", sentSms(sms).getDestinationAddress());
            String body = sms.getLastSentTextMessageParams().getText();
            assertTrue(body, body.startsWith("/*Walkie talkie*/ Share file from Rich-Message (0.6KB) "
                    + files.url()));
            byte[] clip = read(new URL(body.substring(body.indexOf("http"))).openStream());
            assertEquals(6 + 50 * 13, clip.length);

            // where it arrives, the file is fetched into its row
            ContentValues in = new ContentValues();
            in.put("address", "13600000003");
            in.put("body", body);
            in.put("date", System.currentTimeMillis());
            mApp.getContentResolver().insert(Uri.parse("content://sms/inbox"), in);
            Cursor c = SyncDataManagerTest.waitForSummary("msg_box = 1 AND subject IS NOT NULL");
            JSONObject file = new JSONObject(c.getString(c.getColumnIndexOrThrow("subject")));
            c.close();
            assertEquals("audio/ptt", file.getString("mimetype"));
            assertTrue(file.getString("file_uri").endsWith(".3gp"));
            assertArrayEquals(clip, java.nio.file.Files.readAllBytes(
                    new File(Uri.parse(file.getString("file_uri")).getPath()).toPath()));
        } finally {
            System.clearProperty("configuration.server.url");
            files.stop();
        }
    }
}
