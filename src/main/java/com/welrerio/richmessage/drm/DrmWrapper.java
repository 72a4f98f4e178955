package com.welrerio.richmessage.drm;

import android.net.Uri;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;

import java.io.UnsupportedEncodingException;

/**
 * A DRM message of the OMA forward-lock kind (application/vnd.oma.drm.message): a MIME entity
 * between two boundary lines, whose own content type and data it gives out. Such content may be
 * shown but not passed on.
 */
public class DrmWrapper {
    public static final String DRM_MESSAGE_TYPE = "application/vnd.oma.drm.message";

    private final Uri mOriginalUri;
    private final String mContentType;
    private final byte[] mData;

    public DrmWrapper(String drmContentType, Uri uri, byte[] drmData) throws DrmException {
        if (!DRM_MESSAGE_TYPE.equals(drmContentType) || drmData == null) {
            throw new DrmException("Not a forward-lock DRM message: " + drmContentType);
        }
        mOriginalUri = uri;
        try {
            String text = new String(drmData, "iso-8859-1");
            // --boundary CRLF headers CRLF CRLF data CRLF --boundary--
            int lineEnd = text.indexOf("\r\n");
            int headersEnd = text.indexOf("\r\n\r\n");
            if (!text.startsWith("--") || lineEnd < 0 || headersEnd < 0) {
                throw new DrmException("Malformed DRM message");
            }
            String boundary = text.substring(0, lineEnd);
            String contentType = null;
            for (String header : text.substring(lineEnd + 2, headersEnd).split("\r\n")) {
                if (header.toLowerCase().startsWith("content-type:")) {
                    contentType = header.substring(13).trim();
                }
            }
            int dataEnd = text.indexOf("\r\n" + boundary, headersEnd + 4);
            if (contentType == null || dataEnd < 0) {
                throw new DrmException("Malformed DRM message");
            }
            mContentType = contentType;
            mData = text.substring(headersEnd + 4, dataEnd).getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new DrmException(e.getMessage());
        }
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getDecryptedData() {
        return mData.clone();
    }

    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    /** Forward-locked content stays on the device. */
    public boolean isAllowedToForward() {
        return false;
    }
}
