/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

/** A par: children that play at the same time (one slide of a message). */
public interface SMILParElement extends ElementTimeContainer, SMILElement {
}
