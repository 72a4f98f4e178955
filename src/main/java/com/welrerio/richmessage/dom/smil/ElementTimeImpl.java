package com.welrerio.richmessage.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.ElementTime;
import org.w3c.dom.smil.SMILElement;

/** The timing of a SMIL element, kept in its "dur" attribute ("5000ms", "5s" or "5"). */
public abstract class ElementTimeImpl implements ElementTime {
    final SMILElement mSmilElement;

    ElementTimeImpl(SMILElement owner) {
        mSmilElement = owner;
    }

    public float getDur() {
        String dur = mSmilElement.getAttribute("dur").trim();
        try {
            if (dur.endsWith("ms")) {
                return Float.parseFloat(dur.substring(0, dur.length() - 2)) / 1000f;
            }
            if (dur.endsWith("s")) {
                return Float.parseFloat(dur.substring(0, dur.length() - 1));
            }
            return dur.length() == 0 ? 0 : Float.parseFloat(dur);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setDur(float dur) throws DOMException {
        mSmilElement.setAttribute("dur", Math.round(dur * 1000) + "ms");
    }
}
