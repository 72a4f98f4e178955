package com.welrerio.search.util;

/**
 * Root of the unchecked search exceptions.
 */
public class SearchRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SearchRuntimeException() {
        super();
    }

    public SearchRuntimeException(Throwable t) {
        super(t);
    }
}
