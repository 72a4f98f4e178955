/*
 * Plays a stored multimedia message as a timed slideshow. onCreate loads the message body from the
 * intent's data URI, builds a SlideshowModel, reads sender and recipient details, and then starts
 * playback. mPlayerState is the shared state: pause, play, stop and the slide-stepping methods
 * change it, and action() turns it into button icons, the title and SlideView calls. A background
 * TimerTask thread counts down each slide's duration and posts ACTION_PLAY_NEXT to mHandler, so
 * slides change on the UI thread. The options menu, pinch-to-zoom text sizing and lifecycle
 * callbacks read the same fields.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.model.AudioModel;
import com.welrerio.richmessage.model.ImageModel;
import com.welrerio.richmessage.model.MediaModel;
import com.welrerio.richmessage.model.RegionMediaModel;
import com.welrerio.richmessage.model.RegionModel;
import com.welrerio.richmessage.model.SlideModel;
import com.welrerio.richmessage.model.SlideshowModel;
import com.welrerio.richmessage.model.TextModel;
import com.welrerio.richmessage.model.VideoModel;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.Map;

/**
 * The activity is also the click listener for its three control buttons: previous, play/stop and
 * next.
 */
public class SlideshowActivity extends Activity implements View.OnClickListener {
    private static final boolean DEBUG = true;
    private static final String TAG = "SlideshowActivity";

    /**
     * Intent extra key for the mode; when its value is PREVIEW, onPrepareOptionsMenu returns with
     * an empty menu.
     */
    static final String MODE = "mode";
    /**
     * System property read in onResume; when it parses to true, playback that onPause paused is
     * not resumed.
     */
    private static final String keyguard_sysprop_key = "sys.keyguard.showing";
    static final String PREVIEW = "preview";

    /**
     * Item ids added in onPrepareOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_REPLY = 0;
    private static final int MENU_FORWARD = 1;
    private static final int MENU_VIEW_ATTACHMENT = 2;
    private static final int MENU_DELETE = 3;
    private static final int MENU_SAVE_CONTACT = 4;
    private static final int MENU_CALL_BACK = 5;
    private static final int MENU_COMPOSE_NEW = 6;
    private static final int MENU_RESEND = 7;
    private static final int MENU_BLOCK_PEOPLE = 9;
    private static final int MENU_DELIVERY_REPORT = 20;
    /**
     * Step in milliseconds for the timer thread's waits and for its polling while paused.
     */
    private static final int TIMESLICE = 100;

    /**
     * Message what value that the timer thread posts when a slide's time runs out.
     */
    private static final int ACTION_PLAY_NEXT = 1;
    /**
     * Subtracted from the window width to get the widest an image or video may be drawn.
     */
    private static final int DEFAULT_PADDING_WIDTH = 20;
    /**
     * Slide time in milliseconds, used whenever a slide's duration is not positive.
     */
    private static final int DEFAULT_SLIDE_TIME = 5000;

    private SlideView mView;
    private Uri mMessageUri;
    private String mAddress;
    private boolean mDeliveryReport;
    /**
     * Text size carried across slides and pinches; values below 3, including the initial 0, mean
     * the view's own size has not been captured yet.
     */
    private float mCurrentTextSize = 0;

    private int mSlideCount;
    /**
     * Zero-based index of the slide on screen; it is saved and restored across recreation.
     */
    private int mCurrentSlide;
    private long mMessageID;
    /**
     * msg_box value from init(); 1 adds Reply and hides the delivery report, and 4 together with
     * status 130 adds Resend.
     */
    private int mBox;
    private int mStatus;
    private SlideshowModel mSlideModel;

    private TimerTask mTimer;
    private ImageButton preImageButton;
    private ImageButton psImageButton;
    private ImageButton nextImageButton;
    private PowerManager.WakeLock mWakeLock;

    private int mWindowWidth;
    private int mWindowHeight;
    /**
     * True until the first onResume, which follows onCreate's start() and so must not resume
     * playback a second time.
     */
    private boolean mInitial = true;
    /**
     * Set only when onPause paused a playing show, so onResume resumes those pauses and not ones
     * the user chose.
     */
    private boolean mPause = false;
    private String mMode;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Scale factor of the previous pinch event, used to drop events that barely differ from it.
     */
    private float oldscale = 0;
    // 1: single touch, 2: multi-touch (scaling in progress)
    private int mTouchMode = 1;

    private ThemeManager mThemeManager = ThemeManager.getInstance();

    /**
     * INITIALIZE and RESUME are transitional; action() replaces both with PLAYING.
     */
    private enum PlayerState {
        INITIALIZE,
        PLAYING,
        PAUSE,
        STOP,
        RESUME
    }

    private PlayerState mPlayerState = PlayerState.INITIALIZE;

