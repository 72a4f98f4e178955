package com.welrerio.richmessage.model;

import android.content.Context;
import android.net.Uri;

import com.welrerio.richmessage.drm.DrmWrapper;

import java.io.IOException;

/** Media that is shown in a region of the layout: text, image or video. */
public abstract class RegionMediaModel extends MediaModel {
    protected RegionModel mRegion;
    protected boolean mVisible = true;

    public RegionMediaModel(Context context, String tag, String contentType, String src, Uri uri,
            RegionModel region) {
        super(context, tag, contentType, src, uri);
        mRegion = region;
    }

    public RegionMediaModel(Context context, String tag, String contentType, String src,
            byte[] data, RegionModel region) {
        super(context, tag, contentType, src, data);
        mRegion = region;
    }

    public RegionMediaModel(Context context, String tag, String contentType, String src,
            DrmWrapper wrapper, RegionModel region) throws IOException {
        super(context, tag, contentType, src, wrapper);
        mRegion = region;
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    public void setRegion(RegionModel region) {
        mRegion = region;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
