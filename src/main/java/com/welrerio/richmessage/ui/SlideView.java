package com.welrerio.richmessage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Map;

/**
 * One MMS slide as SlideshowActivity presents it: an image (or GIF), a video, the text, the
 * audio's name with its player, and the names of other attachments, stacked vertically.
 */
public class SlideView extends LinearLayout implements AdaptableSlideViewInterface {
    private static final String TAG = "SlideView";

    private ImageView mImageView;
    private VideoView mVideoView;
    private TextView mTextView;
    private TextView mAudioView;
    private LinearLayout mOtherView;
    private MediaPlayer mAudioPlayer;
    private OnSizeChangedListener mSizeChangedListener;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mImageView = new ImageView(context);
        mVideoView = new VideoView(context);
        mTextView = new TextView(context);
        mAudioView = new TextView(context);
        mOtherView = new LinearLayout(context);
        mOtherView.setOrientation(VERTICAL);
        for (View v : new View[] { mImageView, mVideoView, mTextView, mAudioView, mOtherView }) {
            v.setVisibility(GONE);
            addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onSizeChanged(w, h);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener l) {
        mSizeChangedListener = l;
    }

    private static void setRegion(View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        lp.height = h > 0 ? h : LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(lp);
    }

    public void setImageRegion(int l, int t, int w, int h) {
        setRegion(mImageView, w, h);
    }

    public void setTextRegion(int l, int t, int w, int h) {
        setRegion(mTextView, w, h);
    }

    public void setVideoRegion(int l, int t, int w, int h) {
        setRegion(mVideoView, w, h);
    }

    public void setImage(String name, Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(VISIBLE);
    }

    public void setGifImage(String name, Uri uri) {
        mImageView.setImageURI(uri);
        mImageView.setVisibility(VISIBLE);
    }

    public void resetGifImage() {
        mImageView.setImageDrawable(null);
    }

    public void setImageVisibility(boolean visible) {
        mImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVideo(String name, Uri video) {
        mVideoView.setVideoURI(video);
    }

    public void setVideoVisibility(boolean visible) {
        mVideoView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setText(String name, String text) {
        mTextView.setText(text);
    }

    public void setTextVisibility(boolean visible) {
        mTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public float getTextSize() {
        return mTextView.getTextSize();
    }

    public void setTextSize(float size) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setAudio(Uri audio, String name, Map<String, ?> extras) {
        releaseAudio();
        mAudioView.setText(name);
        mAudioView.setVisibility(VISIBLE);
        try {
            mAudioPlayer = new MediaPlayer();
            mAudioPlayer.setDataSource(getContext(), audio);
            mAudioPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + audio, e);
            releaseAudio();
        }
    }

    public void setOther(String name, String contentType) {
        TextView other = new TextView(getContext());
        other.setText(name);
        mOtherView.addView(other);
        mOtherView.setVisibility(VISIBLE);
    }

    public void play() {
        if (mAudioPlayer != null) {
            mAudioPlayer.start();
        }
        if (mVideoView.getVisibility() == VISIBLE) {
            mVideoView.start();
        }
    }

    public void pause() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    public void resume() {
        play();
    }

    public void stop() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.stop();
        }
        mVideoView.stopPlayback();
    }

    /** Hides the video surface while the activity is paused. */
    public void setHide() {
        mVideoView.setVisibility(GONE);
    }

    private void releaseAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    public void release() {
        releaseAudio();
        mVideoView.stopPlayback();
    }

    public void reset() {
        release();
        mImageView.setImageDrawable(null);
        mTextView.setText(null);
        mAudioView.setText(null);
        mOtherView.removeAllViews();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
    }
}
