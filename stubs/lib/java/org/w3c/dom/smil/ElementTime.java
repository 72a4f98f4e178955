/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

import org.w3c.dom.DOMException;

/** An element with a place on the presentation's timeline. */
public interface ElementTime {
    /** The simple duration in seconds; 0 when none is given. */
    float getDur();

    void setDur(float dur) throws DOMException;
}
