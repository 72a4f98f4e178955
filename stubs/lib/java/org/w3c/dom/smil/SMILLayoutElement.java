/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

import org.w3c.dom.NodeList;

/** The layout element: the root layout and the regions media play in. */
public interface SMILLayoutElement extends SMILElement {
    NodeList getRegions();
}
