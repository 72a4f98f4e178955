/*
 * Runs staggered animations over a list of views, one animation per view, driven by messages on a
 * Handler. start() posts a prepare message 30 ms later; the handler then builds animations for the
 * chosen type if the map is empty and posts one start message per view, spaced by the interval, in
 * list order or reversed for fly-in. This object listens to the animations it builds and counts
 * starts and ends in shared counters, which drive visibility changes and the first-start and
 * last-end callbacks. stop() only removes pending messages.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.welrerio.richmessage.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewSetAnimation implements Animation.AnimationListener {
    public static final int ANIMATIONS_TYPE_FLY_OUT = 101;
    public static final int ANIMATIONS_TYPE_FLY_IN = 102;
    public static final int ANIMATIONS_TYPE_SELECT_ITEM = 103;
    public static final int ANIMATIONS_TYPE_SELECT_RECENT_RECIPIENT = 104;
    private Context mContext;
    
    /**
     * Looked up by view when each start message arrives, so every view in mViewList needs an entry
     * here.
     */
    private HashMap<View, Animation> mAnimations = new HashMap<View, Animation>();
    /**
     * Delay before the first view starts; each later view adds mIntervalMillis, e.g. delay 100 and
     * interval 50 start three views at 100, 150 and 200 ms.
     */
    private long mDelayMillis = 0;
    /**
     * The prepare methods overwrite this (50 or 0), so a caller's setInterval only takes effect
     * when a prebuilt map is scheduled as it is.
     */
    private long mIntervalMillis = 0;
    private int mAnimationsType;
    private ArrayList<View> mViewList = new ArrayList<View>();
    private AnimHandler mH;
    private ICallback mCallback;
    /**
     * Counts listener callbacks in the current run; onAnimationStart and onAnimationEnd use them
     * as indexes into mViewList.
     */
    private int mStartTimes = 0;
    private int mEndTimes = 0;
    
    private View mSelectedView;

    /**
     * A null list keeps the empty default list. The no-argument Handler binds to the calling
     * thread's Looper, so construct this on a thread that has one, normally the UI thread.
     */
    public ViewSetAnimation(Context c, ICallback callback, int animationType, ArrayList<View> viewList) {
        super();
        if (viewList != null) {
            mViewList = viewList;
        }
        mContext = c;
        mAnimationsType = animationType;
        mCallback = callback;
        mH = new AnimHandler();
    }

    public ViewSetAnimation(Context c, ICallback callback, int animationType, ArrayList<View> viewList,
            HashMap<View, Animation> animationList) {
        super();
        if (viewList != null) {
            mViewList = viewList;
        }
        if (animationList != null) {
            mAnimations = animationList;
        }
        mContext = c;
        mAnimationsType = animationType;
        mCallback = callback;
        mH = new AnimHandler();
    }

    public void setDelay(long delayMillis) {
        mDelayMillis = delayMillis;
    }

    public void setInterval(long intervalMillis) {
        mIntervalMillis = intervalMillis;
    }
    
    public void setSelectedView(View view){
        mSelectedView = view;
    }

    /**
     * The 30 ms delay runs preparation on a later pass of the message loop, not inside the caller.
     */
    public void start() {
        Message message = Message.obtain();
        message.what = AnimHandler.MSG_PREPARE_ANIMATION;
        mH.sendMessageDelayed(message, 30);
    }
    
    /**
     * Animations already started on views keep running; only messages not yet handled are dropped.
     */
    public void stop(){
        mH.removeMessages(AnimHandler.MSG_PREPARE_ANIMATION);
        mH.removeMessages(AnimHandler.MSG_START_ANIMATION);
    }

    private void prepareAndStart() {
        // Animations are built and scheduled when the map is empty. A non-empty map, passed to
        // the constructor or kept from an earlier run, is scheduled as it is.
        mStartTimes = 0;
        if (mAnimations.isEmpty()) {
            prepare(mAnimationsType);
        } else {
            mEndTimes = 0;
            if (mAnimationsType == ANIMATIONS_TYPE_FLY_IN) {
                startReverse();
            } else {
                startNormal();
            }
        }
    }

    /**
     * Views are posted in list order, which onAnimationStart relies on when it maps the start
     * count to a view for fly-out.
     */
    private void startNormal() {
        long delay = mDelayMillis;
        long interval = mIntervalMillis;
        for (View view : mViewList) {
            Message message = Message.obtain();
            message.what = AnimHandler.MSG_START_ANIMATION;
            message.obj = view;
            mH.sendMessageDelayed(message, delay);
            delay += interval;
        }
    }

    /**
     * The last view starts first; onAnimationEnd for fly-in relies on this reverse order.
     */
    private void startReverse() {
        long delay = mDelayMillis;
        long interval = mIntervalMillis;
        int i = mViewList.size() - 1;
        for (; i >= 0; i--) {
            Message message = Message.obtain();
            message.what = AnimHandler.MSG_START_ANIMATION;
            message.obj = mViewList.get(i);
            mH.sendMessageDelayed(message, delay);
            delay += interval;
        }
    }

    /**
     * Clears the end counter so the final-end check in onAnimationEnd counts from zero. An unknown
     * type builds and posts nothing.
     */
    private void prepare(int type) {
        mAnimations.clear();
        mEndTimes = 0;
        switch (type) {
            case ANIMATIONS_TYPE_FLY_OUT:
                prepareFlyOutAnimations();
                startNormal();
                break;
            case ANIMATIONS_TYPE_FLY_IN:
                prepareFlyInAnimations();
                startReverse();
                break;
                
            case ANIMATIONS_TYPE_SELECT_ITEM:
                prepareSelectItemAnimations();
                startNormal();
                break;
                
            case ANIMATIONS_TYPE_SELECT_RECENT_RECIPIENT:
                prepareSelectRecentRecipientAnimations();
                startNormal();
                break;
        }
    }

    private void prepareFlyOutAnimations() {
        setInterval(50);

        for (View view : mViewList) {
            View panel = (View) view.getParent();
            // dX and dY put the view's centre on the parent's bottom-left corner. Example: left
            // 40, width 60, bottom 100, height 60, parent height 200 gives dX 70 and dY 130,
            // moving the left edge to -30 and the top to 170, so the centre lands at (0, 200).
            int dX = view.getLeft() + view.getWidth() / 2;
            int dY = panel.getHeight() - view.getBottom() + view.getHeight() / 2;
            TranslateAnimation ta1 = new TranslateAnimation(-dX, 0, dY, 0);
            ta1.setDuration(220);
            ta1.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.overshoot_interpolator));
            // Two full turns about the view's centre, starting 20 ms into the set.
            RotateAnimation ra = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(300);
            ra.setStartOffset(20);
            ra.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.decelerate_interpolator));
            
            
            // The view fades in over the first 60 ms while it leaves the corner.
            AlphaAnimation aa1 = new AlphaAnimation(0f, 1f);
            aa1.setDuration(60);

            // Passing false lets each child keep its own interpolator instead of sharing the
            // set's.
            AnimationSet as = new AnimationSet(false);

            as.addAnimation(ra);
            as.addAnimation(ta1);
            as.addAnimation(aa1);

            // The listener sits on the set, so each view produces one start and one end callback.
            as.setAnimationListener(this);

            mAnimations.put(view, as);
        }
    }

    private void prepareFlyInAnimations() {
        setInterval(50);

        for (View view : mViewList) {
            View panel = (View) view.getParent();
            int dX = view.getLeft() + view.getWidth() / 2;
            int dY = panel.getHeight() - view.getBottom() + view.getHeight() / 2;
            // Mirrors fly-out: the view moves from its place to the parent's bottom-left corner,
            // turning the other way.
            TranslateAnimation ta1 = new TranslateAnimation(0, -dX, 0, dY);
            ta1.setDuration(220);
            ta1.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.anticipate_interpolator));
            RotateAnimation ra = new RotateAnimation(0f, -720f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(300);
            ra.setStartOffset(20);
            ra.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.decelerate_interpolator));
            
            // Fades out only over the last 60 ms (160 to 220 ms), at the end of the move.
            AlphaAnimation aa1 = new AlphaAnimation(1f, 0f);
            aa1.setDuration(60);
            aa1.setStartOffset(160);

            AnimationSet as = new AnimationSet(false);
            as.addAnimation(ra);
            as.addAnimation(ta1);
            as.addAnimation(aa1);
            as.setAnimationListener(this);

            mAnimations.put(view, as);
        }
    }
    
    /**
     * Only the selected view's animation gets the listener, so the start and end callbacks fire
     * once per run; the others just play the hide animation.
     */
    private void prepareSelectItemAnimations(){
        setInterval(0);
        for (View view : mViewList) {
            // Matching uses equals, so if no view matches, no listener is attached and no callback
            // fires.
            if(view.equals(mSelectedView)){
                Animation ta1 = AnimationUtils.loadAnimation(mContext, R.anim.im_panel_button_show_anim);
                ta1.setAnimationListener(this);
                mAnimations.put(view, ta1);
            }else{
                Animation ta1 = AnimationUtils.loadAnimation(mContext, R.anim.im_panel_button_hide_anim);
                mAnimations.put(view, ta1);
            }
        }
    }
    
    /**
     * Same as select-item, but the selected view shakes instead of playing the show animation.
     */
    private void prepareSelectRecentRecipientAnimations(){
        setInterval(0);
        for (View view : mViewList) {
            if(view.equals(mSelectedView)){
                Animation ta1 = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                ta1.setAnimationListener(this);
                mAnimations.put(view, ta1);
            }else{
                Animation ta1 = AnimationUtils.loadAnimation(mContext, R.anim.im_panel_button_hide_anim);
                mAnimations.put(view, ta1);
            }
        }
    }
    
    class AnimHandler extends Handler{
        private static final int MSG_PREPARE_ANIMATION = 1001;
        private static final int MSG_START_ANIMATION = 1002;
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_PREPARE_ANIMATION:
                    prepareAndStart();
                    break;
                case MSG_START_ANIMATION:
                    View view = (View)msg.obj;
                    Animation anim = mAnimations.get(view);
                    view.startAnimation(anim);
                    break;
            }
        }
    }
    
    @Override
    public void onAnimationStart(Animation animation) {
        // The count goes up before the switch, so mStartTimes - 1 is the index of the view now
        // starting.
        mStartTimes++;
        switch (mAnimationsType) {
            case ANIMATIONS_TYPE_FLY_OUT:
                // Assumes starts arrive in list order, as startNormal posts them; the view is made
                // visible as its fly-out begins.
                View view = mViewList.get(mStartTimes - 1);
                view.setVisibility(View.VISIBLE);
                // fall through: the first started view is also reported
            default:
                // Fly-out and fly-in report only the first start, always passing the first view in
                // the list.
                if(mStartTimes == 1){
                    mCallback.onViewsAnimationStart(mAnimationsType, animation, mViewList.get(0));
                }
                break;
                
            case ANIMATIONS_TYPE_SELECT_ITEM:
            case ANIMATIONS_TYPE_SELECT_RECENT_RECIPIENT:
                mCallback.onViewsAnimationStart(mAnimationsType, animation, mSelectedView);
                break;
        }        
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Fly-in ends arrive in reverse list order, so with four views the first end hides index 4
        // - 1 = 3 and the last hides index 0.
        mEndTimes++;
        switch (mAnimationsType) {
            case ANIMATIONS_TYPE_FLY_IN:
                View view = mViewList.get(mViewList.size() - mEndTimes);
                view.setVisibility(View.INVISIBLE);
                break;
            case ANIMATIONS_TYPE_SELECT_ITEM:
                // All views are hidden, the selected one included, and the end is reported at
                // once; this happens once because only the selected view has a listener.
                for(View v: mViewList){
                    v.setVisibility(View.INVISIBLE);
                }
                mCallback.onViewsAnimationEnd(mAnimationsType, animation, mSelectedView);
                return;
            case ANIMATIONS_TYPE_SELECT_RECENT_RECIPIENT:
                mCallback.onViewsAnimationEnd(mAnimationsType, animation, mSelectedView);
                return;
            default:
                break;
        }
        // Fly-out and fly-in report the end only after every view has finished, passing the last
        // view in the list.
        if(mEndTimes == mViewList.size()){
            mCallback.onViewsAnimationEnd(mAnimationsType, animation, mViewList.get(mViewList.size() - 1));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public interface ICallback {
        public void onViewsAnimationStart(int animationsType, Animation animation, View view);

        public void onViewsAnimationEnd(int animationsType, Animation animation, View view);

        public void onViewsAnimationRepeat();
    }

}
