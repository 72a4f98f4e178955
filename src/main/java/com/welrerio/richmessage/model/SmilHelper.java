package com.welrerio.richmessage.model;

import android.util.Log;
import android.util.Xml;

import com.welrerio.richmessage.dom.ElementImpl;
import com.welrerio.richmessage.dom.smil.SmilDocumentImpl;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILMediaElement;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/** Reads, makes and writes the SMIL document of an MMS body. */
public class SmilHelper {
    private static final String TAG = "SmilHelper";
    public static final String SMIL_TYPE = "application/smil";

    private SmilHelper() {
    }

    /**
     * The body's SMIL document; a body without a SMIL part, or with one that cannot be read, gets
     * the default document of its parts.
     */
    public static SMILDocument getDocument(PduBody pb) {
        PduPart smil = findSmilPart(pb);
        if (smil != null && smil.getData() != null) {
            try {
                return parse(smil.getData());
            } catch (XmlPullParserException e) {
                Log.e(TAG, "bad SMIL, using the default", e);
            } catch (IOException e) {
                Log.e(TAG, "bad SMIL, using the default", e);
            }
        }
        return createSmilDocument(pb);
    }

    /** The document of a slideshow: its layout, and a par of its media for each slide. */
    public static SMILDocument getDocument(SlideshowModel slideshow) {
        SmilDocumentImpl document = newDocument(slideshow.getLayout());
        SMILElement body = document.getBody();
        for (int i = 0; i < slideshow.size(); i++) {
            SlideModel slide = slideshow.get(i);
            Element par = document.createElement("par");
            par.setAttribute("dur", slide.getDuration() + "ms");
            for (int j = 0; j < slide.size(); j++) {
                MediaModel media = slide.get(j);
                par.appendChild(mediaElement(document, media.getTag(), media.getSrc()));
            }
            body.appendChild(par);
        }
        return document;
    }

