package com.welrerio.richmessage.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.richmessage.mms.pdu.CharacterSets;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILRegionElement;

@RunWith(RobolectricTestRunner.class)
public class SlideshowModelTest {
    private static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };

    private static PduPart part(String type, String location, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        part.setData(data);
        return part;
    }

    private static PduBody textAndImage() {
        PduBody body = new PduBody();
        PduPart text = part("text/plain", "text_0.txt", "Hello \u2600".getBytes());
        text.setCharset(CharacterSets.UTF_8);
        body.addPart(text);
        body.addPart(part("image/png", "pic.png", IMAGE));
        return body;
    }

    @Test
    public void bodyBecomesSlideshowAndBack() {
        PduBody body = textAndImage();
        body.addPart(0, part("application/smil", "smil.xml", ("<smil><head><layout>"
                + "<root-layout width=\"320\" height=\"480\"/>"
                + "<region id=\"Image\" top=\"0\" left=\"0\" width=\"100%\" height=\"50%\"/>"
                + "<region id=\"Text\" top=\"240\" left=\"0\" width=\"100%\" height=\"50%\"/>"
                + "</layout></head><body><par dur=\"8000ms\">"
                + "<img src=\"pic.png\" region=\"Image\"/><text src=\"text_0.txt\" region=\"Text\"/>"
                + "</par></body></smil>").getBytes()));

        SlideshowModel slideshow = SlideshowModel.createFromPduBody(
                RuntimeEnvironment.getApplication(), body);

        assertEquals(1, slideshow.size());
        SlideModel slide = slideshow.get(0);
        assertEquals(8000, slide.getDuration());
        assertEquals(2, slide.size());
        assertTrue(slide.get(0) instanceof ImageModel);
        assertEquals("Hello \u2600", ((TextModel) slide.get(1)).getText());
        assertEquals(240, ((TextModel) slide.get(1)).getRegion().getTop());

        PduBody back = slideshow.toPduBody();
        assertEquals(3, back.getPartsNum());
        assertEquals("application/smil", new String(back.getPart(0).getContentType()));
        assertArrayEquals(IMAGE, back.getPartByContentLocation("pic.png").getData());
        assertArrayEquals("Hello \u2600".getBytes(),
                back.getPartByContentLocation("text_0.txt").getData());
        // the written SMIL reads back to the same slide
        SlideshowModel again = SlideshowModel.createFromPduBody(
                RuntimeEnvironment.getApplication(), back);
        assertEquals(1, again.size());
        assertEquals(2, again.get(0).size());
    }

    @Test
    public void bodyWithoutSmilGetsDefaultDocument() {
        PduBody body = textAndImage();
        body.addPart(part("image/jpeg", "second.jpg", IMAGE));

        SMILDocument doc = SmilHelper.getDocument(body);

        NodeList regions = doc.getLayout().getRegions();
        assertEquals(2, regions.getLength());
        assertEquals("Text", ((SMILRegionElement) regions.item(1)).getId());
        NodeList pars = doc.getBody().getElementsByTagName("par");
        // text and the first image share a slide; the second image begins another
        assertEquals(2, pars.getLength());
        NodeList firstMedia = pars.item(0).getChildNodes();
        assertEquals("text_0.txt", ((SMILMediaElement) firstMedia.item(0)).getSrc());
        assertEquals("pic.png", ((SMILMediaElement) firstMedia.item(1)).getSrc());
        assertEquals("second.jpg", ((SMILMediaElement) pars.item(1).getFirstChild()).getSrc());
    }

    @Test
    public void forwardLockedTextShowsItsContent() {
        PduBody body = new PduBody();
        body.addPart(part("application/vnd.oma.drm.message", "lock.dm", ("--b1\r\n"
                + "Content-Type: text/plain\r\n\r\nSecret\r\n--b1--\r\n").getBytes()));
        body.addPart(0, part("application/smil", "smil.xml",
                "<smil><body><par><text src=\"lock.dm\"/></par></body></smil>".getBytes()));

        TextModel text = (TextModel) SlideshowModel.createFromPduBody(
                RuntimeEnvironment.getApplication(), body).get(0).get(0);

        assertEquals("text/plain", text.getContentType());
        assertEquals("Secret", text.getText());
        assertTrue(text.isDrmProtected());
    }

    @Test
    public void markAttFlagMarksPartsSmilDoesNotShow() {
        PduBody body = textAndImage();
        body.addPart(0, part("application/smil", "smil.xml",
                "<smil><body><par><text src=\"text_0.txt\"/></par></body></smil>".getBytes()));

        SmilHelper.markAttFlag(body);

        assertNull(body.getPartByContentLocation("text_0.txt").getContentDisposition());
        assertArrayEquals("attachment".getBytes(),
                body.getPartByContentLocation("pic.png").getContentDisposition());
    }

    /** A sound held in memory keeps its bytes, and a vCard that the SMIL does not name goes
     * along beside the slides. */
    @Test
    public void soundInMemoryAndUnnamedVCardAreWrittenBack() {
        byte[] sound = "#!AMR\n clip".getBytes();
        byte[] card = "BEGIN:VCARD\r\nFN:Li\r\nEND:VCARD\r\n".getBytes();
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml",
                "<smil><body><par><audio src=\"clip.amr\"/></par></body></smil>".getBytes()));
        body.addPart(part("audio/amr", "clip.amr", sound));
        body.addPart(part("text/x-vcard", "Li.vcf", card));

        PduBody back = SlideshowModel.createFromPduBody(RuntimeEnvironment.getApplication(), body)
                .toPduBody();

        assertEquals(3, back.getPartsNum());
        assertArrayEquals(sound, back.getPartByContentLocation("clip.amr").getData());
        assertArrayEquals(card, back.getPartByContentLocation("Li.vcf").getData());
        assertTrue(!new String(back.getPart(0).getData()).contains("Li.vcf"));
    }
}
