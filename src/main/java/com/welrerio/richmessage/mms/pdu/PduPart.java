package com.welrerio.richmessage.mms.pdu;

import android.net.Uri;

import java.util.HashMap;

/**
 * One entry of a multipart MMS body: its content type with parameters, its entity headers and
 * its data, held either as bytes or as a Uri that the data can be read from.
 */
public class PduPart {
    /* Well-known parameter tokens of a content type (WSP, high bit set). */
    public static final int P_Q                  = 0x80;
    public static final int P_CHARSET            = 0x81;
    public static final int P_LEVEL              = 0x82;
    public static final int P_TYPE               = 0x83;
    public static final int P_DEP_NAME           = 0x85;
    public static final int P_DEP_FILENAME       = 0x86;
    public static final int P_DIFFERENCES        = 0x87;
    public static final int P_PADDING            = 0x88;
    public static final int P_CT_MR_TYPE         = 0x89;
    public static final int P_DEP_START          = 0x8A;
    public static final int P_DEP_START_INFO     = 0x8B;
    public static final int P_DEP_COMMENT        = 0x8C;
    public static final int P_DEP_DOMAIN         = 0x8D;
    public static final int P_MAX_AGE            = 0x8E;
    public static final int P_DEP_PATH           = 0x8F;
    public static final int P_SECURE             = 0x90;
    public static final int P_SEC                = 0x91;
    public static final int P_MAC                = 0x92;
    public static final int P_CREATION_DATE      = 0x93;
    public static final int P_MODIFICATION_DATE  = 0x94;
    public static final int P_READ_DATE          = 0x95;
    public static final int P_SIZE               = 0x96;
    public static final int P_NAME               = 0x97;
    public static final int P_FILENAME           = 0x98;
    public static final int P_START              = 0x99;
    public static final int P_START_INFO         = 0x9A;
    public static final int P_COMMENT            = 0x9B;
    public static final int P_DOMAIN             = 0x9C;
    public static final int P_PATH               = 0x9D;

    /* Well-known header field codes of a part (WSP, high bit set). */
    public static final int P_CONTENT_TYPE            = 0x91;
    public static final int P_CONTENT_LOCATION        = 0x8E;
    public static final int P_CONTENT_ID              = 0xC0;
    public static final int P_DEP_CONTENT_DISPOSITION = 0xAE;
    public static final int P_CONTENT_DISPOSITION     = 0xC5;
    /** Not a well-known code: the header travels as the text "Content-Transfer-Encoding". */
    public static final int P_CONTENT_TRANSFER_ENCODING = 0xC8;
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    /* Content-Disposition values. */
    public static final int P_DISPOSITION_FROM_DATA  = 0x80;
    public static final int P_DISPOSITION_ATTACHMENT = 0x81;
    public static final int P_DISPOSITION_INLINE     = 0x82;
    static final byte[][] DISPOSITIONS = { "from-data".getBytes(), "attachment".getBytes(),
            "inline".getBytes() };
    public static final byte[] DISPOSITION_FROM_DATA = DISPOSITIONS[0];
    public static final byte[] DISPOSITION_ATTACHMENT = DISPOSITIONS[1];
    public static final byte[] DISPOSITION_INLINE = DISPOSITIONS[2];

    private final HashMap<Integer, Object> mPartHeader = new HashMap<Integer, Object>();
    private Uri mUri;
    private byte[] mPartData;

    public PduPart() {
    }

    public void setData(byte[] data) {
        mPartData = data == null ? null : data.clone();
    }

    /** The part's bytes, or null when the data is only reachable through its Uri. */
    public byte[] getData() {
        return mPartData == null ? null : mPartData.clone();
    }

    public void setDataUri(Uri uri) {
        mUri = uri;
    }

    public Uri getDataUri() {
        return mUri;
    }

    void setBytes(int key, byte[] value) {
        if (value == null) {
            throw new NullPointerException("null value for header " + key);
        }
        mPartHeader.put(key, value.clone());
    }

    byte[] getBytes(int key) {
        byte[] v = (byte[]) mPartHeader.get(key);
        return v == null ? null : v.clone();
    }

    /** Sets the Content-ID; a value not already in angle brackets gets them. */
    public void setContentId(byte[] contentId) {
        if (contentId == null || contentId.length == 0) {
            throw new IllegalArgumentException("Content-Id may not be empty.");
        }
        if (contentId.length > 1 && contentId[0] == '<' && contentId[contentId.length - 1] == '>') {
            setBytes(P_CONTENT_ID, contentId);
            return;
        }
        byte[] buffer = new byte[contentId.length + 2];
        buffer[0] = '<';
        buffer[buffer.length - 1] = '>';
        System.arraycopy(contentId, 0, buffer, 1, contentId.length);
        setBytes(P_CONTENT_ID, buffer);
    }

    public byte[] getContentId() {
        return getBytes(P_CONTENT_ID);
    }

    public void setCharset(int charset) {
        mPartHeader.put(P_CHARSET, charset);
    }

    /** The MIBenum of the part's charset, or 0 if none is given. */
    public int getCharset() {
        Integer charset = (Integer) mPartHeader.get(P_CHARSET);
        return charset == null ? 0 : charset;
    }

    public void setContentLocation(byte[] contentLocation) {
        setBytes(P_CONTENT_LOCATION, contentLocation);
    }

    public byte[] getContentLocation() {
        return getBytes(P_CONTENT_LOCATION);
    }

    public void setContentDisposition(byte[] contentDisposition) {
        setBytes(P_DEP_CONTENT_DISPOSITION, contentDisposition);
    }

    public byte[] getContentDisposition() {
        return getBytes(P_DEP_CONTENT_DISPOSITION);
    }

    public void setContentType(byte[] contentType) {
        setBytes(P_CONTENT_TYPE, contentType);
    }

    public byte[] getContentType() {
        return getBytes(P_CONTENT_TYPE);
    }

    public void setContentTransferEncoding(byte[] contentTransferEncoding) {
        setBytes(P_CONTENT_TRANSFER_ENCODING, contentTransferEncoding);
    }

    public byte[] getContentTransferEncoding() {
        return getBytes(P_CONTENT_TRANSFER_ENCODING);
    }

    public void setName(byte[] name) {
        setBytes(P_NAME, name);
    }

    public byte[] getName() {
        return getBytes(P_NAME);
    }

    public void setFilename(byte[] fileName) {
        setBytes(P_FILENAME, fileName);
    }

    public byte[] getFilename() {
        return getBytes(P_FILENAME);
    }

    /**
     * A name for the part: its Name parameter, else its Filename, else its Content-Location,
     * else its Content-ID (as "cid:..."), in the order a SMIL src may refer to it.
     */
    public String generateLocation() {
        byte[] location = getName();
        if (location == null) {
            location = getFilename();
        }
        if (location == null) {
            location = getContentLocation();
        }
        if (location != null) {
            return new String(location);
        }
        byte[] cid = getContentId();
        return cid == null ? null : "cid:" + new String(cid);
    }
}
