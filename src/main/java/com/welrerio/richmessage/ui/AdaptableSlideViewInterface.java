/*
 * Extends the slide view contract with setters that place the image, text and video regions by
 * left, top, width and height, plus a size-change callback.
 */
package com.welrerio.richmessage.ui;

public interface AdaptableSlideViewInterface extends SlideViewInterface {

    void setImageRegion(int l, int t, int w, int h);

    void setTextRegion(int l, int t, int w, int h);

    void setVideoRegion(int l, int t, int w, int h);

    void setOnSizeChangedListener(OnSizeChangedListener l);

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }
}
