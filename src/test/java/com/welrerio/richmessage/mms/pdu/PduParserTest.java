package com.welrerio.richmessage.mms.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PduParserTest {

    /** Octets as given; a String stands for its UTF-8 octets and a terminating 0. */
    private static byte[] pdu(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String) {
                byte[] b = ((String) item).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                out.write(0);
            } else if (item instanceof byte[]) {
                out.write((byte[]) item, 0, ((byte[]) item).length);
            } else {
                out.write((Integer) item);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void parsesNotificationInd() {
        byte[] subject = "Holiday \u2600".getBytes(StandardCharsets.UTF_8);
        byte[] data = pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92,
                0x89, 16, 0x80, "+8613800000000",
                0x96, subject.length + 2, 0xEA, subject, 0,
                0x8A, 0x80,
                0x8E, 2, 0x30, 0x39,
                0x88, 6, 0x80, 4, 0x65, 0x00, 0x00, 0x01,
                0x83, "http://mmsc.example/m1");

        NotificationInd ind = (NotificationInd) new PduParser(data).parse();

        assertEquals("+8613800000000", ind.getFrom().getString());
        assertEquals("Holiday \u2600", ind.getSubject().getString());
        assertEquals(12345, ind.getMessageSize());
        assertEquals(0x65000001L, ind.getExpiry());
        assertEquals("personal", new String(ind.getMessageClass()));
        assertEquals("http://mmsc.example/m1", new String(ind.getContentLocation()));
    }

    @Test
    public void parsesRetrieveConfWithSmilStartFirst() {
        byte[] smil = "<smil><body><par><text src=\"text.txt\"/></par></body></smil>".getBytes();
        byte[] textHeaders = pdu(3, 0x83, 0x81, 0xEA, 0x8E, "text.txt");
        byte[] smilHeaders = pdu("application/smil", 0xC0, 0x22, "<smil>");
        byte[] data = pdu(0x8C, 0x84, 0x98, "T2", 0x8D, 0x92,
                0x85, 4, 0x52, 0x00, 0x00, 0x00,
                0x89, 9, 0x80, "+861390", 0x97, "+861380", 0x96, "Hello",
                0x84, 27, 0xB3, 0x8A, "<smil>", 0x89, "application/smil",
                2,
                textHeaders.length, 5, textHeaders, "hello".getBytes(),
                smilHeaders.length, smil.length, smilHeaders, smil);

        RetrieveConf conf = (RetrieveConf) new PduParser(data).parse();

        assertEquals("+861390", conf.getFrom().getString());
        assertEquals("+861380", conf.getTo()[0].getString());
        assertEquals("Hello", conf.getSubject().getString());
        assertEquals(0x52000000L, conf.getDate());
        PduBody body = conf.getBody();
        assertEquals(2, body.getPartsNum());
        assertEquals("application/smil", new String(body.getPart(0).getContentType()));
        assertArrayEquals(smil, body.getPart(0).getData());
        PduPart text = body.getPartByContentLocation("text.txt");
        assertEquals("text/plain", new String(text.getContentType()));
        assertEquals(CharacterSets.UTF_8, text.getCharset());
        assertArrayEquals("hello".getBytes(), text.getData());
    }

    @Test
    public void rejectsWhatIsNoKnownPdu() {
        // an unknown message type
        assertNull(new PduParser(pdu(0x8C, 0x99, 0x98, "T3", 0x8D, 0x92)).parse());
        // a notification without its content location
        assertNull(new PduParser(pdu(0x8C, 0x82, 0x98, "T4", 0x8D, 0x92, 0x8A, 0x80,
                0x8E, 1, 5, 0x88, 3, 0x81, 1, 60)).parse());
        // data that ends inside a field
        assertNull(new PduParser(pdu(0x8C, 0x84, 0x98, "T5", 0x8D, 0x92, 0x85, 4, 0x52)).parse());
    }

    @Test
    public void composedSendReqParsesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        File file = new File(context.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();

        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] {
                new EncodedStringValue("+8613800000001"), new EncodedStringValue("a@b.example") });
        req.setSubject(new EncodedStringValue("Trip \u2600"));
        req.setDate(1400000000L);
        req.setDeliveryReport(PduHeaders.VALUE_YES);
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(CharacterSets.UTF_8);
        text.setContentId("text_0".getBytes());
        text.setContentLocation("text_0.txt".getBytes());
        text.setData("See you \u2600".getBytes(StandardCharsets.UTF_8));
        body.addPart(text);
        PduPart photo = new PduPart();
        photo.setContentType("image/jpeg".getBytes());
        photo.setContentLocation("photo.jpg".getBytes());
        photo.setDataUri(Uri.fromFile(file));
        body.addPart(photo);
        req.setBody(body);

        byte[] data = new PduComposer(context, req).make();
        SendReq back = (SendReq) new PduParser(data).parse();

        assertArrayEquals(req.getTransactionId(), back.getTransactionId());
        assertEquals(2, back.getTo().length);
        assertEquals("a@b.example", back.getTo()[1].getString());
        assertEquals("Trip \u2600", back.getSubject().getString());
        assertEquals(1400000000L, back.getDate());
        assertEquals(PduHeaders.VALUE_YES, back.getDeliveryReport());
        assertEquals(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR, back.getFrom().getString());
        assertEquals(2, back.getBody().getPartsNum());
        PduPart t = back.getBody().getPart(0);
        assertArrayEquals("<text_0>".getBytes(), t.getContentId());
        assertEquals(CharacterSets.UTF_8, t.getCharset());
        assertEquals("See you \u2600", new EncodedStringValue(t.getCharset(), t.getData()).getString());
        PduPart p = back.getBody().getPartByContentLocation("photo.jpg");
        assertEquals("image/jpeg", new String(p.getContentType()));
        assertArrayEquals(image, p.getData());
        assertTrue(data.length > image.length);
    }
}
