package com.welrerio.richmessage.mms.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.providers.TelephonyConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PduPersisterTest {
    private Context mContext;
    private PduPersister mPersister;

    @Before
    public void setUp() {
        TelephonyProvider.install();
        mContext = RuntimeEnvironment.getApplication();
        mPersister = PduPersister.getPduPersister(mContext);
    }

    private static PduPart part(String type, String location, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        part.setContentId(location.getBytes());
        part.setData(data);
        return part;
    }

    private byte[] read(Uri uri) throws Exception {
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void retrieveConfPersistedToInboxLoadsBack() throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setTransactionId("T9".getBytes());
        conf.setDate(1400000000L);
        conf.setFrom(new EncodedStringValue("+8613900000009"));
        conf.addTo(new EncodedStringValue("+8613800000008"));
        conf.setSubject(new EncodedStringValue("Photos \u2600"));
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        byte[] smil = "<smil><body><par><img src=\"a.jpg\"/></par></body></smil>".getBytes();
        byte[] image = { 0, 1, 2, (byte) 0xFF, (byte) 0xD8 };
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", smil));
        body.addPart(part("image/jpeg", "a.jpg", image));
        conf.setBody(body);
        // the bytes a relay sends, as the transaction receives them
        byte[] data = new PduComposer(mContext, conf).make();
        GenericPdu parsed = new PduParser(data).parse();

        Uri uri = mPersister.persist(parsed, TelephonyConstant.Mms.Inbox.CONTENT_URI);
        PduPersister.releaseResource();
        RetrieveConf back = (RetrieveConf) mPersister.load(uri);

        assertEquals("Photos \u2600", back.getSubject().getString());
        assertEquals("+8613900000009", back.getFrom().getString());
        assertEquals(1400000000L, back.getDate());
        assertEquals(2, back.getBody().getPartsNum());
        assertArrayEquals(smil, back.getBody().getPart(0).getData());
        PduPart photo = back.getBody().getPartByContentLocation("a.jpg");
        assertArrayEquals(image, read(photo.getDataUri()));
        Cursor c = mContext.getContentResolver().query(uri,
                new String[] { "msg_box", "read", "thread_id" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        assertTrue(c.getLong(2) > 0);
        c.close();
    }

    @Test
    public void draftMovesToOutbox() throws Exception {
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue("+8613800000001") });
        req.setDate(1400000000L);
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "text_0.txt", "hello".getBytes()));
        req.setBody(body);

        Uri draft = mPersister.persist(req, TelephonyConstant.Mms.Draft.CONTENT_URI);
        Uri moved = mPersister.move(draft, Uri.parse("content://mms/outbox"));

        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(Uri.parse("content://mms/outbox"), new String[] { "_id" }, null,
                null, null);
        assertEquals(1, c.getCount());
        c.close();
        c = cr.query(Uri.parse("content://mms/drafts"), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        SendReq back = (SendReq) mPersister.load(moved);
        assertEquals("+8613800000001", back.getTo()[0].getString());
        assertArrayEquals("hello".getBytes(), back.getBody().getPart(0).getData());
    }

    @Test
    public void missingMessageOrFolderFails() throws Exception {
        try {
            mPersister.load(Uri.parse("content://mms/42"));
            fail("loaded a message that is not stored");
        } catch (MmsException expected) {
        }
        try {
            mPersister.persist(new SendReq(), Uri.parse("content://mms"));
            fail("stored a message in no folder");
        } catch (MmsException expected) {
        }
    }
}
