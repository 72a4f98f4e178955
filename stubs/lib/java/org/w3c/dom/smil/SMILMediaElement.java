/*
 * W3C SMIL DOM interface (org.w3c.dom.smil), which no registry serves whole: only the members
 * that the project calls, written from its callers.
 */
package org.w3c.dom.smil;

/** A media object: text, img, audio, video or ref, with the part its src names. */
public interface SMILMediaElement extends ElementTime, SMILElement {
    String getSrc();
}
