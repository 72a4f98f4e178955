/*
 * Checked exception that always carries a message, since the no-argument constructor is private.
 */
package com.welrerio.richmessage.android.drm.mobile1;

public class DrmException extends Exception {

    private DrmException() {
    }

    public DrmException(String message) {
        super(message);
    }
}
