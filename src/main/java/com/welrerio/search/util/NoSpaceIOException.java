package com.welrerio.search.util;

/**
 * ClassName: NoSpaceIOException
 * Function: No space left on device io exception
 */
public class NoSpaceIOException extends SearchIOException {

    /**
     * equalsIgnoreCase in newIOException compares against this text to choose this type.
     */
    static String MSG = "No space left on device";

    public NoSpaceIOException(Throwable t) {
        super(t);
    }

}
