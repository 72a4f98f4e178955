/*
 * Orientation codes and the screen, image and text sizes a layout needs.
 */
package com.welrerio.richmessage.layout;

public interface LayoutParameters {
    static final int LANDSCAPE = 0;
    static final int PORTRAIT = 1;

    int getWidth();
    int getHeight();
    int getImageHeight();
    int getTextHeight();
}
