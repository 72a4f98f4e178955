package com.welrerio.richmessage.model;

import android.content.Context;
import android.net.Uri;

import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.drm.DrmWrapper;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One media object of a slide: its SMIL tag (text, img, audio, video), content type, the src
 * name SMIL refers to it by, and its data, held as bytes or as the Uri of the stored part.
 */
public abstract class MediaModel implements EventListener {
    protected final Context mContext;
    protected final String mTag;
    protected String mContentType;
    protected String mSrc;
    protected int mSize;
    protected int mBegin;
    protected int mDuration;
    protected short mFill;
    private Uri mUri;
    private byte[] mData;
    protected DrmWrapper mDrmObjectWrapper;

    public MediaModel(Context context, String tag, String contentType, String src, Uri uri) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
    }

    public MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
        this(context, tag, contentType, src, (Uri) null);
        mData = data;
        mSize = data == null ? 0 : data.length;
    }

    public MediaModel(Context context, String tag, String contentType, String src,
            DrmWrapper wrapper) throws IOException {
        this(context, tag, wrapper.getContentType(), src, wrapper.getOriginalUri());
        mDrmObjectWrapper = wrapper;
        mData = wrapper.getDecryptedData();
        mSize = mData.length;
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public int getMediaSize() {
        return mSize;
    }

    /** Milliseconds from the start of the slide. */
    public int getBegin() {
        return mBegin;
    }

    /** Milliseconds; 0 when the slide's duration holds. */
    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public boolean isDrmProtected() {
        return mDrmObjectWrapper != null;
    }

    /** The media's bytes, read from its Uri when it holds none. */
    public byte[] getData() throws DrmException {
        if (mData == null && mUri != null) {
            try {
                InputStream in = mContext.getContentResolver().openInputStream(mUri);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    mData = out.toByteArray();
                    mSize = mData.length;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new DrmException("Cannot read " + mUri + ": " + e.getMessage());
            }
        }
        return mData;
    }

    public boolean isText() {
        return mTag.equals("text");
    }

    public boolean isImage() {
        return mTag.equals("img");
    }

    public boolean isVideo() {
        return mTag.equals("video");
    }

    public boolean isAudio() {
        return mTag.equals("audio");
    }

    /** No view in this app watches a model; a changed model is read again when next shown. */
    protected void notifyModelChanged(boolean dataChanged) {
    }

    public void handleEvent(Event evt) {
    }
}
