package com.welrerio.richmessage.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.drm.DrmWrapper;

import java.io.IOException;

/** The video of a slide, with its frame size read from the video. */
public class VideoModel extends RegionMediaModel {
    private static final String TAG = "VideoModel";

    private int mWidth;
    private int mHeight;

    public VideoModel(Context context, String contentType, String src, Uri uri,
            RegionModel region) {
        super(context, "video", contentType, src, uri, region);
        if (uri == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            mWidth = parse(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mHeight = parse(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot read the video " + uri, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // released already
            }
        }
    }

    /** Forward-locked video, whose frame size the still-locked Uri does not give. */
    public VideoModel(Context context, String contentType, String src, DrmWrapper wrapper,
            RegionModel region) throws IOException {
        super(context, "video", contentType, src, wrapper, region);
    }

    private static int parse(String value) {
        return value == null ? 0 : Integer.parseInt(value);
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
}
