/*
 * Unchecked exception with an optional detail message, outside the content-restriction hierarchy.
 */
package com.welrerio.richmessage;

public class MmsDebugException extends RuntimeException {
    private static final long serialVersionUID = 4234131536887570647L;
    public MmsDebugException() {
    }

    public MmsDebugException(String detailMessage) {
        super(detailMessage);
    }

}
