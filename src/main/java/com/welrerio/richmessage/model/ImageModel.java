package com.welrerio.richmessage.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.drm.DrmWrapper;

import java.io.IOException;

/** The picture of a slide, with its size in pixels read from the image. */
public class ImageModel extends RegionMediaModel {
    private static final String TAG = "ImageModel";

    private int mWidth;
    private int mHeight;

    public ImageModel(Context context, String contentType, String src, Uri uri,
            RegionModel region) {
        super(context, "img", contentType, src, uri, region);
        readSize();
    }

    public ImageModel(Context context, String contentType, String src, byte[] data,
            RegionModel region) {
        super(context, "img", contentType, src, data, region);
        readSize();
    }

    public ImageModel(Context context, String contentType, String src, DrmWrapper wrapper,
            RegionModel region) throws IOException {
        super(context, "img", contentType, src, wrapper, region);
        readSize();
    }

    private void readSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            byte[] data = getData();
            if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                mWidth = options.outWidth;
                mHeight = options.outHeight;
            }
        } catch (DrmException e) {
            Log.e(TAG, "cannot read the image " + getUri(), e);
        }
    }

    /** Whether the Uri points into the MMS store. */
    public static boolean isMmsUri(Uri uri) {
        return uri != null && "mms".equals(uri.getAuthority());
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Uri getUriWithDrmCheck() throws DrmException {
        return getUri();
    }

    public Bitmap getBitmapWithDrmCheck() throws DrmException {
        byte[] data = getData();
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
