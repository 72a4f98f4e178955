package org.apache.commons.fileupload.disk;

import java.io.InputStream;

import org.apache.commons.fileupload.ResponseContext;

/**
 * A response already received: its encoding, content type, length and body stream.
 */
public class MemoryResponseContext implements ResponseContext {

    private String encoding;
    private String contentType;
    private int contentLength;
    private InputStream in;

    public MemoryResponseContext(String encoding, String contentType, int contentLength, InputStream in) {
        this.encoding = encoding;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.in = in;
    }

    public String getCharacterEncoding() {
        return encoding;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getInputStream() {
        return in;
    }
}
