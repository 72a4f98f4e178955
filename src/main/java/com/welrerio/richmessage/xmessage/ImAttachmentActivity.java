/*
 * Shows a preview of one picture or video chosen for an instant message, lets the user discard or
 * send it, and hands a local copy of the attachment back to the calling activity. onCreate applies
 * the theme, sets up the two bottom buttons and reads the screen and status-bar sizes. It then
 * posts handleAction with a 100 ms delay; if the window has gained focus by then,
 * onWindowFocusChanged has filled in the action-bar and bottom-bar heights that size the preview,
 * and otherwise those heights are still zero. handleAction chooses the source Uri from the intent
 * action, size-checks or resizes it, stores the Uri and MIME type, and shows a thumbnail. Pressing
 * send copies the file, writes an info file with its MIME type and returns both paths with
 * RESULT_OK.
 */
package com.welrerio.richmessage.xmessage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.TempFileProvider;
import com.welrerio.richmessage.model.TMobileContentRestriction;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.ui.UriImage;
import com.welrerio.richmessage.util.ThemeManager;

import java.io.IOException;

public class ImAttachmentActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ImAttachmentActivity";

    /**
     * handleAction compares the launching intent's action with these five values; for any other
     * action no preview is shown.
     */
    public static final String GET_PHOTO_ACTION = "get_photo";

    public static final String TAKE_PICTURE_ACTION = "take_picture";

    public static final String GET_VIDEO_ACTION = "get_video";

    public static final String GET_AUDIO_ACTION = "get_audio";

    public static final String RECORD_VIDEO_ACTION = "record_video";

    /**
     * Extra keys that onClick puts in the result intent after a successful send.
     */
    public static final String PATH = "media_path";

    public static final String INFO_FILE_PATH = "infoFile_path";

    public static final String MIMETYPE = "mime_type";

    public static final String IM_INFO_FIlE_NAME = "imInfo.txt";

    /**
     * Values for mAttachmentType that setTitle maps to an action-bar title; the initial 0 matches
     * neither, so no title is set until handleAction picks a type.
     */
    private static final int IS_PICTURE = 1;

    private static final int IS_VIDEO = 2;

    private int mAttachmentType;

    /**
     * Pixel sizes that bound the preview height in handleAction; the title and bottom heights
     * start at 0 and are filled in by onWindowFocusChanged.
     */
    private int mScreenHeight;

    private int mScreenWidth;

    private int mTitleHeight;

    private int mBottomHeight;

    private int mStatusBarHeight;

    private LinearLayout mBottom;

    private Button mCancel;

    private Button mSend;

    private Uri mAttachmentUri = null;

    private String mAttachmentMimeType = null;

    private String mImInfoFile = null;

    /**
     * Created or reused in onClick while the attachment is copied, then dismissed and set back to
     * null in that method's finally block.
     */
    private ProgressDialog mAddRecipientProgress;

    /**
     * Created during construction, so it uses the UI thread's looper and the delayed handleAction
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    private ThemeManager mThemeManager = ThemeManager.getInstance();

    /**
     * Stores the type before calling setTitle, so the action bar switches to the image or video
     * title.
     */
    private void setAttachmentType(int type) {
        mAttachmentType = type;
        setTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views use it; the black theme keeps the current theme.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_view);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        initRes();
        setTitle();

        // Index 0 of the returned pair is taken as the height and index 1 as the width.
        mScreenHeight = MessageUtils.getPhoneHeightAndWidth(this)[0];
        mScreenWidth = MessageUtils.getPhoneHeightAndWidth(this)[1];

        mStatusBarHeight = MessageUtils.getStatusBarHeight(this);

        // Defers reading the intent, giving the first focus change a chance to measure the bars
        // that handleAction subtracts from the screen height.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = getIntent();
                handleAction(intent);
            }
        }, 100);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each height is read only while it is still 0, so a zero reading is retried on the next
        // focus change and a non-zero one is kept.
        if (mTitleHeight == 0)
            mTitleHeight = getActionBar().getHeight();

        if (mBottomHeight == 0)
            mBottomHeight = findViewById(R.id.art_screen_bottom_custom).getHeight();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reapplies the themed backgrounds on every call; when mAttachmentType is neither picture nor
     * video, as in onCreate, the title is left as it is.
     */
    private void setTitle() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));

        switch (mAttachmentType) {
            case IS_PICTURE:
                actionBar.setTitle(R.string.attach_image);
                break;
            case IS_VIDEO:
                actionBar.setTitle(R.string.attach_video);
                break;
        }
    }

    /**
     * With a null intent, or an action that matches none of the four media actions, nothing is
     * shown and the Uri and MIME type stay null.
     */
    private void handleAction(Intent intent) {
        if (intent != null) {
            if (intent.getAction().equals(TAKE_PICTURE_ACTION)
                    || intent.getAction().equals(GET_PHOTO_ACTION)) {
                setAttachmentType(IS_PICTURE);
                Bitmap bitmap = null;
                // A captured picture comes from renaming the scrap file with a .jpg suffix, and a
                // picked one from the intent's data Uri.
                if (intent.getAction().equals(TAKE_PICTURE_ACTION)) {
                    mAttachmentUri = TempFileProvider.renameScrapFile(".jpg", null, this);
                } else {
                    mAttachmentUri = intent.getData();
                }
                // Without a Uri there is nothing to preview, so the image view stays hidden.
                if (mAttachmentUri == null) {
                    return;
                }
                // Only picked photos are checked against the maximum message size, and on failure
                // an error dialog is shown and preparation stops; captured pictures are resized to
                // the content restriction's width and height limits instead.
                if (intent.getAction().equals(GET_PHOTO_ACTION)) {

                    if (isTooLargeMedia(this, mAttachmentUri,
                            MmsConfig.getMaxXMessageSize())) {
                        return;
                    }

                } else {

                    Uri newImageUri = null;
                    try {
                        // resize image
                        UriImage image = new UriImage(this, mAttachmentUri);
                        // If building or resizing the image throws, or the resize returns null,
                        // the original captured Uri is kept.
                        newImageUri = image.getResizedImageUri(this,
                                TMobileContentRestriction.IMAGE_WIDTH_LIMIT,
                                TMobileContentRestriction.IMAGE_HEIGHT_LIMIT);
                    } catch (Exception e) {
                        Log.e(TAG, "Can not new UriImage from imageUri:"
                                + mAttachmentUri);
                    }
                    if (newImageUri != null) {
                        mAttachmentUri = newImageUri;
                    }
                }
                // Read from the final Uri, so after a resize the type describes the resized image.
                mAttachmentMimeType = MessageUtils.getRealMimeType(this, mAttachmentUri.toString());
                ImageView image = (ImageView)findViewById(R.id.im_image);
                // Space left for the preview, for example 1920 - 168 title - 144 bottom - 72
                // status bar - 25 = 1511 pixels; adjustViewBounds keeps the aspect ratio within
                // that height and the screen width.
                int displayMaxHeight = mScreenHeight - mTitleHeight - mBottomHeight - mStatusBarHeight - 25;
                image.setMaxHeight(displayMaxHeight);
                image.setMaxWidth(mScreenWidth);
                image.setAdjustViewBounds(true);

                image.setVisibility(View.VISIBLE);
                // Picked photos go through createThumbnailFromUri with a limit argument of 250000,
                // and captured ones through createBitmapFromUri; a null bitmap shows the
                // missing-thumbnail drawable.
                if (intent.getAction().equals(GET_PHOTO_ACTION)) {
                    bitmap = MessageUtils.createThumbnailFromUri(this, mAttachmentUri, 250000);
                } else {
                    bitmap = MessageUtils.createBitmapFromUri(this, mAttachmentUri);
                }
                if (bitmap == null) {
                    image.setImageResource(R.drawable.ic_missing_thumbnail_picture);
                } else {
                    image.setImageBitmap(bitmap);
                }

            } else {
                if (intent.getAction().equals(GET_VIDEO_ACTION)
                        || intent.getAction().equals(RECORD_VIDEO_ACTION)) {
                    setAttachmentType(IS_VIDEO);

                    // Here the picked case reads the intent data and the recorded case renames the
                    // scrap file with .3gp, and both are checked against the size limit.
                    if (intent.getAction().equals(GET_VIDEO_ACTION)) {
                        mAttachmentUri = intent.getData();
                    } else {
                        mAttachmentUri = TempFileProvider.renameScrapFile(".3gp", null, this);
                    }
                    if (mAttachmentUri == null) {
                        return;
                    }

                    if (isTooLargeMedia(this, mAttachmentUri,
                            MmsConfig.getMaxXMessageSize())) {
                        return;
                    }

                    mAttachmentMimeType = MessageUtils.getRealMimeType(this,mAttachmentUri.toString());
                    View videoView = findViewById(R.id.im_video);
                    videoView.setVisibility(View.VISIBLE);
                    ImageView videoImage = (ImageView)findViewById(R.id.im_video_image);
                    int displayMaxHeight = mScreenHeight - mTitleHeight - mBottomHeight - mStatusBarHeight - 25;
                    videoImage.setMaxHeight(displayMaxHeight);
                    videoImage.setMaxWidth(mScreenWidth);
                    videoImage.setAdjustViewBounds(true);
                    // A frame taken from the video is scaled by 1.5; if there is no usable bitmap,
                    // or it has been recycled, a placeholder drawable is shown with no background.
                    Bitmap bitmap = MessageUtils.captureFrameFromVideo(this, mAttachmentUri);
                    bitmap = MessageUtils.resizeBitmapByScale(bitmap, 1.5f);

                    if (bitmap != null && !bitmap.isRecycled()) {
                        videoImage.setImageBitmap(bitmap);
                    } else {
                        videoImage.setImageResource(R.drawable.art_message_mms_move);
                        videoImage.setBackgroundDrawable(null);
                    }
                }
            }
        }
    }

    /**
     * Hides the shared title bar and sets button 1 as discard and button 2 as send, both handled
     * by onClick; button text colours change only when the theme supplies them.
     */
    private void initRes() {
        findViewById(R.id.art_screen_title).setVisibility(View.GONE);
        mBottom = (LinearLayout)findViewById(R.id.art_screen_bottom_custom);
        mCancel = (Button)findViewById(R.id.bottom_button_1);
        mSend = (Button)findViewById(R.id.bottom_button_2);

        mCancel.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        mSend.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));

        mCancel.setText(R.string.discard);
        mSend.setText(R.string.send);

        mCancel.setVisibility(View.VISIBLE);
        mSend.setVisibility(View.VISIBLE);

        mCancel.setOnClickListener(this);
        mSend.setOnClickListener(this);
        ColorStateList buttonColor = mThemeManager.getButtonTextColors();
        if (buttonColor != null) {
            mCancel.setTextColor(buttonColor);
            mSend.setTextColor(buttonColor);

        }
    }

    /**
     * Returns true after showing the error dialog, and callers then stop at once; the activity
     * finishes only when the dialog's button is pressed.
     */
    private boolean isTooLargeMedia(Context context, Uri mediaFilePath,
            int maxSize) {
        if (MessageUtils.isTooLargeMedia(context, mediaFilePath, maxSize)) {
            MessageUtils.showErrorDialog(this, getString(R.string.exceed_message_size_limitation),
                    getString(R.string.failed_to_add_media), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImAttachmentActivity.this.finish();
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Discard returns RESULT_CANCELED with no data, and send returns the copied attachment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bottom_button_1:
            setResult(RESULT_CANCELED);
            finish();
            break;
        case R.id.bottom_button_2:
            String path = null;
            Intent intent = new Intent();
            try {
                try {
                    // Reuses a dialog left over from an earlier press, and makes it non-cancelable
                    // so it cannot be dismissed while the copy runs.
                    mAddRecipientProgress = null == mAddRecipientProgress ? new ProgressDialog(this) : mAddRecipientProgress;
                    mAddRecipientProgress.setMessage(getResources().getText(R.string.send));
                    mAddRecipientProgress.setCancelable(false);
                    mAddRecipientProgress.show();
                    
                    // If getImAttSavePath throws, file_name stays null and is passed to
                    // copyUriToFile as null.
                    String file_name = null;
                    try {
                        file_name = MessageUtils.getImAttSavePath(this, mAttachmentUri);
                    } catch (IOException e) {
                        Log.e(TAG, "failure to get im attachment file name e." + e);
                    }
                    Uri uriFile = MessageUtils.copyUriToFile(this, mAttachmentUri, file_name);
                    // A failed copy shows a toast and leaves path null, which later produces
                    // RESULT_CANCELED.
                    if (uriFile == null) {
                        Log.e(TAG, "failure to copy im AUDIO file to local. mAttachmentUri:"+mAttachmentUri+";"+" file_name:"+file_name);
                        Toast.makeText(this, R.string.failed_to_find_file, Toast.LENGTH_LONG).show();
                    } else {
                        path = uriFile.toString();
                    }
                    // The location returned here for the info file, which holds the MIME type and
                    // the copied path, becomes the INFO_FILE_PATH extra.
                    mImInfoFile = MessageUtils.saveImInfoFile(path,mAttachmentMimeType);
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            } finally {
                // Runs even after an exception, so the progress dialog never stays on screen past
                // this point.
                if (null != mAddRecipientProgress) {
                    mAddRecipientProgress.dismiss();
                    mAddRecipientProgress = null;
                }
            }

            // An empty path cancels with an empty intent, and otherwise the three extras go back
            // with RESULT_OK; either way the activity finishes.
            if (TextUtils.isEmpty(path)) {
                setResult(RESULT_CANCELED, intent);
            } else {
                intent.putExtra(PATH, path);
                intent.putExtra(INFO_FILE_PATH, mImInfoFile);
                intent.putExtra(MIMETYPE, mAttachmentMimeType);
                setResult(RESULT_OK, intent);
            }
            finish();
            break;
        }
    }

}
