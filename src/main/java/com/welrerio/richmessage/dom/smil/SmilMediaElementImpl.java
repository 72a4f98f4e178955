package com.welrerio.richmessage.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.ElementTime;
import org.w3c.dom.smil.SMILMediaElement;

/** A text, img, audio, video or ref element and the part its src names. */
public class SmilMediaElementImpl extends SmilElementImpl implements SMILMediaElement {
    private final ElementTime mTime = new ElementTimeImpl(this) {
    };

    SmilMediaElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    public String getSrc() {
        return getAttribute("src");
    }

    public float getDur() {
        return mTime.getDur();
    }

    public void setDur(float dur) throws DOMException {
        mTime.setDur(dur);
    }
}
