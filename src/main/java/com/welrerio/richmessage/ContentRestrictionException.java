/*
 * Unchecked exception for content that breaks a message restriction; the size, resolution and
 * content-type exceptions extend it.
 */
package com.welrerio.richmessage;

public class ContentRestrictionException extends RuntimeException {
    private static final long serialVersionUID = 516136015813043499L;
    public ContentRestrictionException() {
    }

    public ContentRestrictionException(String detailMessage) {
        super(detailMessage);
    }

    public ContentRestrictionException(Exception e) {
        super(e);
    }
}
