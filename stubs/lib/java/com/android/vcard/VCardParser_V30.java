/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard;

/** Reads vCard 3.0 (TYPE= parameters, folded lines, ENCODING=b, backslash escapes). */
public class VCardParser_V30 extends VCardParser {
    public VCardParser_V30(int vcardType) {
        super("3.0");
    }
}
