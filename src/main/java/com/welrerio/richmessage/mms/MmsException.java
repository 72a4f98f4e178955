package com.welrerio.richmessage.mms;

/**
 * Checked error of MMS handling: composing, storing, loading or sending a message.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = 2407352532472217216L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
