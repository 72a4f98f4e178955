package com.welrerio.richmessage.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

/**
 * Plays a GIF as a series of frames: {@link #read} decodes it, then each {@link #nextBitmap}
 * draws the picture at the next step of its timeline, {@link #nextDelay} milliseconds apart.
 */
public class TypegifOpenHelper {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    private static final int FRAME_DELAY = 100;

    private Movie mMovie;
    private int mFrameCount;
    private int mFrame;

    public int read(InputStream is) {
        mMovie = is == null ? null : Movie.decodeStream(
                is.markSupported() ? is : new BufferedInputStream(is));
        mFrame = 0;
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            mMovie = null;
            mFrameCount = 0;
            return STATUS_FORMAT_ERROR;
        }
        mFrameCount = Math.max(1, mMovie.duration() / FRAME_DELAY);
        return STATUS_OK;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    /** The next frame, or null when nothing was read. */
    public Bitmap nextBitmap() {
        if (mMovie == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);
        mMovie.setTime(mFrame * FRAME_DELAY);
        mMovie.draw(new Canvas(bitmap), 0, 0);
        mFrame = (mFrame + 1) % mFrameCount;
        return bitmap;
    }

    /** Milliseconds until the next frame; 0 for a still picture. */
    public int nextDelay() {
        return mFrameCount > 1 ? FRAME_DELAY : 0;
    }
}
