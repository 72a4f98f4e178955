/*
 * Search exception carrying only a message about a missing resource.
 */
package com.welrerio.search.util;

public class ResourceNotExistException extends BaseSearchException {
    public ResourceNotExistException(String message) {
        super(message);
    }
}
