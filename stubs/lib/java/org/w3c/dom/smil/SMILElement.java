/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/** An element of a SMIL document. */
public interface SMILElement extends Element {
    String getId();

    void setId(String id) throws DOMException;
}
