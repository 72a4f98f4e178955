package com.welrerio.richmessage.dom.smil;

import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILLayoutElement;

/** The layout of a SMIL head. */
public class SmilLayoutElementImpl extends SmilElementImpl implements SMILLayoutElement {
    SmilLayoutElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    public NodeList getRegions() {
        return getElementsByTagName("region");
    }
}
