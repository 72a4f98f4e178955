/*
 * Abstract base for SMIL time container elements that only passes its owning element to
 * ElementTimeImpl.
 */
package com.welrerio.richmessage.dom.smil;

import org.w3c.dom.smil.ElementTimeContainer;
import org.w3c.dom.smil.SMILElement;

public abstract class ElementTimeContainerImpl extends ElementTimeImpl implements ElementTimeContainer {
    ElementTimeContainerImpl(SMILElement owner) {
        super(owner);
    }
}
