/*
 * Unchecked search exception that can wrap a cause or carry none.
 */
package com.welrerio.search.util;

public class LazyloadException extends SearchRuntimeException {
    public LazyloadException() {
    }

    public LazyloadException(Throwable t) {
        super(t);
    }
}
