/*
 * Content-restriction exception for content whose type the message does not support.
 */
package com.welrerio.richmessage;

public final class UnsupportContentTypeException extends ContentRestrictionException {
    private static final long serialVersionUID = 2684128059358484321L;
    public UnsupportContentTypeException() {
    }

    public UnsupportContentTypeException(String detailMessage) {
        super(detailMessage);
    }
}