    /**
     * The default document of a body: the default layout, and its text, image, video and sound
     * parts in order, a new slide begun where a slide already holds media of that kind.
     */
    static SMILDocument createSmilDocument(PduBody pb) {
        SmilDocumentImpl document = newDocument(new LayoutModel());
        SMILElement body = document.getBody();
        Element par = null;
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            String type = new String(part.getContentType());
            String tag = type.equals("text/plain") ? "text"
                    : type.startsWith("image/") ? "img"
                    : type.startsWith("video/") ? "video"
                    : type.startsWith("audio/") ? "audio" : null;
            if (tag == null) {
                continue;
            }
            String visual = tag.equals("video") ? "img" : tag;
            if (par == null || par.getElementsByTagName(tag).getLength() > 0
                    || par.getElementsByTagName(visual).getLength() > 0
                    || visual.equals("img") && par.getElementsByTagName("video").getLength() > 0) {
                par = document.createElement("par");
                par.setAttribute("dur", SlideModel.DEFAULT_DURATION + "ms");
                body.appendChild(par);
            }
            par.appendChild(mediaElement(document, tag, part.generateLocation()));
        }
        return document;
    }

    private static SmilDocumentImpl newDocument(LayoutModel layout) {
        SmilDocumentImpl document = new SmilDocumentImpl();
        Element layoutElement = document.getLayout();
        Element root = document.createElement("root-layout");
        root.setAttribute("width", String.valueOf(layout.getLayoutWidth()));
        root.setAttribute("height", String.valueOf(layout.getLayoutHeight()));
        layoutElement.appendChild(root);
        for (RegionModel r : new RegionModel[] { layout.getImageRegion(),
                layout.getTextRegion() }) {
            Element region = document.createElement("region");
            region.setAttribute("id", r.getRegionId());
            region.setAttribute("left", String.valueOf(r.getLeft()));
            region.setAttribute("top", String.valueOf(r.getTop()));
            region.setAttribute("width", String.valueOf(r.getWidth()));
            region.setAttribute("height", String.valueOf(r.getHeight()));
            region.setAttribute("fit", r.getFit() == null ? "meet" : r.getFit());
            layoutElement.appendChild(region);
        }
        return document;
    }

    private static Element mediaElement(SmilDocumentImpl document, String tag, String src) {
        Element e = document.createElement(tag);
        e.setAttribute("src", src);
        if (tag.equals("text")) {
            e.setAttribute("region", LayoutModel.TEXT_REGION_ID);
        } else if (tag.equals("img") || tag.equals("video")) {
            e.setAttribute("region", LayoutModel.IMAGE_REGION_ID);
        }
        return e;
    }

    /**
     * Marks as attachments (Content-Disposition: attachment) the parts that the body's SMIL
     * does not show. A body without SMIL shows all its parts.
     */
    public static void markAttFlag(PduBody pb) {
        PduPart smil = findSmilPart(pb);
        if (pb == null || smil == null) {
            return;
        }
        NodeList media = getDocument(pb).getBody().getElementsByTagName("*");
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            if (part == smil) {
                continue;
            }
            boolean shown = false;
            for (int j = 0; j < media.getLength() && !shown; j++) {
                if (media.item(j) instanceof SMILMediaElement) {
                    shown = findPart(pb, ((SMILMediaElement) media.item(j)).getSrc()) == part;
                }
            }
            if (!shown) {
                part.setContentDisposition(PduPart.DISPOSITION_ATTACHMENT);
            }
        }
    }

    private static PduPart findSmilPart(PduBody pb) {
        for (int i = 0; pb != null && i < pb.getPartsNum(); i++) {
            if (SMIL_TYPE.equals(new String(pb.getPart(i).getContentType()))) {
                return pb.getPart(i);
            }
        }
        return null;
    }

    /**
     * The part a SMIL src names: "cid:x" by its Content-ID, else by its Content-Location, name or
     * file name, or by a Content-ID of the same text.
     */
    public static PduPart findPart(PduBody pb, String src) {
        if (src == null) {
            return null;
        }
        if (src.startsWith("cid:")) {
            String cid = src.substring(4);
            PduPart part = pb.getPartByContentId("<" + cid + ">");
            return part != null ? part : pb.getPartByContentId(cid);
        }
        PduPart part = pb.getPartByContentLocation(src);
        if (part == null) {
            part = pb.getPartByName(src);
        }
        if (part == null) {
            part = pb.getPartByFileName(src);
        }
        if (part == null) {
            part = pb.getPartByContentId("<" + src + ">");
        }
        return part;
    }

    /** A SMIL text into the SMIL DOM: its elements and their attributes. */
    static SMILDocument parse(byte[] smil) throws XmlPullParserException, IOException {
        SmilDocumentImpl document = new SmilDocumentImpl();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(smil), null);
        Node current = document;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Element e = document.createElement(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    e.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                current.appendChild(e);
                current = e;
            } else if (event == XmlPullParser.END_TAG) {
                current = current.getParentNode();
            }
        }
        if (document.getDocumentElement() == null) {
            throw new XmlPullParserException("no SMIL element");
        }
        return document;
    }

    /** The document as SMIL text. */
    public static byte[] toXml(SMILDocument document) {
        StringBuilder out = new StringBuilder();
        write((ElementImpl) document.getDocumentElement(), out);
        try {
            return out.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return out.toString().getBytes();
        }
    }

    private static void write(ElementImpl element, StringBuilder out) {
        out.append('<').append(element.getTagName());
        for (Map.Entry<String, String> a : element.getAttributeMap().entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"")
                    .append(a.getValue().replace("&", "&amp;").replace("\"", "&quot;")
                            .replace("<", "&lt;"))
                    .append('"');
        }
        if (!element.hasChildNodes()) {
            out.append("/>");
            return;
        }
        out.append('>');
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            write((ElementImpl) n, out);
        }
        out.append("</").append(element.getTagName()).append('>');
    }
}
