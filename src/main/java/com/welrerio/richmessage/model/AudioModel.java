package com.welrerio.richmessage.model;

import android.content.Context;
import android.net.Uri;

import com.welrerio.richmessage.drm.DrmWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The sound of a slide. */
public class AudioModel extends MediaModel {
    private final HashMap<String, String> mExtras = new HashMap<String, String>();

    public AudioModel(Context context, String contentType, String src, Uri uri) {
        super(context, "audio", contentType, src, uri);
    }

    public AudioModel(Context context, String contentType, String src, byte[] data) {
        super(context, "audio", contentType, src, data);
    }

    public AudioModel(Context context, String contentType, String src, DrmWrapper wrapper)
            throws IOException {
        super(context, "audio", contentType, src, wrapper);
    }

    /** Details shown beside the player (none are read from the sound itself). */
    public Map<String, ?> getExtras() {
        return mExtras;
    }
}