    /**
     * CONFIRM_READ_REPORT expects a Map of read reports in obj; a null or empty map shows no
     * dialog. FINISH_ACTIVITY closes the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted from the timer thread, so advancing the slide happens here on the main
                // thread.
                case ACTION_PLAY_NEXT:
                    playNextSlide();
                    break;
                case MessageUtils.CONFIRM_READ_REPORT:
                    Map<String, MessageUtils.ReadReport> listAndSize = (Map<String, MessageUtils.ReadReport>)msg.obj;

                    if (listAndSize != null && listAndSize.size() != 0) {
                        MessageUtils.confirmReadReportDialog(SlideshowActivity.this, listAndSize);
                    }
                    break;
                case MessageUtils.FINISH_ACTIVITY:
                    finish();
                    break;
                default:
                    Log.e(TAG, "error what = " + msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be chosen before super.onCreate and setContentView for it to apply to
        // the inflated layout.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }

        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        mScaleDetector = new ScaleGestureDetector(this, new ScaleDetectorListener());

        setContentView(R.layout.slideshow);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        Intent intent = getIntent();
        mMessageUri = intent.getData();

        // If the body cannot be loaded the activity finishes, and the return keeps the rest of
        // setup from running.
        try {
            mPduBody = getPduBody(this, mMessageUri);
        } catch (MmsException e) {
            Log.e(TAG, "Fail to create mPduBody." + e);
            finish();
            return;
        }
        mSlideModel = SlideshowModel.createFromPduBody(this, mPduBody);
        if (mSlideModel == null) {
            Log.e(TAG, "Cannot get the slide show. mSlideModel == null");
            finish();
        } else {
            mSlideCount = mSlideModel.size();

            // PLAYING is the default; a saved bundle restores both the slide index and the state,
            // so a paused show stays paused after recreation.
            mPlayerState = PlayerState.PLAYING;

            if (savedInstanceState != null) {
                mCurrentSlide = savedInstanceState.getInt("current_slide");
                mPlayerState = PlayerState.valueOf(savedInstanceState.getString("current_state"));
            }

            // initControlButton reads mSlideCount and mPlayerState, so both are set first; init()
            // fills mAddress, mBox, mStatus and mMessageID for the menu.
            initActionBar();
            initControlButton();
            init();

            mMode = intent.getStringExtra(MODE);

            // With one slide or none, there is nowhere to step to, so both navigation buttons are
            // hidden.
            if (mSlideCount <= 1) {
                preImageButton.setVisibility(View.INVISIBLE);
                nextImageButton.setVisibility(View.INVISIBLE);
            }

            mView = (SlideView)findViewById(R.id.slide_view);
            // Window size is captured before start() because presentImage and presentVideo scale
            // media against it.
            mWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
            mWindowHeight = getWindowManager().getDefaultDisplay().getHeight();
            mTimer = new TimerTask();

            start();

            // The bright-screen lock keeps the display on during playback; it is acquired in
            // onResume and, not being reference counted, one release in onPause undoes any number
            // of acquires.
            mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
            mWakeLock.setReferenceCounted(false);
        }
    }

    private PduBody mPduBody;

    /**
     * Only send-request and retrieve-confirm PDUs carry a body; a notification shows a toast and
     * throws, other types throw, and onCreate finishes on either.
     */
    private PduBody getPduBody(Context context, Uri msgUri) throws MmsException {
        PduPersister persister = PduPersister.getPduPersister(context);
        GenericPdu pdu = persister.load(msgUri);

        int msgType = pdu.getMessageType();
        if ((msgType == PduHeaders.MESSAGE_TYPE_SEND_REQ) ||
                (msgType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)) {
            return ((MultimediaMessagePdu)pdu).getBody();
        } else if (msgType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            Toast.makeText(context, R.string.mms_notification, Toast.LENGTH_SHORT).show();
            throw new MmsException();
        }

        throw new MmsException();
    }

    /**
     * Listeners are attached only where they can act, and the centre icon shows the stop image
     * while playing (or about to play) and the play image otherwise.
     */
    private void initControlButton() {
        preImageButton = (ImageButton)findViewById(R.id.pre_slide);
        psImageButton = (ImageButton)findViewById(R.id.play_or_stop);
        nextImageButton = (ImageButton)findViewById(R.id.next_slide);

        if (mSlideModel.size() > 1) {
            preImageButton.setOnClickListener(this);
            nextImageButton.setOnClickListener(this);
        }

        if (mSlideCount > 0) {
            psImageButton.setOnClickListener(this);
        }

        if (mPlayerState == PlayerState.INITIALIZE || mPlayerState == PlayerState.PLAYING) {
            psImageButton.setImageResource(R.drawable.stop_slide);
        } else {
            psImageButton.setImageResource(R.drawable.play_slide);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the timer interrupts its thread so it cannot post another slide change to a
        // destroyed activity.
        if (mTimer != null) {
            mTimer.clearTimer();
        }
        if (mView != null) {
            mView.release();
        }

        super.onDestroy();

        PduPersister.releaseResource();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                stop();
                finish();
                break;
            case KeyEvent.KEYCODE_CALL:
                try {
                    // call back to the mms sender
                    if (mAddress == null || mAddress.indexOf(";") != -1) {
                        break;
                    }
                    if (TelephonyConstant.Mms.isEmailAddress(mAddress)) {
                        break;
                    }
                    Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mAddress));
                    startActivity(intentCallBack);
                } catch (ActivityNotFoundException e) {
                    String exist = getResources().getString(R.string.app_not_exists);
                    String replacement = getResources().getString(R.string.phone_pkg_name);
                    // The not-installed message has a %s placeholder that is filled with the phone
                    // package name.
                    Toast.makeText(this, exist.replace("%s", replacement),
                            Toast.LENGTH_SHORT).show();
                }

