/*
 * Draws the live recording level as one of seven bar bitmaps aligned to the view's bottom edge.
 * setRecorder supplies the MediaRecorder, and while one is set each onDraw schedules another frame
 * 70 ms later, so the meter animates without outside calls. The level is read only while
 * Walkietalkie.sIsRecording is true; otherwise it decays toward zero.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.xmessage.walkietalkie.Walkietalkie;

public class VUMeter extends View{

    private static final long ANIMATION_INTERVAL = 70;

    /**
     * The largest drop of mCurrentAmp per frame, so the bar falls back gradually instead of
     * jumping.
     */
    private static final float DROPOFF_STEP = 0.88f;

    private int[] mAmpResId = {
        R.drawable.voice_amp1, 
        R.drawable.voice_amp2,
        R.drawable.voice_amp3,
        R.drawable.voice_amp4,
        R.drawable.voice_amp5,
        R.drawable.voice_amp6,
        R.drawable.voice_amp7,
    };
    
    private Context mContext;
    private MediaRecorder mRecorder;
    private Bitmap mAmpBitmap;
    
    private float mCurrentAmp;

    public VUMeter(Context context) {
        super(context);
        init(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        mContext = context;
        mRecorder = null;
        mCurrentAmp = 0;
    }

    public void setRecorder(MediaRecorder r) {
        mRecorder = r;

        // Force a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float amp = 0;
        if ((mRecorder != null) && Walkietalkie.sIsRecording) {
            // getMaxAmplitude peaks at 32767, so ratio stays below 1. The 0.3 power lifts quiet
            // input: 16384 gives 0.5^0.3 ≈ 0.81, so amp ≈ 4.9, which selects bitmap index 4.
            float ratio = mRecorder.getMaxAmplitude() / 32768.0f;
            amp = (float)(6 * Math.pow(ratio, 0.3f));
        }
        
        if (amp > mCurrentAmp) {
            mCurrentAmp = amp;
        } else {
            mCurrentAmp = Math.max(amp, mCurrentAmp - DROPOFF_STEP);
        }
        // Capping at 6 keeps index within the seven entries of mAmpResId.
        mCurrentAmp = Math.min(6, mCurrentAmp);

        int index = (int)mCurrentAmp;
        mAmpBitmap = ((BitmapDrawable)mContext.getResources().getDrawable(mAmpResId[index]))
                .getBitmap(); 
        float left = 0, top = getMeasuredHeight() - mAmpBitmap.getHeight();
        canvas.drawBitmap(mAmpBitmap, left, top, null);

        if (mRecorder != null) {
            postInvalidateDelayed(ANIMATION_INTERVAL);
        }
    }
}
