/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard;

import java.util.ArrayList;
import java.util.List;

/** Makes a VCardEntry of each vCard a parser reads, and hands it to the handlers. */
public class VCardEntryConstructor {
    private final List<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();
    private VCardEntry mCurrent;

    public VCardEntryConstructor(int vcardType) {
    }

    public void addEntryHandler(VCardEntryHandler handler) {
        mHandlers.add(handler);
    }

    /** Drops the entry that a failed parse left open. */
    public void clear() {
        mCurrent = null;
    }

    void onStart() {
        for (VCardEntryHandler h : mHandlers) {
            h.onStart();
        }
    }

    void onEntryStarted() {
        mCurrent = new VCardEntry();
    }

    void onProperty(String name, List<String> types, List<String> values, byte[] bytes) {
        mCurrent.addProperty(name, types, values, bytes);
    }

    void onEntryEnded() {
        for (VCardEntryHandler h : mHandlers) {
            h.onEntryCreated(mCurrent);
        }
        mCurrent = null;
    }

    void onEnd() {
        for (VCardEntryHandler h : mHandlers) {
            h.onEnd();
        }
    }
}
