/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard;

/** Told of each contact a parse makes. */
public interface VCardEntryHandler {
    void onStart();

    void onEntryCreated(VCardEntry entry);

    void onEnd();
}
