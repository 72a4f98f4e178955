package com.welrerio.richmessage.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.ElementTimeContainer;
import org.w3c.dom.smil.SMILParElement;

/** A par: the media of one slide, played together. */
public class SmilParElementImpl extends SmilElementImpl implements SMILParElement {
    private final ElementTimeContainer mTime = new ElementTimeContainerImpl(this) {
        public NodeList getTimeChildren() {
            return getChildNodes();
        }
    };

    SmilParElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    public float getDur() {
        return mTime.getDur();
    }

    public void setDur(float dur) throws DOMException {
        mTime.setDur(dur);
    }

    public NodeList getTimeChildren() {
        return mTime.getTimeChildren();
    }
}
