package com.welrerio.richmessage.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.welrerio.host.MmscServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.ReadRecInd;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.util.DummyApnSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MmsTransactionTest {
    private Application mApp;
    private MmscServer mMmsc;

    @Before
    public void setUp() throws Exception {
        TelephonyProvider.install();
        mApp = RuntimeEnvironment.getApplication();
        mMmsc = new MmscServer(mApp);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(DummyApnSettings.KEY_SERVICE_CENTER, mMmsc.url()).commit();
    }

    @After
    public void tearDown() {
        mMmsc.stop();
    }

    private static SendReq message(String from, String to, String subject, PduPart... parts) {
        SendReq req = new SendReq();
        if (from != null) {
            req.setFrom(new EncodedStringValue(from));
        }
        req.setTo(new EncodedStringValue[] { new EncodedStringValue(to) });
        req.setSubject(new EncodedStringValue(subject));
        PduBody body = new PduBody();
        for (PduPart part : parts) {
            body.addPart(part);
        }
        req.setBody(body);
        return req;
    }

    private static PduPart part(String type, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(name.getBytes());
        part.setContentId(("<" + name + ">").getBytes());
        part.setData(data);
        return part;
    }

    /** Runs TransactionService for the intent the app started it with. */
    private void startTransactionService() {
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null;) {
            if (i.getComponent() != null
                    && TransactionService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(TransactionService.class, i).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("TransactionService was not started");
    }

    /** Runs the service until the row's column has left its pending value. */
    private void runTransactionService(Uri row, String column, int pending) throws Exception {
        startTransactionService();
        for (int i = 0; i < 200 && pending == intValue(row, column, pending); i++) {
            Thread.sleep(50);
        }
    }

    private int intValue(Uri row, String column, int missing) {
        Cursor c = mApp.getContentResolver().query(row, new String[] { column }, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : missing - 1;
        } finally {
            c.close();
        }
    }

    private byte[] read(Uri uri) throws Exception {
        InputStream in = mApp.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void sentMmsReachesTheMmscAndMovesToTheSentBox() throws Exception {
        Uri draft = PduPersister.getPduPersister(mApp).persist(
                message(null, "+15550002", "Hi", part("text/plain", "text_0.txt", "hello mms".getBytes())),
                Telephony.Mms.Draft.CONTENT_URI);

        assertTrue(new MmsMessageSender(mApp, draft).sendMessage(1));
        runTransactionService(draft, "st", 129);

        assertEquals(1, mMmsc.received().size());
        GenericPdu got = mMmsc.received().get(0);
        assertEquals(PduHeaders.MESSAGE_TYPE_SEND_REQ, got.getMessageType());
        SendReq req = (SendReq) got;
        assertEquals("+15550002", req.getTo()[0].getString());
        assertEquals("Hi", req.getSubject().getString());
        assertArrayEquals("hello mms".getBytes(), req.getBody().getPart(0).getData());
        assertEquals(2, intValue(draft, "msg_box", 0));
        assertEquals(131, intValue(draft, "st", 0));
    }

    @Test
    public void mmsThatCannotReachTheMmscStaysFailedInTheOutbox() throws Exception {
        mMmsc.stop();
        Uri draft = PduPersister.getPduPersister(mApp).persist(
                message(null, "+15550002", "Hi", part("text/plain", "text_0.txt", "x".getBytes())),
                Telephony.Mms.Draft.CONTENT_URI);

        new MmsMessageSender(mApp, draft).sendMessage(1);
        runTransactionService(draft, "st", 129);

        assertEquals(4, intValue(draft, "msg_box", 0));
        assertEquals(130, intValue(draft, "st", 0));
    }

    /** An MMS of no recipient is refused by the MMSC, and stays failed in the outbox. */
    @Test
    public void mmsOfNoRecipientIsRefusedAndStaysFailed() throws Exception {
        SendReq req = message(null, "+15550002", "Hi", part("text/plain", "text_0.txt", "x".getBytes()));
        req.setTo(null);
        Uri draft = PduPersister.getPduPersister(mApp).persist(req, Telephony.Mms.Draft.CONTENT_URI);

        new MmsMessageSender(mApp, draft).sendMessage(1);
        runTransactionService(draft, "st", 129);

        assertEquals(1, mMmsc.received().size());
        assertEquals(0xE3, intValue(draft, "resp_st", 0));
        assertEquals(4, intValue(draft, "msg_box", 0));
        assertEquals(130, intValue(draft, "st", 0));
    }

    @Test
    public void retrievedMmsLandsInTheInboxWithItsParts() throws Exception {
        byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };
        String location = mMmsc.keep(message("+15550001", "+15550009", "Photo",
                part("text/plain", "text_0.txt", "see this".getBytes()),
                part("image/png", "image.png", image)));
        NotificationInd ind = new NotificationInd();
        ind.setTransactionId("T1".getBytes());
        ind.setFrom(new EncodedStringValue("+15550001"));
        ind.setSubject(new EncodedStringValue("Photo"));
        ind.setMessageClass("personal".getBytes());
        ind.setMessageSize(200);
        ind.setExpiry(System.currentTimeMillis() / 1000L + 3600);
        ind.setContentLocation(location.getBytes());
        PduPersister persister = PduPersister.getPduPersister(mApp);
        Uri notification = persister.persist(ind, Telephony.Mms.Inbox.CONTENT_URI);

        // The download button of a notification in the message list starts this.
        Intent intent = new Intent(mApp, TransactionService.class);
        intent.putExtra("uri", notification.toString());
        intent.putExtra("type", 1);
        mApp.startService(intent);
        runTransactionService(notification, "m_type", PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);

        Cursor c = mApp.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                new String[] { "_id", "m_type", "st" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Uri msg = ContentUris.withAppendedId(Uri.parse("content://mms"), c.getLong(0));
        assertEquals(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, c.getInt(1));
        assertEquals(134, c.getInt(2));
        c.close();
        RetrieveConf conf = (RetrieveConf) persister.load(msg);
        assertEquals("+15550001", conf.getFrom().getString());
        assertEquals("Photo", conf.getSubject().getString());
        assertEquals(2, conf.getBody().getPartsNum());
        assertArrayEquals("see this".getBytes(), read(conf.getBody().getPart(0).getDataUri()));
        assertArrayEquals(image, read(conf.getBody().getPart(1).getDataUri()));
    }

    @Test
    public void readReportReachesTheMmscWithTheMessageId() throws Exception {
        MmsMessageSender.sendReadReport(mApp, "+15550001", null, "M7", PduHeaders.READ_STATUS_READ);
        startTransactionService();
        for (int i = 0; i < 200 && mMmsc.received().isEmpty(); i++) {
            Thread.sleep(50);
        }

        ReadRecInd report = (ReadRecInd) mMmsc.received().get(0);
        assertEquals("+15550001", report.getTo()[0].getString());
        assertArrayEquals("M7".getBytes(), report.getMessageId());
        assertEquals(PduHeaders.READ_STATUS_READ, report.getReadStatus());
    }
}
