/*
 * Exposes a response's character encoding, declared length, content type and body stream for
 * reading.
 */
package org.apache.commons.fileupload;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseContext {
    public abstract String getCharacterEncoding();

    public abstract int getContentLength();

    public abstract String getContentType();

    public abstract InputStream getInputStream() throws IOException;
}
