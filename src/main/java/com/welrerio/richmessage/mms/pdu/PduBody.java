package com.welrerio.richmessage.mms.pdu;

import java.util.Arrays;
import java.util.Vector;

/** The parts of a multipart MMS body, in order. */
public class PduBody {
    private final Vector<PduPart> mParts = new Vector<PduPart>();

    public PduBody() {
    }

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        return mParts.add(part);
    }

    public void addPart(int index, PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        mParts.add(index, part);
    }

    public PduPart removePart(int index) {
        return mParts.remove(index);
    }

    public void removeAll() {
        mParts.clear();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartIndex(PduPart part) {
        return mParts.indexOf(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    /** The part whose Content-ID equals cid, compared with its angle brackets. */
    public PduPart getPartByContentId(String cid) {
        return find(cid, PduPart.P_CONTENT_ID);
    }

    public PduPart getPartByContentLocation(String contentLocation) {
        return find(contentLocation, PduPart.P_CONTENT_LOCATION);
    }

    public PduPart getPartByName(String name) {
        return find(name, PduPart.P_NAME);
    }

    public PduPart getPartByFileName(String filename) {
        return find(filename, PduPart.P_FILENAME);
    }

    private PduPart find(String value, int header) {
        if (value == null) {
            return null;
        }
        byte[] key = value.getBytes();
        for (PduPart part : mParts) {
            if (Arrays.equals(key, part.getBytes(header))) {
                return part;
            }
        }
        return null;
    }
}
