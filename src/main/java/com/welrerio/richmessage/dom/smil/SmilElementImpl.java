/*
 * SMIL element node whose tag name is stored lowercased; getId always returns null and setId
 * ignores its argument.
 */
package com.welrerio.richmessage.dom.smil;

import com.welrerio.richmessage.dom.ElementImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.SMILElement;

public class SmilElementImpl extends ElementImpl implements SMILElement {
    SmilElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName.toLowerCase());
    }

    public String getId() {
        return null;
    }

    public void setId(String id) throws DOMException {
    }
}
