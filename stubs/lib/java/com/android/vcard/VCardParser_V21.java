/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard;

/** Reads vCard 2.1 (bare type parameters, quoted-printable, base64 ended by a blank line). */
public class VCardParser_V21 extends VCardParser {
    public VCardParser_V21(int vcardType) {
        super("2.1");
    }
}
