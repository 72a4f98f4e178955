/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

/** A rectangle of the layout, in pixels. */
public interface SMILRegionElement extends SMILElement {
    int getLeft();

    int getTop();

    int getWidth();

    int getHeight();

    String getFit();
}