                // The call key is consumed even when nothing was dialled.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        // The wake lock is released on every pause, whatever the player state.
        if (mWakeLock != null) {
            mWakeLock.release();
        }

        // Only a show that is actually playing is paused here; mPause records that the pause came
        // from the lifecycle.
        if (mPlayerState == PlayerState.PLAYING) {
            mPause = true;
            mView.setHide();
            pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Acquired on every resume, pairing with the release in onPause.
        mWakeLock.acquire();
        if (mInitial) {
            mInitial = false;
        } else {
            boolean locked =
                    Boolean.valueOf(MessageUtils.getSystemProperties(keyguard_sysprop_key, "false"));
            if (!locked  && mPlayerState == PlayerState.PAUSE && mPause) {
                play();
                mPause = false;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate.
        outState.putInt("current_slide", mCurrentSlide);
        outState.putString("current_state", mPlayerState.name());
        super.onSaveInstanceState(outState);
    }

    public void onClick(View v) {
        if (v == psImageButton) {
            // For a paused show play() resumes it; for a stopped one it restarts from the current
            // slide.
            if (mPlayerState == PlayerState.PLAYING) {
                pause();
            } else {
                play();
            }
        } else if (v == preImageButton) {
            // Boundary taps only show a toast, so playPreSlide and playNextSlide are not reached
            // at the ends from here.
            if (mCurrentSlide == 0) {
                Toast.makeText(this, R.string.first_slide, Toast.LENGTH_SHORT).show();
            } else {
                playPreSlide();
            }
        } else if (v == nextImageButton) {
            if (mCurrentSlide == (mSlideCount - 1)) {
                Toast.makeText(this, R.string.last_slide, Toast.LENGTH_SHORT).show();
            } else {
                playNextSlide();
            }
        } else {
            Log.w(TAG, "none control button is clicked!");
        }
    }

    /**
     * Reached from the timer through mHandler and from the next button; on the last slide it stops
     * instead of advancing.
     */
    private void playNextSlide() {
        if (mCurrentSlide == (mSlideCount - 1)) {
            stop();
        } else {
            if (mPlayerState == PlayerState.PLAYING) {
                // Pauses the outgoing slide's media before present() swaps in the next slide.
                mView.pause();
            }

            mCurrentSlide ++;
            SlideModel sModel = mSlideModel.get(mCurrentSlide);
            long interval = sModel.getDuration();
            // Example: a slide whose duration is 0 gets a timer of 5000 ms.
            interval = (interval > 0 ? interval : DEFAULT_SLIDE_TIME);
            present();
            // setTimer replaces the previous countdown, so a manual step restarts timing for the
            // new slide.
            mTimer.setTimer(interval);
            // action() reapplies the current state; a paused show stays paused on the new slide.
            action();
        }
    }

    /**
     * Only called when mCurrentSlide is above 0, which onClick checks.
     */
    private void playPreSlide() {
        if (mPlayerState == PlayerState.PLAYING) {
            mView.pause();
        }

        mCurrentSlide --;
        SlideModel sModel = mSlideModel.get(mCurrentSlide);
        long interval = sModel.getDuration();
        interval = (interval > 0 ? interval : DEFAULT_SLIDE_TIME);
        present();
        mTimer.setTimer(interval);
        action();
    }

    /**
     * Only a playing show can be paused; the timer thread sees PAUSE and holds its countdown.
     */
    private void pause() {
        if (mPlayerState == PlayerState.PLAYING) {
            mPlayerState = PlayerState.PAUSE;
            action();
        }
    }

    private void play() {
        // After a stop at the end, mCurrentSlide is still the last index, so play replays the last
        // slide.
        if (mPlayerState == PlayerState.STOP) {
            mPlayerState = PlayerState.PLAYING;
            start();
        } else if (mPlayerState == PlayerState.PAUSE) {
            mPlayerState = PlayerState.RESUME;
            action();
        }
    }

    private void start() {
        // Guards against a slide index that is out of range, for example one restored for a
        // message with fewer slides.
        if (mCurrentSlide >= mSlideCount) {
            Log.e(TAG, "error request. can not play slide " + (mCurrentSlide + 1));
        } else {
            long interval = DEFAULT_SLIDE_TIME;

            // With no slides, the default time is used and present() only clears the view.
            if (mSlideCount != 0) {
                SlideModel sModel = mSlideModel.get(mCurrentSlide);
                if (sModel != null) {
                    long dur = sModel.getDuration();
                    interval = (dur > 0 ? dur : interval);
                }
            }
            present();
            mTimer.setTimer(interval);
            action();
        }
    }

    private void stop() {
        mPlayerState = PlayerState.STOP;
        action();
    }

    /**
     * Every state change ends here; it sets the play/stop icon, refreshes the title and buttons,
     * and drives SlideView. STOP also clears the timer so no further advance is posted.
     */
    private void action() {
        if (mPlayerState == PlayerState.STOP) {
            psImageButton.setImageResource(R.drawable.play_slide);
            updateSlideCount();
            mView.stop();
            mTimer.clearTimer();
        } else if (mPlayerState == PlayerState.PLAYING ||
                mPlayerState == PlayerState.INITIALIZE) {
            if (mPlayerState == PlayerState.INITIALIZE) {
                mPlayerState = PlayerState.PLAYING;
            }
            psImageButton.setImageResource(R.drawable.stop_slide);
            updateSlideCount();
            mView.play();
        } else if (mPlayerState == PlayerState.PAUSE) {
            psImageButton.setImageResource(R.drawable.play_slide);
            updateSlideCount();
            mView.pause();
        } else if (mPlayerState == PlayerState.RESUME) {
            mPlayerState = PlayerState.PLAYING;
            psImageButton.setImageResource(R.drawable.stop_slide);
            updateSlideCount();
            mView.resume();
        }
    }

    private void updateSlideCount() {
        // Example: on the second of five slides the title reads Slide:2/5; with no slides the
        // denominator shows as 1.
        String slideString = (mCurrentSlide + 1) + "/" + (mSlideCount == 0 ? 1 : mSlideCount);

        setTitle(getString(R.string.slide) + ":" + slideString);

        // When there is more than one slide, the buttons are shown first and then hidden at
        // whichever end applies.
        if (mSlideCount > 1) {
            preImageButton.setVisibility(View.VISIBLE);
            nextImageButton.setVisibility(View.VISIBLE);
        }

        if (mCurrentSlide == 0) {
            preImageButton.setVisibility(View.INVISIBLE);
        } else {
            preImageButton.setVisibility(View.VISIBLE);
        }

        if (mCurrentSlide == mSlideCount - 1) {
            nextImageButton.setVisibility(View.INVISIBLE);
        } else {
            nextImageButton.setVisibility(View.VISIBLE);
        }
    }

    private void present() {
        // Releases the previous slide's media before this slide's media is set.
        mView.release();
        if (mSlideCount > 0) {
            SlideModel sModel = mSlideModel.get(mCurrentSlide);
            // First pass: finds the region media with the smallest top. Example: text at top 10
            // and image at top 0 picks the image, which is then presented before the rest.
            int count = sModel.size();
            int pos = -1;
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < count; ++i) {
                try {
                    MediaModel media = sModel.get(i);
                    if (media instanceof RegionMediaModel) {
                        RegionModel r = ((RegionMediaModel)media).getRegion();
                        int h = r.getTop();
                        if (h < min) {
                            min = h;
                            pos = i;
                        }
                    }
                } catch (Exception e) {
                    // On a failure the search stops and keeps the best match found so far.
                    Log.w(TAG, "Failed to find the topest slide, " + mCurrentSlide);
                    break;
                }
            }

            if (pos >= 0) {
                MediaModel model = sModel.get(pos);
                try {
                    presentRegionMedia((RegionMediaModel)model);
                } catch (DrmException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // A DRM rights failure shows a toast and broadcasts a license purchase request
                    // for that part.
                    Toast.makeText(this, getString(
                            R.string.insufficient_drm_rights), Toast.LENGTH_SHORT).show();
                    if (model != null) {
                        buyLicense(this, model.getUri());
                    }
                }
            }

            // Second pass presents the remaining region media in order, skipping the one already
            // shown, and hands audio to presentAudio.
            for (int i = 0; i < count; ++i) {
                if (i == pos) {
                    continue;
                }
                MediaModel media = sModel.get(i);
                try {
                    if (media instanceof RegionMediaModel) {
                        presentRegionMedia((RegionMediaModel)media);
                    } else if (media.isAudio()) {
                        presentAudio((AudioModel) media);
                    }
                } catch (DrmException e) {
                    Log.e(TAG, e.getMessage(), e);
                    Toast.makeText(this, getString(
                            R.string.insufficient_drm_rights), Toast.LENGTH_SHORT).show();
                    if (media != null) {
                        buyLicense(this, media.getUri());
                    }
                }
            }
        }

        // Attachments that are not shown in slides are listed only on the last slide.
        if (mCurrentSlide == mSlideCount - 1) {
            presentOther();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mView != null) {
            setImageRegion(newConfig.orientation);
            setVideoRegion(newConfig.orientation);
        }
    }

    /**
     * Only the first image of the slide is refitted. Example: a 480 px wide window allows 460 px,
     * so a 920x600 image becomes 460x300.
     */
    private void setImageRegion(int orientation) {
        if (mSlideCount > 0) {
            SlideModel sModel = mSlideModel.get(mCurrentSlide);
            int count = sModel.size();
            for (int i = 0; i < count; ++i) {
                MediaModel media = sModel.get(i);
                if (media.isImage()) {
                    // Display size is read again because it changes with orientation.
                    mWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
                    mWindowHeight = getWindowManager().getDefaultDisplay().getHeight();

                    int w = mWindowWidth - DEFAULT_PADDING_WIDTH;
                    int mediaHeight = ((ImageModel)media).getHeight();
                    int mediaWidth = ((ImageModel)media).getWidth();

                    if (mediaWidth > w) {
                        mediaHeight = mediaHeight * w / mediaWidth;
                        mediaWidth = w;
                    }

                    mView.setImageRegion(0, 0, mediaWidth, mediaHeight);
                    break;
                }
            }
        }
    }

    /**
     * Fits width first, then caps height at half the window height. Example: a 480x800 window
     * gives 460 by 400; a 920x1000 video becomes 460x500 and then 368x400.
     */
    private void setVideoRegion(int orientation) {
        if (mSlideCount > 0) {
            SlideModel sModel = mSlideModel.get(mCurrentSlide);
            int count = sModel.size();
            for (int i = 0; i < count; ++i) {
                MediaModel media = sModel.get(i);
                if (media.isVideo()) {
                    mWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
                    mWindowHeight = getWindowManager().getDefaultDisplay().getHeight();

                    int w = mWindowWidth - DEFAULT_PADDING_WIDTH;
                    int h = mWindowHeight / 2;
                    int mediaHeight = ((VideoModel)media).getHeight();
                    int mediaWidth = ((VideoModel)media).getWidth();

                    if (mediaWidth > w) {
                        mediaHeight = mediaHeight * w / mediaWidth;
                        mediaWidth = w;
                    }

                    if (mediaHeight > h) {
                        mediaWidth = mediaWidth * h / mediaHeight;
                        mediaHeight = h;
                    }

                    mView.setVideoRegion(0, 0, mediaWidth, mediaHeight);
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the media kind, and each cast matches the check that guards it.
     */
    private void presentRegionMedia(RegionMediaModel rMedia) throws DrmException {
        RegionModel r = rMedia.getRegion();
        if (rMedia.isImage()) {
            presentImage((ImageModel)rMedia, r);
        } else if (rMedia.isVideo()) {
            presentVideo((VideoModel)rMedia, r);
        } else if (rMedia.isText()) {
            presentText((TextModel)rMedia, r);
        }
    }

    private void presentImage(ImageModel model, RegionModel region) throws DrmException {
        // Clears any earlier GIF before the new image is set.
        mView.resetGifImage();
        // GIFs are handed over by URI so the view can animate them; other images are passed as a
        // decoded bitmap.
        if("image/gif".equals(model.getContentType())){
            mView.setGifImage(model.getSrc(), model.getUriWithDrmCheck());
        }else{
            mView.setImage(model.getSrc(), model.getBitmapWithDrmCheck());
        }

        // Same width rule as setImageRegion: wider images are scaled down proportionally to the
        // window width minus padding.
        int w = mWindowWidth - DEFAULT_PADDING_WIDTH;
        int mediaHeight = model.getHeight();
        int mediaWidth = model.getWidth();

        if (mediaWidth > w) {
            mediaHeight = mediaHeight * w / mediaWidth;
            mediaWidth = w;
        }
        mView.setImageRegion(0, 0, mediaWidth, mediaHeight);
        mView.setImageVisibility(true);
    }


    /**
     * Sizes the video the same way as setVideoRegion, width first and then half the window height.
     */
    private void presentVideo(VideoModel model, RegionModel region) throws DrmException {
        mView.setVideo(model.getSrc(), model.getUriWithDrmCheck());
        mView.setVideoVisibility(true);

        int w = mWindowWidth - DEFAULT_PADDING_WIDTH;
        int h = mWindowHeight / 2;
        int mediaHeight = model.getHeight();
        int mediaWidth = model.getWidth();

        if (mediaWidth > w) {
            mediaHeight = mediaHeight * w / mediaWidth;
            mediaWidth = w;
        }

        if (mediaHeight > h) {
            mediaWidth = mediaWidth * h / mediaHeight;
            mediaHeight = h;
        }

        mView.setVideoRegion(0, 0, mediaWidth, mediaHeight);
    }

    private void presentText(TextModel model, RegionModel region) {
        mView.setText(model.getSrc(), model.getText());

        // The text region wraps its content in width.
        mView.setTextRegion(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        mView.setTextVisibility(true);

        // On the first text slide the view's size is captured; after that the user's pinched size
        // is applied, so zoom carries over from slide to slide.
        if(mCurrentTextSize < 3) {
            mCurrentTextSize = mView.getTextSize();
        } else {
            mView.setTextSize(mCurrentTextSize);
        }
    }

    /**
     * The display name comes from the part's cl column, else its name column, reinterpreted from
     * ISO-8859-1 bytes as UTF-8; any failure in these steps falls back to the media's src.
     */
    private void presentAudio(AudioModel media) {
        String fileName = null;
        Cursor cur = getContentResolver().query(
                media.getUri(), new String[] { "cl", "name" }, null, null, null);

        try {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) {
                fileName = new String(cur.getString(0).getBytes("iso-8859-1"), "utf-8");
            }
            if (fileName == null) {
                fileName = new String(cur.getString(1).getBytes("iso-8859-1"), "utf-8");
            }
        } catch (Exception e) {
            fileName = media.getSrc();
        }
        // The cursor is closed after use, whether or not a name was read.
        if (cur != null) {
            cur.close();
        }

        mView.setAudio(media.getUri(), fileName, media.getExtras());
    }

    private void presentOther() {
        // Queries every part of this message, using the last path segment of the message URI as
        // the message id.
        Uri partUri = Uri.parse(TelephonyConstant.Mms.CONTENT_URI + "/" + mMessageUri.getLastPathSegment() + "/" + "part");
        Cursor cursor = getContentResolver().query(partUri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contentType = cursor.getString(cursor.getColumnIndexOrThrow("ct"));
                String src = cursor.getString(cursor.getColumnIndexOrThrow("cl"));
                String textBody = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                boolean isCharSetNull = cursor.isNull(cursor.getColumnIndexOrThrow("chset"));

                // MessageUtils decides which parts count as other attachments; their name falls
                // back from cl to fn to name.
                if (MessageUtils.isOtherAttachment(cursor, contentType, textBody, isCharSetNull)) {
                    if (src == null) {
                        src = cursor.getString(cursor.getColumnIndexOrThrow("fn"));
                        if (src == null) {
                            src = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        }
                    }
                    String tmp;
                    try {
                        // Same reinterpretation as presentAudio: Latin-1 bytes decoded as UTF-8,
                        // keeping the raw string if that fails.
                        tmp = new String(src.getBytes("iso-8859-1"), "utf-8");
                    } catch (Exception e) {
                        tmp = src;
                    }

                    mView.setOther(tmp, contentType);
                }
            }
            cursor.close();
        }
    }

    /**
     * Re-read every time the menu is prepared. The report entry is offered only when d_rpt parses
     * to VALUE_YES and mBox is not 1. A null or unparsable value hides it.
     */
    private void refreshDeliveryReport() {
        Cursor cur = getContentResolver().query(mMessageUri, new String[] {
            "d_rpt"
        }, null, null, null);
        try {
            // If no row comes back, mDeliveryReport keeps its previous value.
            if (cur != null && cur.moveToFirst()) {
                final String report = cur.getString(
                        cur.getColumnIndexOrThrow("d_rpt"));
                if ((report == null) || (mBox == 1)) {
                    mDeliveryReport = false;
                } else {
                    try {
                        mDeliveryReport = (Integer.parseInt(report) == PduHeaders.VALUE_YES);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Value for delivery report was invalid.");
                        mDeliveryReport = false;
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private void initActionBar() {
        // Applies theme drawables to the action bar's main, stacked and split backgrounds.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));
    }

    /**
     * Reads the message row and then its address rows; for a send request the TO addresses are
     * collected, otherwise the FROM address.
     */
    private void init() {
        int messageType = PduHeaders.TO;
        Cursor cursor = getContentResolver().query(mMessageUri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {

                if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND ==
                        cursor.getInt(
                        cursor.getColumnIndexOrThrow("m_type"))) {
                    Toast.makeText(this, getString(R.string.mms_notification), Toast.LENGTH_LONG).show();
                }

                // An unread message triggers the read-report flow, whose dialog request comes back
                // through mHandler as CONFIRM_READ_REPORT. The message is then marked read and
                // seen, and the new-message indicator is refreshed.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 0) {
                    MessageUtils.handleReadReport(this, mMessageUri,
                            PduHeaders.READ_STATUS_READ, mHandler);
                    ContentValues values = new ContentValues(2);
                    values.put("read", 1);
                    values.put("seen", 1);
                    getContentResolver().update(mMessageUri, values, null, null);
                    // need update the Notifications when let read status change to read
                    MessagingNotification.updateNewMessageIndicator(this, false);
                }

                mMessageID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                mBox = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
                mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("st"));
                // Outgoing send requests show their recipients, and everything else shows the
                // sender.
                messageType = (cursor.getInt(cursor.getColumnIndexOrThrow("m_type"))
                    == PduHeaders.MESSAGE_TYPE_SEND_REQ ? PduHeaders.TO : PduHeaders.FROM);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Address rows sit under the message URI's addr path, filtered by the chosen type.
        Cursor addrCursor =
                getContentResolver().query(Uri.parse(mMessageUri.toString() + "/addr"),
                                           null,
                                           "type=" + messageType,
                                           null,
                                           null);

        try {
            if (addrCursor != null) {
                // Multiple addresses are joined with ';'. Example: recipients a and b give a;b,
                // which turns off call-back and save-contact.
                while (addrCursor.moveToNext()) {
                    if (mAddress != null) {
                        mAddress += ";";
                        mAddress += addrCursor.getString(addrCursor.getColumnIndexOrThrow(
                                "address"));
                    } else {
                        mAddress = addrCursor.getString(addrCursor.getColumnIndexOrThrow("address"));
                    }
                }
            }
        } finally {
            if (addrCursor != null) {
                addrCursor.close();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        refreshDeliveryReport();
        if (mMode != null && mMode.equals(PREVIEW)) {
            return true;
        }
        // Save-contact is offered only for a single address that is not already a contact.
        if (mAddress != null && mAddress.indexOf(";") == -1
                && !MessageUtils.isNumberSavedInContact(this, mAddress)) {
            menu.add(0, MENU_SAVE_CONTACT, 0, R.string.menu_save_contact).setIcon(R.drawable.art_toolbar_save);
        }

        if (mBox == 1) {
            // Reply
            menu.add(0, MENU_REPLY, 0, R.string.reply).setIcon(R.drawable.art_toolbar_reply);
        }

        // Forward
        menu.add(0, MENU_FORWARD, 0, R.string.menu_forward).setIcon(R.drawable.ic_menu_send);

        // Delete
        menu.add(0, MENU_DELETE, 0, getString(R.string.delete)).setIcon(R.drawable.ic_menu_delete);

        // call back to the mms sender
        if (mAddress != null && mAddress.indexOf(";") == -1) {
            if (TelephonyConstant.Mms.isEmailAddress(mAddress)) {
                // when the Address is a email address, should disable the Call back .
            } else {
                // The call-back label's %s placeholder is removed, since no name is shown.
                String callBackString = getString(R.string.menu_call_back).replace("%s", "");
                menu.add(0, MENU_CALL_BACK, 0, callBackString).setIcon(R.drawable.art_toolbar_call);
            }
        }

        menu.add(0, MENU_VIEW_ATTACHMENT, 0,
                R.string.menu_view_attachment).setIcon(R.drawable.ic_menu_attachment);

        menu.add(0, MENU_COMPOSE_NEW, 0, R.string.menu_compose_new).setIcon(R.drawable.ic_menu_compose);

        // Resend is offered for box value 4 together with status 130.
        if (mBox == 4 && mStatus == 130) {
            menu.add(0, MENU_RESEND, 0, R.string.resend).setIcon(R.drawable.ic_menu_send);
        }

        if (mDeliveryReport) {
            menu.add(0, MENU_DELIVERY_REPORT, 0, R.string.view_delivery_report)
                    .setIcon(R.drawable.art_toolbar_delivery_report);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COMPOSE_NEW:
                Intent intentNew = new Intent(this, ComposeActivity.class);
                intentNew.putExtra("is_compose_mode", true);
                startActivity(intentNew);
                break;
            case MENU_CALL_BACK:
                try {
                    // Reached only through the menu entry, which is added only for a single
                    // non-email address.
                    Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mAddress));
                    startActivity(intentCallBack);
                    break;
                } catch (ActivityNotFoundException e) {
                    String exist = getResources().getString(R.string.app_not_exists);
                    String replacement = getResources().getString(R.string.phone_pkg_name);
                    Toast.makeText(this, exist.replace("%s", replacement),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            case MENU_RESEND:
                // ContentUris.parseId takes the message id from the last path segment of the URI.
                MessageUtils.retryToSendMessage(this, 1,
                        ContentUris.parseId(mMessageUri));
                break;
            case MENU_DELIVERY_REPORT:
                MessageUtils.showDeliveryReport(this, mMessageID, "mms");
                break;
            case MENU_SAVE_CONTACT:
                MessageUtils.saveContact(this, mAddress);
                break;
            case MENU_REPLY:
                onReply();
                break;
            case MENU_FORWARD:
                onForward();
                break;
            case MENU_DELETE:
                MessageUtils.deleteSingleMessage(this,
                        1,
                        mMessageID, mHandler);
                break;
            case MENU_BLOCK_PEOPLE:
                break;
            case MENU_VIEW_ATTACHMENT:
                onSaveAttachment();
                break;
            default:
                Log.w(TAG, "Select unknown item!");
                break;

        }
        return false;
    }

    private void onReply() {
        Intent intent = null;
        if (mMessageUri != null) {
            // Reply and forward are sent as custom intent actions that carry the message URI.
            intent = new Intent("android.intent.action.MMS_REPLY_ACTION", mMessageUri);
            startActivity(intent);
        } else {
            Log.e(TAG, "Can NOT forward MMS: mMessageUri is null!");
        }
    }

    private void onForward() {
        Intent intent = null;
        if (mMessageUri != null) {
            intent = new Intent("android.intent.action.MMS_FORWARD_ACTION", mMessageUri);
            startActivity(intent);
        } else {
            Log.e(TAG, "Can NOT forward MMS: mMessageUri is null!");
        }
    }

    private void onSaveAttachment() {
        // The attachment list is opened for this message's URI.
        Intent intent = new Intent(this, AttachmentListActivity.class);
        intent.setData(mMessageUri);
        startActivity(intent);
    }

    /**
     * Sends a broadcast carrying the part URI as a string extra; a null URI sends nothing.
     */
    private void buyLicense(Context context, Uri partUri) {
        Log.d(TAG, "Buy license intent. PartUri = " + partUri);
        if (partUri != null) {
            final Intent intent = new Intent("android.drmservice.intent.action.BUY_LICENSE");
            intent.putExtra("DRM_FILE_PATH", partUri.toString());
            context.sendBroadcast(intent);
        }
    }

    /**
     * While a pinch is in progress, mTouchMode is 2 so dispatchTouchEvent cancels touches to the
     * views. Each accepted scale event changes the text size by one step, kept within 20 to 60.
     */
    private class ScaleDetectorListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mTouchMode = 2;
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            mTouchMode = 1;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            boolean isDispatchEvent = true;
            // Captures the view's current size before the first step, as presentText does.
            if (mCurrentTextSize < 3) {
                mCurrentTextSize = mView.getTextSize();
            }
            float scale = detector.getScaleFactor();
            if(scale != 0) {
                // Drops an event whose factor is within 1% of the previous one. Example: 1.05 then
                // 1.04 gives a ratio of about 1.0096, which is skipped; the first event compares
                // against 0 and is never dropped.
                float div_scale = (oldscale / scale);
                if((1 - div_scale) > 0 && (1 - div_scale ) < 0.01f) {
                    isDispatchEvent = false;
                }
                if(((div_scale - 1) > 0 )&& ((div_scale - 1 ) < 0.01f)) {
                    isDispatchEvent = false;
                }
            }
            if(isDispatchEvent) {
                if (detector.getScaleFactor() != 0) {
                    if (detector.getScaleFactor() > 1.0f) {
                        mCurrentTextSize += 1.0f;
                        if (mCurrentTextSize > 60) {
                            mCurrentTextSize = 60;
                        }
                        mView.setTextSize(mCurrentTextSize);
                    } else if (detector.getScaleFactor() < 1.0f) {
                        mCurrentTextSize -= 1.0f;
                        if (mCurrentTextSize < 20) {
                            mCurrentTextSize = 20;
                        }
                        mView.setTextSize(mCurrentTextSize);
                    }
                }
            }
            // Stored even for dropped events, so the comparison is always against the latest
            // factor.
            oldscale = detector.getScaleFactor();
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every raw event before it can be cancelled.
        mScaleDetector.onTouchEvent(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_2_DOWN:
            mTouchMode = 2;
            break;
        case MotionEvent.ACTION_POINTER_2_UP:
            mTouchMode = 1;
            break;
        default:
            break;
        }
        // During multi-touch the event reaches the children as a cancel, so a pinch does not also
        // act as a tap or a scroll on the slide.
        if (mTouchMode == 2) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs at most one countdown thread at a time, because setTimer clears any earlier one first.
     * At expiry it posts a slide change only if the state is still PLAYING.
     */
    private class TimerTask {
        private Thread mTimerThread;

        public void setTimer(final long interval) {
            clearTimer();

            mTimerThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        waitForEntry(interval);
                    } catch (InterruptedException e) {
                        Log.w(TAG, "wait InterruptedException " + e.getMessage());
                        return;
                    }

                    if (mPlayerState == PlayerState.PLAYING) {
                        mHandler.obtainMessage(ACTION_PLAY_NEXT).sendToTarget();
                    }
                }
            });
            mTimerThread.start();
        }

        private void clearTimer() {
            if (mTimerThread != null) {
                mTimerThread.interrupt();
                mTimerThread.interrupt();
                mTimerThread = null;
            }
        }

        /**
         * Counts down in TIMESLICE steps, shortening each wait by the previous step's overrun.
         * Example: 250 ms gives steps while interval goes 250, 150, 50, -50; if a 100 ms wait
         * takes 104 ms, the next wait is 96 ms. If the overrun reaches the step, that wait is
         * skipped.
         */
        private synchronized void waitForEntry(long intervaTimel) throws InterruptedException {
            long elapse = 0;
            long overhead = 0;
            long interval = intervaTimel;
            while (interval > 0) {
                elapse = System.currentTimeMillis();
                long sleep = Math.min(interval, TIMESLICE);

                if (overhead < sleep) {
                    this.wait(sleep - overhead);
                } else {
                    sleep = 0;
                }

                interval -= TIMESLICE;
                elapse = (System.currentTimeMillis() - elapse) - sleep;

                overhead = elapse;

                // While paused, the countdown is held in waitForWakeUp; if that ended because of
                // an interrupt, throwing here stops the thread.
                if (mPlayerState == PlayerState.PAUSE) {
                    waitForWakeUp();
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                }
            }
        }

        /**
         * Polls every TIMESLICE while the state stays PAUSE, since no notify wakes this monitor.
         * An interrupt is logged, kept set on the thread, and ends this wait.
         */
        private synchronized void waitForWakeUp() {
            try {
                while(mPlayerState == PlayerState.PAUSE) {
                    this.wait(TIMESLICE);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Unexpected InterruptedException." + e.getMessage());
                // Restoring the interrupt flag is what lets waitForEntry's isInterrupted check end
                // the countdown.
                Thread.currentThread().interrupt();
            }
        }
    }
}
