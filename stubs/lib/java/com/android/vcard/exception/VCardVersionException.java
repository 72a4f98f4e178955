/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard.exception;

/** A vCard of another version than the parser reads. */
public class VCardVersionException extends VCardException {
    public VCardVersionException(String message) {
        super(message);
    }
}
