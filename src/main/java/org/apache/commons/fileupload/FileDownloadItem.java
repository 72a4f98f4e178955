/*
 * Describes one downloadable item. It is serializable, its content can be read as a stream or a
 * string and written through an output stream, and it carries a field name, content type, name and
 * form-field flag.
 */
package org.apache.commons.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public interface FileDownloadItem extends Serializable {
    public abstract void delete();

    public abstract String getContentType();

    public abstract String getFieldName();

    public abstract InputStream getInputStream() throws IOException;

    public abstract String getName();

    public abstract OutputStream getOutputStream();

    public abstract String getString();

    /**
     * Decodes the content with the named character set, and an unrecognised name surfaces as
     * UnsupportedEncodingException.
     */
    public abstract String getString(String encoding) throws UnsupportedEncodingException;

    public abstract boolean isFormField();

    public abstract void setFieldName(String fieldName);

    public abstract void setFormField(boolean isFormField);
}
