package com.welrerio.richmessage.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.drm.DrmWrapper;
import com.welrerio.richmessage.mms.pdu.CharacterSets;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * An MMS message as a slideshow: the layout, the slides, and the attachments beside them (parts
 * that the SMIL does not name, such as a vCard), made from a PDU body through its SMIL, and made
 * back into a body of a SMIL part, the media parts and the attachments.
 */
public class SlideshowModel {
    private static final String TAG = "SlideshowModel";

    private final Context mContext;
    private LayoutModel mLayout;
    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();
    private final ArrayList<PduPart> mAttachments = new ArrayList<PduPart>();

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
            HashSet<PduPart> named = new HashSet<PduPart>();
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
                            named.add(SmilHelper.findPart(pb, ((SMILMediaElement) m).getSrc()));
                            slide.add(media);
                        }
                    }
                }
                slideshow.add(slide);
            }
            for (int i = 0; i < pb.getPartsNum(); i++) {
                PduPart part = pb.getPart(i);
                String type = new String(part.getContentType());
                if (!named.contains(part) && !SmilHelper.SMIL_TYPE.equals(type)) {
                    // held in memory, so that it outlives the stored message it came from
                    part.setData(slideshow.data(part, "ref", type));
                    slideshow.addAttachment(part);
                }
            }
            return slideshow;
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot make a slideshow of the body", e);
            return null;
        } catch (DrmException e) {
            Log.e(TAG, "cannot read an attachment of the body", e);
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
        try {
            DrmWrapper drm = null;
            if (DrmWrapper.DRM_MESSAGE_TYPE.equals(type)) {
                // forward-locked content: the model shows what the DRM message holds
                drm = new DrmWrapper(type, uri, data(part, tag, type));
                type = drm.getContentType();
            }
            if (tag.equals("text")) {
                return drm != null
                        ? new TextModel(mContext, type, src, part.getCharset(), drm,
                                mLayout.getTextRegion())
                        : new TextModel(mContext, type, src, part.getCharset(),
                                data(part, tag, type), mLayout.getTextRegion());
            } else if (tag.equals("img") || tag.equals("ref") && type.startsWith("image/")) {
                return drm != null
                        ? new ImageModel(mContext, type, src, drm, mLayout.getImageRegion())
                        : part.getData() != null
                        ? new ImageModel(mContext, type, src, part.getData(),
                                mLayout.getImageRegion())
                        : new ImageModel(mContext, type, src, uri, mLayout.getImageRegion());
            } else if (tag.equals("video") || tag.equals("ref") && type.startsWith("video/")) {
                return drm != null
                        ? new VideoModel(mContext, type, src, drm, mLayout.getImageRegion())
                        : new VideoModel(mContext, type, src, uri, mLayout.getImageRegion());
            } else if (tag.equals("audio") || tag.equals("ref") && type.startsWith("audio/")) {
                return drm != null ? new AudioModel(mContext, type, src, drm)
                        : part.getData() != null
                        ? new AudioModel(mContext, type, src, part.getData())
                        : new AudioModel(mContext, type, src, uri);
            }
        } catch (DrmException e) {
            Log.e(TAG, "cannot read " + src, e);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + src, e);
        }
        return null;
    }

    /** The part's bytes, read from its Uri when it holds none. */
    private byte[] data(PduPart part, String tag, String type) throws DrmException {
        if (part.getData() != null || part.getDataUri() == null) {
            return part.getData();
        }
        return new MediaModel(mContext, tag, type, null, part.getDataUri()) { }.getData();
    }

    public LayoutModel getLayout() {
        return mLayout;
    }

    /** Places the text and the pictures of every slide in the regions of the layout. */
    public void setLayout(LayoutModel layout) {
        mLayout = layout;
        for (SlideModel slide : mSlides) {
            for (int i = 0; i < slide.size(); i++) {
                if (slide.get(i) instanceof RegionMediaModel) {
                    ((RegionMediaModel) slide.get(i)).setRegion(slide.get(i).isText()
                            ? layout.getTextRegion() : layout.getImageRegion());
                }
            }
        }
    }

    public void add(SlideModel slide) {
        mSlides.add(slide);
    }

    public void add(int location, SlideModel slide) {
        mSlides.add(location, slide);
    }

    public SlideModel remove(int location) {
        return mSlides.remove(location);
    }

    /** The parts sent beside the slides, which the SMIL does not name. */
    public List<PduPart> getAttachments() {
        return mAttachments;
    }

    public void addAttachment(PduPart part) {
        mAttachments.add(part);
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }

    public int size() {
        return mSlides.size();
    }

    /**
     * A body of the slideshow's SMIL (first, as the start part), one part a media, named by its
     * src both as content location and content id, and the attachments last.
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
                // a "cid:" src names its part by that Content-ID
                part.setContentId((cid.startsWith("cid:") ? "<" + cid.substring(4) + ">"
                        : dot > 0 ? cid.substring(0, dot) : cid).getBytes());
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
                    if (media.isDrmProtected()) {
                        // the Uri holds the forward-locked DRM message, which goes on as it came
                        part.setContentType(DrmWrapper.DRM_MESSAGE_TYPE.getBytes());
                    }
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
        for (PduPart part : mAttachments) {
            pb.addPart(part);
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
