/*
 * Search exception carrying only a message about a resource tag deletion.
 */
package com.welrerio.search.util;

public class ResourceDeleteTagException extends BaseSearchException {
    public ResourceDeleteTagException(String message) {
        super(message);
    }
}
