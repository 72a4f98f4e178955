/*
 * I/O failure in search code; newIOException chooses NoSpaceIOException when the cause's message
 * reads as out of space.
 */
package com.welrerio.search.util;

/**
 * ClassName: SearchIOException
 * Function: Search exception for I/O failures
 * 
 */

public class SearchIOException extends BaseSearchException {

    public SearchIOException(String message) {
        super(message);
    }

    public SearchIOException(Throwable t) {
        super(t);
    }

    public static SearchIOException newIOException(Throwable t) {
        // The message comparison ignores case. A cause with a null message makes equalsIgnoreCase
        // return false, which gives a plain SearchIOException.
        if (NoSpaceIOException.MSG.equalsIgnoreCase(t.getMessage())) {
            return new NoSpaceIOException(t);
        } else {
            return new SearchIOException(t);
        }
    }

}
