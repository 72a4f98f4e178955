/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

import org.w3c.dom.Document;

/** A SMIL presentation: the head with its layout, and the body with the timed content. */
public interface SMILDocument extends Document {
    SMILElement getHead();

    SMILLayoutElement getLayout();

    SMILElement getBody();
}
