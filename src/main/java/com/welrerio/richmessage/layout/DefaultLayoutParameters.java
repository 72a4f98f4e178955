/*
 * Supplies fixed image and text heights for one of two orientations chosen at construction. It
 * also reports the default display's current pixel size, read from the window manager on each
 * call. The constructor rejects any type other than LANDSCAPE or PORTRAIT.
 */
package com.welrerio.richmessage.layout;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

class DefaultLayoutParameters implements LayoutParameters {
    private static final int TEXT_HEIGHT_LANDSCAPE = 80;
    private static final int TEXT_HEIGHT_PORTRAIT = 160;

    /** Image height in landscape layout. */
    private static final int IMAGE_HEIGHT_LANDSCAPE = 240;

    /** Image height in portrait layout. */
    private static final int IMAGE_HEIGHT_PORTRAIT = 320;

    private Display mDisplay;
    private int mType = -1;

    DefaultLayoutParameters(Context context, int type) {
        // Validation runs before any field is set, so a type such as 2 throws
        // IllegalArgumentException. The ternaries below therefore never see it, and they treat
        // anything that is not LANDSCAPE as portrait.
        if (type != LANDSCAPE && type != PORTRAIT) {
            throw new IllegalArgumentException("Bad layout type detected: "  + type);
        }

        mType = type;

        mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    public int getWidth() {
        return mDisplay.getWidth();
    }

    public int getHeight() {
        return mDisplay.getHeight();
    }

    public int getImageHeight() {
        return mType == LANDSCAPE ? IMAGE_HEIGHT_LANDSCAPE : IMAGE_HEIGHT_PORTRAIT;
    }

    public int getTextHeight() {
        return mType == LANDSCAPE ? TEXT_HEIGHT_LANDSCAPE : TEXT_HEIGHT_PORTRAIT;
    }

    public int getType() {
        return mType;
    }

    public String getTypeDescription() {
        return mType == LANDSCAPE ? "Default landscape" : "Default portrait";
    }

}
