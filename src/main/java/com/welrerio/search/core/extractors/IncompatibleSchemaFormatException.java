package com.welrerio.search.core.extractors;

import com.welrerio.search.util.BaseSearchException;

/**
 * A schema resource that lacks a required attribute.
 */
public class IncompatibleSchemaFormatException extends BaseSearchException {

    private static final long serialVersionUID = 1L;

    public IncompatibleSchemaFormatException(String message) {
        super(message);
    }
}
