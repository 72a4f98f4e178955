/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

import org.w3c.dom.NodeList;

/** A timed element holding timed children (par, seq, the body). */
public interface ElementTimeContainer extends ElementTime {
    NodeList getTimeChildren();
}
