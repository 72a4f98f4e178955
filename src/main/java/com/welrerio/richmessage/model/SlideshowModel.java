package com.welrerio.richmessage.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.mms.pdu.CharacterSets;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * An MMS message as a slideshow: the layout and the slides, made from a PDU body through its
 * SMIL, and made back into a body of a SMIL part and the media parts.
 */
public class SlideshowModel {
    private static final String TAG = "SlideshowModel";

    private final Context mContext;
    private final LayoutModel mLayout;
    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();

    private SlideshowModel(Context context, LayoutModel layout) {
        mContext = context;
        mLayout = layout;
    }

    /** An empty slideshow with the default layout. */
    public static SlideshowModel createNew(Context context) {
        return new SlideshowModel(context, new LayoutModel());
    }

    /** The slideshow a body's SMIL describes, or null when it cannot be made. */
    public static SlideshowModel createFromPduBody(Context context, PduBody pb) {
        if (pb == null) {
            return null;
        }
        try {
            SMILDocument document = SmilHelper.getDocument(pb);
            RegionModel imageRegion = null;
            RegionModel textRegion = null;
            NodeList regions = document.getLayout().getRegions();
            for (int i = 0; i < regions.getLength(); i++) {
                SMILRegionElement r = (SMILRegionElement) regions.item(i);
                RegionModel region = new RegionModel(r.getId(), r.getFit(), r.getLeft(),
                        r.getTop(), r.getWidth(), r.getHeight());
                if (LayoutModel.TEXT_REGION_ID.equals(r.getId())) {
                    textRegion = region;
                } else {
                    imageRegion = region;
                }
            }
            LayoutModel defaults = new LayoutModel();
            SlideshowModel slideshow = new SlideshowModel(context, new LayoutModel(
                    defaults.getLayoutWidth(), defaults.getLayoutHeight(),
                    imageRegion != null ? imageRegion : defaults.getImageRegion(),
                    textRegion != null ? textRegion : defaults.getTextRegion()));
            for (Node n = document.getBody().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof SMILParElement)) {
                    continue;
                }
                SMILParElement par = (SMILParElement) n;
                SlideModel slide = new SlideModel(par.getDur() > 0
                        ? Math.round(par.getDur() * 1000) : SlideModel.DEFAULT_DURATION);
                for (Node m = par.getFirstChild(); m != null; m = m.getNextSibling()) {
                    if (m instanceof SMILMediaElement) {
                        MediaModel media = slideshow.createMedia((SMILMediaElement) m, pb);
                        if (media != null) {
                            slide.add(media);
                        }
                    }
                }
                slideshow.add(slide);
            }
            return slideshow;
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot make a slideshow of the body", e);
            return null;
        }
    }

    private MediaModel createMedia(SMILMediaElement element, PduBody pb) {
        String src = element.getSrc();
        PduPart part = SmilHelper.findPart(pb, src);
        if (part == null) {
            Log.w(TAG, "no part for " + src);
            return null;
        }
        String type = new String(part.getContentType());
        String tag = element.getTagName();
        Uri uri = part.getDataUri();
        if (tag.equals("text")) {
            byte[] data = part.getData();
            if (data == null && uri != null) {
                try {
                    data = new MediaModel(mContext, tag, type, src, uri) { }.getData();
                } catch (DrmException e) {
                    Log.e(TAG, "cannot read " + uri, e);
                }
            }
            return new TextModel(mContext, type, src, part.getCharset(), data,
                    mLayout.getTextRegion());
        } else if (tag.equals("img") || tag.equals("ref") && type.startsWith("image/")) {
            return part.getData() != null
                    ? new ImageModel(mContext, type, src, part.getData(), mLayout.getImageRegion())
                    : new ImageModel(mContext, type, src, uri, mLayout.getImageRegion());
        } else if (tag.equals("video") || tag.equals("ref") && type.startsWith("video/")) {
            return new VideoModel(mContext, type, src, uri, mLayout.getImageRegion());
        } else if (tag.equals("audio") || tag.equals("ref") && type.startsWith("audio/")) {
            return new AudioModel(mContext, type, src, uri);
        }
        return null;
    }

    public LayoutModel getLayout() {
        return mLayout;
    }

    public void add(SlideModel slide) {
        mSlides.add(slide);
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }

    public int size() {
        return mSlides.size();
    }

    /**
     * A body of the slideshow's SMIL (first, as the start part) and one part a media, named by
     * its src both as content location and content id.
     */
    public PduBody toPduBody() {
        PduBody pb = new PduBody();
        PduPart smil = new PduPart();
        smil.setContentId("smil".getBytes());
        smil.setContentLocation("smil.xml".getBytes());
        smil.setContentType("application/smil".getBytes());
        smil.setData(SmilHelper.toXml(SmilHelper.getDocument(this)));
        pb.addPart(smil);
        for (SlideModel slide : mSlides) {
            for (int i = 0; i < slide.size(); i++) {
                MediaModel media = slide.get(i);
                PduPart part = new PduPart();
                part.setContentType(media.getContentType().getBytes());
                part.setContentLocation(media.getSrc().getBytes());
                String cid = media.getSrc();
                int dot = cid.lastIndexOf('.');
                part.setContentId((dot > 0 ? cid.substring(0, dot) : cid).getBytes());
                if (media instanceof TextModel) {
                    TextModel text = (TextModel) media;
                    part.setCharset(text.getCharset());
                    try {
                        part.setData(text.getText().getBytes(
                                CharacterSets.getMimeName(text.getCharset())));
                    } catch (UnsupportedEncodingException e) {
                        part.setData(text.getText().getBytes());
                    }
                } else if (media.getUri() != null) {
                    part.setDataUri(media.getUri());
                } else {
                    try {
                        part.setData(media.getData());
                    } catch (DrmException e) {
                        Log.e(TAG, "cannot read " + media.getSrc(), e);
                    }
                }
                pb.addPart(part);
            }
        }
        return pb;
    }

    /** Points each media at the stored data of its part, once the body has been persisted. */
    public void sync(PduBody pb) {
        for (SlideModel slide : mSlides) {
            for (int i = 0; i < slide.size(); i++) {
                MediaModel media = slide.get(i);
                PduPart part = pb.getPartByContentLocation(media.getSrc());
                if (part != null && part.getDataUri() != null) {
                    media.setUri(part.getDataUri());
                }
            }
        }
    }
}
