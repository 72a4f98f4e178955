package com.welrerio.richmessage.model;

import java.util.ArrayList;

/** One slide: at most one text, one image or video, and one sound, shown for a duration. */
public class SlideModel {
    /** Milliseconds a slide shows when its SMIL gives no duration. */
    public static final int DEFAULT_DURATION = 5000;

    private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();
    private int mDuration = DEFAULT_DURATION;

    public SlideModel(SlideshowModel slideshow) {
    }

    public SlideModel(int duration) {
        mDuration = duration;
    }

    /** Adds the media, in place of the slide's media of the same kind. */
    public void add(MediaModel media) {
        for (int i = 0; i < mMedia.size(); i++) {
            MediaModel m = mMedia.get(i);
            if (m.getTag().equals(media.getTag())
                    || (m.isImage() || m.isVideo()) && (media.isImage() || media.isVideo())) {
                mMedia.set(i, media);
                return;
            }
        }
        mMedia.add(media);
    }

    public MediaModel get(int location) {
        return mMedia.get(location);
    }

    public int size() {
        return mMedia.size();
    }

    /** Milliseconds. */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
