package org.apache.commons.fileupload;

/**
 * A multipart response that cannot be read into items.
 */
public class FileDownloadException extends Exception {

    private static final long serialVersionUID = 5184227384532741561L;

    public FileDownloadException(String msg) {
        super(msg);
    }

    public FileDownloadException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
