/*
 * Content-restriction exception for content whose size goes over the allowed message size.
 */
package com.welrerio.richmessage;

public final class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 6647713416796190850L;
    public ExceedMessageSizeException() {
    }

    public ExceedMessageSizeException(String detailMessage) {
        super(detailMessage);
    }
}
