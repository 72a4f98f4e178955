package com.welrerio.richmessage.android.drm.mobile1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An OMA DRM v1 object read from a stream, giving the type of the media it wraps: a DRM content
 * format file (application/vnd.oma.drm.content: version, type length, URI length, type, ...) or a
 * DRM message (application/vnd.oma.drm.message: a MIME body whose part header names the type).
 */
public class DrmRawContent {
    public static final String DRM_MIMETYPE_CONTENT_STRING = "application/vnd.oma.drm.content";
    public static final String DRM_MIMETYPE_MESSAGE_STRING = "application/vnd.oma.drm.message";

    private static final int DCF_VERSION = 1;

    private final String mContentType;

    public DrmRawContent(InputStream inRawdata, int len, String mimeTypeStr)
            throws DrmException, IOException {
        if (inRawdata == null || len <= 0) {
            throw new DrmException("no DRM data");
        }
        if (DRM_MIMETYPE_CONTENT_STRING.equals(mimeTypeStr)) {
            mContentType = readDcfType(inRawdata);
        } else if (DRM_MIMETYPE_MESSAGE_STRING.equals(mimeTypeStr)) {
            mContentType = readMessageType(inRawdata, len);
        } else {
            throw new DrmException("unsupported DRM type " + mimeTypeStr);
        }
    }

    private static String readDcfType(InputStream in) throws DrmException, IOException {
        if (in.read() != DCF_VERSION) {
            throw new DrmException("not a DRM content format v1 file");
        }
        int typeLen = in.read();
        in.read(); // content URI length
        if (typeLen <= 0) {
            throw new DrmException("no content type");
        }
        byte[] type = new byte[typeLen];
        int read = 0;
        while (read < typeLen) {
            int n = in.read(type, read, typeLen - read);
            if (n < 0) {
                throw new DrmException("truncated content type");
            }
            read += n;
        }
        return new String(type, "US-ASCII");
    }

    private static String readMessageType(InputStream in, int len) throws DrmException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while (out.size() < len && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        for (String line : out.toString("ISO-8859-1").split("\r?\n")) {
            if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
                String type = line.substring(13).trim();
                int semi = type.indexOf(';');
                return semi < 0 ? type : type.substring(0, semi).trim();
            }
        }
        throw new DrmException("no content type in DRM message");
    }

    public String getContentType() {
        return mContentType;
    }
}
