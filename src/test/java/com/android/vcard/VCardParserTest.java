package com.android.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardVersionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;

/**
 * The calls of xmessage/vcard/MessageVCardUtils.getVCardEntries, which VCardItem's rows come
 * from: a 2.1 parse, retried as 3.0 on the same data from its start. (VCardItem is out of the build until
 * MessageUtils and ZipUtils come in.)
 */
@RunWith(RobolectricTestRunner.class)
public class VCardParserTest {
    private static final byte[] PHOTO = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7 };

    private static ArrayList<VCardEntry> entries(String text) throws Exception {
        final ArrayList<VCardEntry> entries = new ArrayList<VCardEntry>();
        VCardEntryConstructor constructor = new VCardEntryConstructor(0);
        constructor.addEntryHandler(new VCardEntryHandler() {
            public void onStart() {
            }

            public void onEntryCreated(VCardEntry entry) {
                entries.add(entry);
            }

            public void onEnd() {
            }
        });
        byte[] data = text.getBytes("UTF-8");
        try {
            new VCardParser_V21(0).parse(new ByteArrayInputStream(data), constructor);
        } catch (VCardVersionException e) {
            constructor.clear();
            new VCardParser_V30(0).parse(new ByteArrayInputStream(data), constructor);
        }
        return entries;
    }

    private static void assertContact(VCardEntry e, String name) {
        assertEquals(name, e.getDisplayName());
        assertEquals(2, e.getPhoneList().size());
        assertEquals("+8613800000001", e.getPhoneList().get(0).getNumber());
        assertEquals(2 /* mobile */, e.getPhoneList().get(0).getType());
        assertEquals("010-12345678", e.getPhoneList().get(1).getNumber());
        assertEquals("li@example.com", e.getEmailList().get(0).getAddress());
        assertArrayEquals(PHOTO, e.getPhotoList().get(0).getBytes());
    }

    @Test
    public void readsVersion21And30() throws Exception {
        String photo = Base64.getEncoder().encodeToString(PHOTO);
        ArrayList<VCardEntry> v21 = entries("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Li;Lei;;;\r\n"
                + "TEL;CELL:+8613800000001\r\nTEL;WORK;VOICE:010-12345678\r\n"
                + "EMAIL;INTERNET:li@example.com\r\n"
                + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=E6=9D=8E=\r\n=E9=9B=B7\r\n"
                + "PHOTO;ENCODING=BASE64;JPEG:" + photo.substring(0, 4) + "\r\n "
                + photo.substring(4) + "\r\n\r\nEND:VCARD\r\n");
        ArrayList<VCardEntry> v30 = entries("BEGIN:VCARD\r\nVERSION:3.0\r\n"
                + "FN:Li Lei\\, Jr.\r\nN:Li;Lei;;;\r\nTEL;TYPE=CELL:+8613800000001\r\n"
                + "TEL;TYPE=WORK,VOICE:010-12345678\r\nEMAIL;TYPE=INTERNET:li@example.com\r\n"
                + "PHOTO;ENCODING=b;TYPE=JPEG:" + photo.substring(0, 4) + "\r\n "
                + photo.substring(4) + "\r\nEND:VCARD\r\n");

        assertEquals(1, v21.size());
        assertContact(v21.get(0), "Lei Li");
        assertEquals("\u674e\u96f7", v21.get(0).getNotes().get(0).getNote());
        assertEquals(1, v30.size());
        assertContact(v30.get(0), "Li Lei, Jr.");
    }

    @Test
    public void malformedCardFails() throws Exception {
        String[] bad = { "TEL:123\r\n", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:A\r\n",
                "BEGIN:VCARD\r\nVERSION:2.1\r\nno colon here\r\nEND:VCARD\r\n",
                "BEGIN:VCARD\r\nVERSION:4.0\r\nEND:VCARD\r\n" };
        for (String text : bad) {
            try {
                entries(text);
                fail("read a malformed card: " + text);
            } catch (VCardException expected) {
            }
        }
    }
}
