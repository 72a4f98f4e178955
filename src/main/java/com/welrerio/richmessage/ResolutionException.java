/*
 * Content-restriction exception for content whose resolution breaks the message limits.
 */
package com.welrerio.richmessage;

public final class ResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 5509925632215500520L;
    public ResolutionException() {
    }

    public ResolutionException(String detailMessage) {
        super(detailMessage);
    }
}
