package com.welrerio.search.util;

/**
 * Root of the checked search exceptions.
 */
public class BaseSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseSearchException() {
        super();
    }

    public BaseSearchException(String message) {
        super(message);
    }

    public BaseSearchException(Throwable t) {
        super(t);
    }
}
