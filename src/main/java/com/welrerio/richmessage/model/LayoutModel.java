package com.welrerio.richmessage.model;

/**
 * The layout of a slideshow: the root size and the Image and Text regions. The default puts the
 * image on the upper half and the text on the lower half of a 320 x 480 screen; the text can go
 * above the image instead.
 */
public class LayoutModel {
    public static final String IMAGE_REGION_ID = "Image";
    public static final String TEXT_REGION_ID = "Text";
    static final int DEFAULT_WIDTH = 320;
    static final int DEFAULT_HEIGHT = 480;

    private final int mWidth;
    private final int mHeight;
    private final RegionModel mImageRegion;
    private final RegionModel mTextRegion;

    public LayoutModel() {
        this(false);
    }

    /** The default halves, the text on the upper one when textAbove. */
    public LayoutModel(boolean textAbove) {
        this(DEFAULT_WIDTH, DEFAULT_HEIGHT,
                new RegionModel(IMAGE_REGION_ID, "meet", 0, textAbove ? DEFAULT_HEIGHT / 2 : 0,
                        DEFAULT_WIDTH, DEFAULT_HEIGHT / 2),
                new RegionModel(TEXT_REGION_ID, "meet", 0, textAbove ? 0 : DEFAULT_HEIGHT / 2,
                        DEFAULT_WIDTH, DEFAULT_HEIGHT / 2));
    }

    public LayoutModel(int width, int height, RegionModel imageRegion, RegionModel textRegion) {
        mWidth = width;
        mHeight = height;
        mImageRegion = imageRegion;
        mTextRegion = textRegion;
    }

    public int getLayoutWidth() {
        return mWidth;
    }

    public int getLayoutHeight() {
        return mHeight;
    }

    public RegionModel getImageRegion() {
        return mImageRegion;
    }

    public RegionModel getTextRegion() {
        return mTextRegion;
    }
}
