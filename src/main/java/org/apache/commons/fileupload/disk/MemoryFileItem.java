package org.apache.commons.fileupload.disk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileDownloadItem;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * One part of a multipart message, held in memory. Text is decoded as ISO-8859-1 unless a
 * charset is named.
 */
public class MemoryFileItem implements FileItem, FileDownloadItem {

    private static final long serialVersionUID = -2916340757282046307L;

    private String fieldName;
    private String contentType;
    private boolean formField;
    private String fileName;
    private transient ByteArrayOutputStream content = new ByteArrayOutputStream();
    private transient FileItemHeaders headers;

    public MemoryFileItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        this.fieldName = fieldName;
        this.contentType = contentType;
        this.formField = isFormField;
        this.fileName = fileName;
    }

    public void delete() {
        content.reset();
    }

    public byte[] get() {
        return content.toByteArray();
    }

    public String getContentType() {
        return contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(get());
    }

    public String getName() {
        return fileName;
    }

    public OutputStream getOutputStream() {
        return content;
    }

    public long getSize() {
        return content.size();
    }

    public String getString() {
        try {
            return getString("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String encoding) throws UnsupportedEncodingException {
        return new String(get(), encoding);
    }

    public boolean isFormField() {
        return formField;
    }

    public boolean isInMemory() {
        return true;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFormField(boolean isFormField) {
        this.formField = isFormField;
    }

    public void write(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            content.writeTo(out);
        } finally {
            out.close();
        }
    }

    public FileItemHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(FileItemHeaders headers) {
        this.headers = headers;
    }
}
