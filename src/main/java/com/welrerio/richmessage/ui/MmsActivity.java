/*
 * Shows one stored multimedia message as a scrollable static page with a contact title bar, one
 * view per slide and a bottom action bar. onCreate loads the message body on a worker thread and
 * hands it to the UI thread through mHandler, where mGetPduBody builds the SMIL document and
 * onBrowse renders one SMIL par element per handler turn before appending any leftover
 * attachments. Each onResume re-reads the message row and its address rows, which set mStatus,
 * mMsgBox, mAddress and the subject, and the contact lookup answers back through SET_TITLE_INFO.
 * The bottom buttons and the options menu are both chosen from mStatus, mMsgBox and mBodyCount,
 * and bodies with more than six parts move actions into the menu. Pinch gestures resize the text,
 * search keywords are highlighted and scrolled to, and attachments can be opened or copied to a
 * picked folder.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.model.SmilHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.highlight.PinYinUtil;
import com.welrerio.richmessage.util.DownloadManager;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.util.TypegifOpenHelper;
import com.welrerio.richmessage.view.AvatarView;
import com.welrerio.richmessage.xmessage.vcard.MessageVCardUtils;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;

/**
 * Most fields are read and written on the UI thread. mPduBody is the exception: the loader thread
 * started in onCreate sets it, and the UI thread reads it once mGetPduBody has been posted back to
 * the handler.
 */
public class MmsActivity extends Activity  {
    private static final String TAG = "MmsActivity";
    /**
     * True from onCreate until the first onPause. initBasicTitleInformation uses it to show the
     * message-not-exist toast only when the row is missing on the first resume; on later resumes
     * it finishes without a toast.
     */
    private boolean IS_NEW_CREATED = false;

    /**
     * Item ids for the long-press context menu built in setOnLongClickListener. VIDEO_CALL goes
     * into the options menu instead, so its value must not clash with the MENU_ ids below.
     */
    private static final int OPEN_ATTACHMENT = 23;
    private static final int SAVE_ATTACHMENT = 24;
    private static final int VIDEO_CALL = 25;

    /**
     * Options-menu item ids added in onPrepareOptionsMenu and dispatched in onOptionsItemSelected.
     * Each value must stay distinct from the others and from VIDEO_CALL.
     */
    private static final int MENU_PLAY                  = 0;
    private static final int MENU_REPLY                 = 1;
    private static final int MENU_FORWARD               = 2;
    private static final int MENU_VIEW_ATTACHMENT       = 3;

    private static final int MENU_DELETE                = 4;
    private static final int MENU_SAVE_CONTACT          = 5;
    private static final int MENU_CALL_BACK             = 6;
    private static final int MENU_RESEND                = 9;
    private static final int MENU_DELIVERY_REPORT       = 20;
    private static final int MENU_EDIT                  = 22;
    /**
     * Handler message code for the contact lookup started in setTitleContentForMessage. Its obj is
     * the resolved ContactList, which is handed to updateTitle.
     */
    private static final int SET_TITLE_INFO = 2;
    /**
     * Request code that onActivityResult answers by copying the pending attachment in mAttachUri
     * to the returned target URI.
     */
    private static final int REQUEST_CODE_PICK_FOLDER = 201;

    /**
     * Handler message code sent 1000 ms after the first highlighted view is recorded. The delayed
     * scroll reads view positions, and those are only known after layout.
     */
    private static final int EVENT_SCROLL_TO_FIRST_HIGHLIGHT_VIEW = 10002;
    static final String ATTACHMENTTYPE = "attachment type";

    /**
     * Set in onCreate. The first MENU key press calls invalidateOptionsMenu once and clears this
     * flag, so later presses skip the invalidation.
     */
    private boolean mOptionPrepared = false;

    /**
     * Message content URI taken from the launch intent. It is also the base for the "/addr" and
     * "/part" sub-queries and is passed to the reply, forward, edit and playback intents.
     */
    private Uri mMessageUri = null;
    /**
     * Number of children of the SMIL body, 0 until onBrowse runs. Values above 6 hide the bottom
     * bar, and reply, forward, resend and edit are then offered from the options menu instead.
     */
    private int mBodyCount = 0;
    private SMILDocument mSmilDocument = null;
    /**
     * Loaded by getPduBody on the worker thread. It stays null when loading fails, which makes
     * mGetPduBody finish the screen. addMediaElementToPartView looks up each SMIL src in it.
     */
    private PduBody mPduBody = null;
    private LayoutInflater mInflater = null;
    private Button mBottomButton1 = null, mBottomButton2 = null, mBottomButton3 = null;
    private LinearLayout mBottom_button = null;
    private ViewGroup mRootView = null;
    /**
     * Text size in pixels chosen by pinching. 0 means no pinch has happened yet, so the code
     * treats any value above 0.1 as set and applies it to newly rendered and re-shown text parts.
     */
    private float currentTextSize = 0;
    /**
     * Scale factor from the previous onScale callback, starting at 0. onScale compares it with the
     * current factor to skip steps that differ by less than 1 percent.
     */
    private float oldscale=0;
    // 2 while a multi-touch (scale) gesture is in progress, 1 otherwise
    private int mTouchMode = 1;
    private ScaleGestureDetector mScaleDetector;

    /**
     * mViewId comes from MessageViewManager for the row's msg_box and triggers the draft
     * redirection. mMsgBox is the raw msg_box value used by the options menu. mMessageID is the
     * row _id used for delete and for the delivery report.
     */
    private int mViewId;
    private int mMsgBox = 1;
    private long mMessageID;

    private TextView mSubjectView, mName, mNumber;
    private LinearLayout mTitlePanel;
    private ImageButton mCall;
    private ScrollView mScrollView;

    /**
     * mStatus starts from the row's st column and is replaced by DownloadManager's state whenever
     * the options menu is prepared. mType is PduHeaders.TO or FROM and picks which address rows
     * form mAddress.
     */
    private int mStatus, mType;
    /**
     * True unless the SMIL layout places its Text region above its Image region. It picks the
     * bottom or top text view of each part view wherever text is set, resized or scrolled to.
     */
    private boolean mBottomText = true;
    /**
     * mAddress holds all addresses of the chosen type joined with ';', or null when there are
     * none. mMime is the type of the attachment that is waiting for a target folder.
     */
    private String mAddress, mMime;
    /**
     * Enables the delivery report menu item. It is recomputed from the d_rpt column on each
     * resume.
     */
    private boolean mDeliveryReport;
    private AvatarView mAvatarView;
    /**
     * Animation state for GIF parts. Every queued frame checks runGif, so clearing it in
     * resetGifImage stops all animations on their next tick. The handler and runnable fields keep
     * only the most recently started GIF.
     */
    private Handler mGifHandler = null;
    private Runnable mGifRunnable = null;
    private boolean runGif = false;
    /**
     * Position of the next SMIL body child to render. The runnable in onBrowse advances it one
     * sibling per run and stops when it becomes null.
     */
    private Node mPartNode = null;
    /**
     * Mirrors window focus. dispatchTouchEvent swallows touches while it is false.
     */
    private boolean mHasFocus;
    /**
     * Source of the attachment being saved. It is kept between saveAttachment and
     * onActivityResult, and across recreation through the instance state.
     */
    private Uri mAttachUri;

    /**
     * Measured once the window first gains focus. Until then they are 0, which raises the maximum
     * height allowed for images and video.
     */
    private int mTitlePanelHeight, mBottomPanelHeight;
    /**
     * Screen size from MessageUtils. It caps media width and height and decides whether a part is
     * on screen.
     */
    private int mScreenWidth, mScreenHeight;
    /**
     * Scroll offsets saved in onPause and restored in onResume.
     */
    private int mPosX, mPosY;
    private int mStatusBarHeight;

    /**
     * Search terms from the key_keywords extra. When present, PinYinUtil.doHighlight marks the
     * subject and the text parts, and the first view it marks is scrolled to.
     */
    private ArrayList<String> mKeywords = null;
    /**
     * The first highlighted view. It is checked and set under mLock, so only the first match
     * queues a scroll message.
     */
    private View mFirstHighLightView = null;
    private Object mLock = new Object();

    private ThemeManager mThemeManager = ThemeManager.getInstance();

    /**
     * Created on the UI thread while the activity is built. Messages and runnables posted here,
     * including those from the loader thread and from MessageUtils helpers, therefore run on the
     * UI thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case SET_TITLE_INFO:
                    final ContactList contactList = (ContactList) msg.obj;
                    updateTitle(contactList);
                    break;
                // The obj is a map of pending read reports keyed by string. The confirm dialog
                // appears only when the map holds at least one entry.
                case MessageUtils.CONFIRM_READ_REPORT:
                    @SuppressWarnings("unchecked")
                    final Map<String, MessageUtils.ReadReport> map = (Map<String, MessageUtils.ReadReport>) msg.obj;
                    if (map != null && map.size() != 0){
                        MessageUtils.confirmReadReportDialog(MmsActivity.this, map);
                    }
                    break;
                // Sent by MessageUtils helpers that are handed mHandler. Receiving it closes the
                // screen.
                case MessageUtils.FINISH_ACTIVITY:
                    finish();
                    break;
                // Scrolls to mFirstHighLightView, as queued by the highlight code.
                case EVENT_SCROLL_TO_FIRST_HIGHLIGHT_VIEW:
                    if (mScrollView != null) {
                        scrollToSearchedTextPositon();
                    }
                    break;
            }
        }
    };

    /**
     * Fills the title bar from the resolved contacts. One contact gives a name, a formatted-number
     * subtitle, a call button and a single-contact avatar. Zero or several contacts fall to the
     * default branch, which counts recipients from mAddress rather than from the list.
     */
    private void updateTitle(ContactList list){
        String title, subTitle = null;
        int cnt = list.size();
        switch (cnt) {
            case 1: {
                title = list.get(0).getName();
                String number = list.get(0).getNumber();
                // A subtitle appears only when the display name differs from the number, for
                // example a saved name shown over its number. An unsaved number whose name equals
                // the number shows just the name.
                if (!title.equals(number)) {
                    subTitle = PhoneNumberUtils.formatNumber(number);
                }
                // The call button is made visible only for phone numbers. For an email contact it
                // keeps whatever visibility it already has.
                if (!list.get(0).isEmail()) {
                    mCall.setVisibility(android.view.View.VISIBLE);
                }
                // With exactly one contact the last index is 0, so c is the same contact read
                // above.
                Contact c = list.get(list.size() - 1);
                // A saved contact is linked by its contact URI. Otherwise the badge is linked by
                // the raw address, as an email or a phone number depending on mAddress.
                if (c.existsInDatabase()) {
                    mAvatarView.assignContactUri(c.getUri());
                } else {
                    if (TelephonyConstant.Mms.isEmailAddress(mAddress)) {
                        mAvatarView.assignContactFromEmail(mAddress, true);
                    } else {
                        mAvatarView.assignContactFromPhone(mAddress, true);
                    }
                }
                // The list avatar's bitmap is wrapped in a fresh BitmapDrawable. Without an
                // avatar, both branches fall back to the same themed placeholder.
                BitmapDrawable image = (BitmapDrawable) list.getAvatar(null);
                if (image != null) {
                    BitmapDrawable bd = new BitmapDrawable(image.getBitmap());
                    mAvatarView.setImageDrawable(bd);
                } else {
                    if (c.existsInDatabase()) {
                        mAvatarView.setImageDrawable(mThemeManager.getThemeDrawable("receiver_picture_detail"));
                    } else {
                        mAvatarView.setImageDrawable(mThemeManager.getThemeDrawable("receiver_picture_detail"));
                    }
                }
            }
                break;
            default:
                // Example of the recipient count: mAddress "111;222,333" becomes "111,222,333",
                // splits into 3 entries and selects the plural string for 3.
                title = list.formatNames(", ");
                cnt = mAddress.replace(";", ",").split(",").length;
                subTitle = getResources().getQuantityString(R.plurals.recipient_count, cnt, cnt);
                mCall.setVisibility(android.view.View.GONE);
                mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.receiver_picture_detail));
                mAvatarView.setContactGroupAddresses(mAddress);
        }
        mName.setText(title);
        // The number line is hidden when no subtitle was made, so a null or empty subTitle takes
        // no space.
        if (TextUtils.isEmpty(subTitle)) {
            mNumber.setVisibility(View.GONE);
        } else {
            mNumber.setVisibility(View.VISIBLE);
            mNumber.setText(subTitle);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }

        super.onCreate(icicle);
        mScaleDetector = new ScaleGestureDetector(this, new ScaleDetectorListener());
        getActionBar().hide();
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        setContentView(R.layout.static_view);
        // FLAG_NEEDS_MENU_KEY
        getWindow().addFlags(0x08000000);
        // Marks the first lifecycle pass, which enables the missing-message toast, and arms the
        // one-time menu invalidation on the MENU key.
        IS_NEW_CREATED = true;
        mOptionPrepared = true;

        mRootView = (ViewGroup) findViewById(R.id.static_view);
        mScrollView = (ScrollView)findViewById(R.id.scroll_static_view);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initTitlePanel();
        initBottomButtons();

        Intent intent = getIntent();
        if(intent != null) {
            // With search keywords the scroll view starts invisible. The runnable in onBrowse
            // makes it visible once the first par element is rendered.
            mKeywords = intent.getStringArrayListExtra("key_keywords");
            if(mKeywords != null){
                mScrollView.setVisibility(View.INVISIBLE);
            }

            // The message URI is read before the loader thread starts, because the thread uses it.
            mMessageUri = intent.getData();
            // The PDU is loaded on a worker thread. The result is handed to the UI thread by
            // posting mGetPduBody 30 ms later. If loading throws, the stack trace is printed and
            // mGetPduBody is still posted with a null body, which finishes the screen.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        mPduBody = getPduBody(getApplicationContext(), mMessageUri);
                        mHandler.postDelayed(mGetPduBody, 30);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.postDelayed(mGetPduBody, 30);
                    }
                }
            }).start();
            // Index 0 of getPhoneHeightAndWidth is stored as the screen height and index 1 as the
            // width. Both must be set before parts are rendered, because they cap image and video
            // size.
            mScreenHeight = MessageUtils.getPhoneHeightAndWidth(this)[0];
            mScreenWidth = MessageUtils.getPhoneHeightAndWidth(this)[1];

            // Status bar height, subtracted along with the panel heights when capping media
            // height.
            mStatusBarHeight = MessageUtils.getStatusBarHeight(this);
        }else{
            // Without an intent there is no message URI, so the screen closes at once.
            Log.d(TAG, "Receive NULL intent!");
            finish();
        }
    }

    /**
     * Binds the title bar views and their theme colors. The call button dials mAddress as a tel:
     * URI, and updateTitle hides it when there are several recipients.
     */
    private void initTitlePanel(){
        mTitlePanel = (LinearLayout) findViewById(R.id.art_screen_title);

        mTitlePanel.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));

        mAvatarView = (AvatarView) findViewById(R.id.contact_badge);
        mName = (TextView) findViewById(R.id.name);
        mNumber = (TextView) findViewById(R.id.number);

        int textColor = mThemeManager.getActionBarTextColor();
        mName.setTextColor(textColor);
        mNumber.setTextColor(textColor);

        mCall = (ImageButton) findViewById(R.id.call);
        mCall.setBackgroundDrawable(mThemeManager.getThemeDrawable("actionbar_button_bg"));
        mCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mAddress));
                // The intent is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK to launch an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mHasFocus = hasFocus;
        if(mTitlePanelHeight == 0){
            mTitlePanelHeight = mTitlePanel.getHeight();
        }
        if(mBottomPanelHeight == 0){
            mBottomPanelHeight = findViewById(R.id.art_screen_bottom_custom).getHeight();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called in onCreate while mBodyCount is still 0, so the six-part check passes here. It only
     * binds and themes the three buttons and shows the first one; setBottomButtons supplies the
     * labels and listeners.
     */
    private void initBottomButtons(){
        if(mBodyCount <= 6){
            mBottomButton1 = (Button)findViewById(R.id.bottom_button_1);
            mBottomButton2 = (Button)findViewById(R.id.bottom_button_2);
            mBottomButton3 = (Button)findViewById(R.id.bottom_button_3);

            mBottomButton1.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
            mBottomButton2.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
            mBottomButton3.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));

            mBottom_button = (LinearLayout)findViewById(R.id.art_screen_bottom_custom);
            ColorStateList colors = mThemeManager.getButtonTextColors();
            if(colors!=null){
                mBottomButton1.setTextColor(colors);
                mBottomButton2.setTextColor(colors);
                mBottomButton3.setTextColor(colors);
            }

            mBottomButton1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from mGetPduBody, it chooses labels and listeners from mStatus. 130 gives Resend,
     * Edit and Delete; 134 gives Reply, Forward and Delete; 129 and 131 give Forward and Delete;
     * 133 gives Delete alone in the third slot; any other value hides the first button. Bodies
     * with more than six parts hide the whole bar.
     */
    private void setBottomButtons(){
        if(mBodyCount <= 6){
            switch(mStatus){
                case 130:
                    mBottomButton1.setOnClickListener(mResendListener);
                    mBottomButton1.setText(R.string.resend);
                    mBottomButton2.setOnClickListener(mEditOrFwListener);
                    mBottomButton2.setText(R.string.edit);
                    mBottomButton2.setVisibility(View.VISIBLE);
                    mBottomButton3.setOnClickListener(mDeleteListener);
                    mBottomButton3.setText(R.string.multi_del_delete);
                    mBottomButton3.setVisibility(View.VISIBLE);
                    break;
                case 134:
                    mBottomButton1.setOnClickListener(mReplyListener);
                    mBottomButton1.setText(R.string.reply);
                    mBottomButton2.setOnClickListener(mEditOrFwListener);
                    mBottomButton2.setText(R.string.forward);
                    mBottomButton2.setVisibility(View.VISIBLE);
                    mBottomButton3.setOnClickListener(mDeleteListener);
                    mBottomButton3.setText(R.string.multi_del_delete);
                    mBottomButton3.setVisibility(View.VISIBLE);
                    break;
                case 129:
                    // Hiding the third slot leaves a two-button bar, with Forward first and Delete
                    // second.
                    mBottomButton3.setVisibility(View.GONE);
                    mBottomButton1.setOnClickListener(mEditOrFwListener);
                    mBottomButton1.setText(R.string.forward);
                    mBottomButton2.setOnClickListener(mDeleteListener);
                    mBottomButton2.setText(R.string.multi_del_delete);
                    mBottomButton2.setVisibility(View.VISIBLE);
                    break;
                case 131:
                    mBottomButton3.setVisibility(View.GONE);
                    mBottomButton1.setOnClickListener(mEditOrFwListener);
                    mBottomButton1.setText(R.string.forward);
                    mBottomButton2.setOnClickListener(mDeleteListener);
                    mBottomButton2.setText(R.string.multi_del_delete);
                    mBottomButton2.setVisibility(View.VISIBLE);
                    break;
                case 133:
                    // Only the third slot stays, and it holds Delete.
                    mBottomButton1.setVisibility(View.GONE);
                    mBottomButton2.setVisibility(View.GONE);
                    mBottomButton3.setOnClickListener(mDeleteListener);
                    mBottomButton3.setText(R.string.multi_del_delete);
                    mBottomButton3.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Buttons 2 and 3 keep their layout visibility in this case, and no listener
                    // is attached to any button.
                    mBottomButton1.setVisibility(View.GONE);
            }
        }else{
            mBottom_button.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mReplyListener = new View.OnClickListener() {
        public void onClick(View v) {
            onReply();
        }
    };

    private View.OnClickListener mResendListener = new View.OnClickListener() {
        public void onClick(View v) {
            resend();
        }
    };

    /**
     * Passes the row id parsed from mMessageUri to MessageUtils.retryToSendMessage and closes this
     * screen.
     */
    private void resend(){
        MessageUtils.retryToSendMessage(MmsActivity.this, 1, ContentUris.parseId(mMessageUri));
        finish();
    }

    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            // mHandler is passed along; its FINISH_ACTIVITY case closes this screen.
            MessageUtils.deleteSingleMessage(MmsActivity.this, 1, mMessageID, mHandler);
        }
    };

    private View.OnClickListener mEditOrFwListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The middle button reads mStatus at click time: it edits for status 130 and forwards
            // otherwise. onPrepareOptionsMenu can change mStatus after the labels were set.
            if(mStatus == 130) {
                edit();
            }else{
                onForward();
            }
        }
    };

    /**
     * Reopens the message in ComposeActivity for editing, with its addresses rewritten from ';' to
     * ',' (for example "111;222" becomes "111,222"), and closes this screen. MENU_EDIT repeats the
     * same steps.
     */
    private void edit(){
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(mMessageUri);
        intent.putExtra("msg_type", 1);
        intent.putExtra("address", mAddress.replace(";", ","));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mMessageUri != null) {
            initBasicTitleInformation();
        }

        mScrollView.smoothScrollTo(mPosX, mPosY);

    }

    @Override
    protected void onPause() {
        super.onPause();
        IS_NEW_CREATED = false;
        mTouched = false;

        mPosX = mScrollView.getScrollX();
        mPosY = mScrollView.getScrollY();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        mSmilDocument = null;
        mPduBody = null;
        mInflater = null;
        resetGifImage();
        PduPersister.releaseResource();
        if(mRootView != null){
            mRootView.removeAllViewsInLayout();
            mRootView = null;
        }
        MessageUtils.ClearFolder(MessageUtils.getAttachmentTmpDir(this), true);
        getWindow().closeAllPanels();
        System.gc();

    }

    /**
     * Set by any touch and cleared in onPause. The focus listeners on media and attachment views
     * call performClick only while it is true, so focus gained by touch acts as an open.
     */
    private boolean mTouched = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mTouched = true;
        if(!mHasFocus) return true;
        boolean dispatch = true;
        mScaleDetector.onTouchEvent(ev);
        // ACTION_MASK drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_POINTER_DOWN)) {
            mTouchMode = 2;
        } else if ((action == MotionEvent.ACTION_POINTER_UP)) {
            mTouchMode = 1;
        }
        if (mTouchMode == 2) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        try{
            dispatch = super.dispatchTouchEvent(ev);
        }catch(ActivityNotFoundException ex){
            Toast.makeText(this, R.string.some_app_not_exists, Toast.LENGTH_SHORT).show();
        }
        return dispatch;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:{
                if(mAddress == null){
                    Log.d(TAG, "mAddress is null");
                    break;
                }
                final String[] callBackNumbers = mAddress.replace(";", ",").split(",");
                if(callBackNumbers == null || callBackNumbers.length > 1){
                    Log.e(TAG, "address is null or has multiple addresses");
                    break;
                }
                if(TelephonyConstant.Mms.isEmailAddress(callBackNumbers[0])){
                    Log.e(TAG, "address is email address");
                    break;
                }
                try {
                    Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+callBackNumbers[0]));
                    startActivity(intentCallBack);
                } catch (ActivityNotFoundException e) {
                    String exist = getResources().getString(R.string.app_not_exists);
                    String replacement = getResources().getString(R.string.phone_pkg_name);
                    Toast.makeText(this, exist.replace("%s", replacement),Toast.LENGTH_SHORT).show();
                }
                // The key is consumed once a dial was attempted, even when no dialer handled it.
                return true;
            }
            // KEYCODE_DPAD_DOWN moves focus from either title image to the "from" view and
            // consumes the key.
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                if(getCurrentFocus().getId() == R.id.title_image_1
                        || getCurrentFocus().getId() == R.id.title_image_2){
                    findViewById(R.id.from).requestFocus();
                    return true;
                }
                break;
            }
            // The first MENU press after creation invalidates the menu so it is rebuilt from
            // current state. Later presses take the normal path.
            case KeyEvent.KEYCODE_MENU:{
                if (mOptionPrepared) {
                    invalidateOptionsMenu();
                    mOptionPrepared = false;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        mStatus = DownloadManager.getInstance().getState(mMessageUri);
        // Save-contact is offered only for a single address not already in contacts. Video call
        // also requires an address that is not an email and an installed video call package.
        if(!TextUtils.isEmpty(mAddress)
                && mAddress.indexOf(";") == -1
                && !MessageUtils.isNumberSavedInContact(this, mAddress)) {
            menu.add(0, MENU_SAVE_CONTACT,  0, R.string.menu_save_contact).setIcon(R.drawable.art_toolbar_save);
            if(!TelephonyConstant.Mms.isEmailAddress(mAddress)
                    && MessageUtils.isExistApp(this, "com.welrerio.videocall")){
            menu.add(0, VIDEO_CALL,  0, R.string.menu_video_call);
            }
        }

        menu.add(0, MENU_PLAY,  0, R.string.view_slideshow).setIcon(R.drawable.art_toolbar_play);
        // With status 134 or 129 and at most six parts, no Delete item is added; setBottomButtons
        // gives those cases a Delete button.
        if((mStatus == 134 || mStatus == 129) 
                && mBodyCount <= 6){
            
        }else{
            menu.add(0, MENU_DELETE,  0, getString(R.string.delete)).setIcon(R.drawable.ic_menu_delete);
        }
        // Bodies with more than six parts have no bottom bar, so actions come from the menu. Reply
        // appears for msg_box 1; Forward for status 129 or msg_box 1 or 2; Resend and Edit for
        // msg_box 4 with status 130.
        if(mBodyCount > 6) {
            if (mMsgBox == 1) {
                menu.add(0, MENU_REPLY, 0, R.string.reply)
                        .setIcon(R.drawable.art_toolbar_reply);
            }
            if (mStatus == 129 || mMsgBox == 1 || mMsgBox == 2) {
                menu.add(0, MENU_FORWARD, 0, R.string.menu_forward).setIcon(
                        R.drawable.ic_menu_send);
            }
            if (mMsgBox == 4 && mStatus == 130) {
                menu.add(0, MENU_RESEND, 0, R.string.resend).setIcon(
                        R.drawable.ic_menu_send);
                menu.add(0, MENU_EDIT, 0, R.string.edit).setIcon(
                        R.drawable.art_toolbar_edit);
            }
        }else {
            // When the bar is shown, status 130 has Edit in the middle button rather than Forward,
            // so Forward is offered here.
            if(mStatus == 130) {
                menu.add(0, MENU_FORWARD, 0, R.string.menu_forward).setIcon(
                        R.drawable.ic_menu_send);
            }
        }
        // Attachments are counted on each preparation, so this item follows the current part
        // table.
        if(MessageUtils.getAttachmentCount(this, mMessageUri) > 0){
            menu.add(0, MENU_VIEW_ATTACHMENT, 0, R.string.menu_view_attachment).setIcon(R.drawable.ic_menu_attachment);
        }

        // Driven by the d_rpt value read in initBasicTitleInformation.
        if(mDeliveryReport){
            menu.add(0, MENU_DELIVERY_REPORT, 0, R.string.view_delivery_report).setIcon(R.drawable.art_toolbar_delivery_report);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY:
                onPlayback();
                break;
            case MENU_REPLY:
                onReply();
                break;
            case MENU_FORWARD:
                onForward();
                break;
            case MENU_DELETE:
                MessageUtils.deleteSingleMessage(MmsActivity.this, 1, mMessageID, mHandler);
                break;
            case MENU_SAVE_CONTACT:
                MessageUtils.saveContact(this, mAddress);
                break;
            case MENU_CALL_BACK:
                try {
                    Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mAddress));
                    startActivity(intentCallBack);
                } catch (ActivityNotFoundException e) {
                    String exist = getResources().getString(R.string.app_not_exists);
                    String replacement = getResources().getString(R.string.phone_pkg_name);
                    Toast.makeText(this, exist.replace("%s", replacement),Toast.LENGTH_SHORT).show();
                }
                break;
            case MENU_DELIVERY_REPORT:
                MessageUtils.showDeliveryReport(this, mMessageID, "mms");
                break;
            case MENU_RESEND:
                resend();
                break;
            // Same steps as edit().
            case MENU_EDIT:
                Intent intent = new Intent(this, ComposeActivity.class);
                intent.setAction(Intent.ACTION_EDIT);
                intent.setData(mMessageUri);
                intent.putExtra("msg_type", 1);
                intent.putExtra("address", mAddress.replace(";", ","));
                startActivity(intent);
                finish();
                break;
            case MENU_VIEW_ATTACHMENT:
                onSaveAttachment();
                break;
            case VIDEO_CALL:
                // The video call conditions are checked again at selection time, and a ',' in
                // mAddress also blocks the call.
                if(!TelephonyConstant.Mms.isEmailAddress(mAddress) && !mAddress.contains(",")
                        && MessageUtils.isExistApp(this, "com.welrerio.videocall")){
                    try{
                        Intent intentVideoCall = new Intent("com.welrerio.videocall.action.LaunchVideoCallScreen");
                        intentVideoCall.addCategory(Intent.CATEGORY_DEFAULT);
                        intentVideoCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intentVideoCall.putExtra("IsCallOrAnswer", true);
                        intentVideoCall.putExtra("LaunchMode", 1);
                        intentVideoCall.putExtra("call_number_key", mAddress);
                        startActivity(intentVideoCall);
                    }catch(ActivityNotFoundException ex){
                        String exist = getResources().getString(R.string.app_not_exists);
                        String replacement = getResources().getString(R.string.phone_pkg_name);
                        Toast.makeText(this, exist.replace("%s", replacement),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                Log.w(TAG, "Select unknown item!");
        }
        return false;
    }

    /**
     * Opens SlideshowActivity on the same message URI.
     */
    private void onPlayback() {
        Intent intent = new Intent(this, SlideshowActivity.class);
        intent.setData(mMessageUri);
        startActivity(intent);
    }

    /**
     * Reply and forward both pass the message URI to an implicit action intent. When the URI is
     * null they only log.
     */
    private void onReply() {
        if(mMessageUri != null) {
            Intent intent = new Intent("android.intent.action.MMS_REPLY_ACTION", mMessageUri);
            startActivity(intent);
        }else{
            Log.e(TAG, "Can NOT forward MMS: mMessageUri is null!");
        }
    }

    private void onForward() {
        if(mMessageUri != null) {
            Intent intent = new Intent("android.intent.action.MMS_FORWARD_ACTION", mMessageUri);
            startActivity(intent);
        }else{
            Log.e(TAG, "Can NOT forward MMS: mMessageUri is null!");
        }
    }

    /**
     * Opens AttachmentListActivity for this message.
     */
    private void onSaveAttachment() {
        Intent intent = new Intent(this, AttachmentListActivity.class);
        intent.setData(mMessageUri);
        startActivity(intent);
    }

    /**
     * First decides whether text sits above images: among regions named Image or Text, the one
     * with the smallest top wins. For example, Image at 0 and Text at 120 keeps mBottomText true,
     * while Text at 0 and Image at 120 clears it. It then records the body size and starts a
     * runnable that renders one body child per run.
     */
    private void onBrowse(){
        SMILLayoutElement sle = mSmilDocument.getLayout();
        NodeList nlRegions = sle.getRegions();
        final int layoutCount = nlRegions.getLength();
        int min = Integer.MAX_VALUE;
        String region = "Image";
        for (int i = 0; i < layoutCount; i++) {
            SMILRegionElement regionElement = (SMILRegionElement) nlRegions.item(i);
            String id = regionElement.getId();
            int top = regionElement.getTop();
            if(top < min && (id.equals("Image") || id.equals("Text"))){
                min = top;
                region = id;
            }
        }
        if(region.equals("Text")){
            mBottomText = false;
        }
        SMILElement bodyElement = mSmilDocument.getBody();
        NodeList bodyNodeList = bodyElement.getChildNodes();
        // Set here before mGetPduBody calls setBottomButtons, so the six-part rule sees the real
        // count.
        mBodyCount = bodyNodeList.getLength();
        if (mBodyCount > 0){
            mPartNode = bodyNodeList.item(0);
            // Each run inflates and appends a part view, then fills it from the current child when
            // that child is a par element. Only a par child moves the chain on to its next
            // sibling.
            Runnable mShowRunnable = new Runnable (){
                public void run() {
                    // onDestroy nulls mInflater, so runs still queued after destruction do
                    // nothing.
                    if(mInflater != null){
                        ViewGroup partView = (ViewGroup) mInflater.inflate(R.layout.static_view_part, mRootView, false);
                        mRootView.addView(partView);
                        if (mPartNode instanceof SMILParElement) {
                            SMILParElement par = (SMILParElement) mPartNode;
                            NodeList mediaNodeList = par.getChildNodes();
                            final int mediaCount = mediaNodeList.getLength();
                            for (int j = 0; j < mediaCount; j++) {
                                if (mediaNodeList.item(j) instanceof SMILMediaElement) {
                                    SMILMediaElement mediaElement = (SMILMediaElement) mediaNodeList.item(j);
                                    addMediaElementToPartView(partView, mediaElement);
                                }
                            }
                            if(mKeywords != null){
                                mScrollView.setVisibility(View.VISIBLE);
                            }
                            mScrollView.postInvalidate();
                            mPartNode = mPartNode.getNextSibling();
                            if(mPartNode != null){
                                // Later pars follow one per run, 50 ms apart. After the last one,
                                // addOtherAttachment appends the part rows that
                                // MessageUtils.isOtherAttachment accepts.
                                mHandler.postDelayed(this, 50);
                            }else{
                                addOtherAttachment(mRootView, mMessageUri);
                            }
                        }
                    }
                }
            };
            mHandler.post(mShowRunnable);
        }
    }

    /**
     * Runs on the loader thread. Only send requests and retrieved messages carry a body. A
     * notification shows a toast and throws, any other type throws, and a throw leaves mPduBody
     * null.
     */
    private static PduBody getPduBody(Context context, Uri msgUri) throws MmsException {
        PduPersister persister = PduPersister.getPduPersister(context);
        GenericPdu pdu = persister.load(msgUri);
        PduBody body;
        int msgType = pdu.getMessageType();
        if ((msgType == PduHeaders.MESSAGE_TYPE_SEND_REQ) || (msgType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)) {
            body = ((MultimediaMessagePdu) pdu).getBody();
        } else if (msgType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            MessageUtils.showToast(context, R.string.mms_notification);
            throw new MmsException();
        } else {
            throw new MmsException();
        }

        return body;
    }

    /**
     * Runs on the UI thread after loading; a null body logs and finishes. setBottomButtons runs in
     * both cases, after onBrowse has set mBodyCount.
     */
    private Runnable mGetPduBody = new Runnable(){
        public void run() {
            if (mPduBody != null) {
                mSmilDocument = SmilHelper.getDocument(mPduBody);
                onBrowse();
            } else {
                Log.e(TAG, "Fail to get PDU body from " + mMessageUri.toString());
                finish();
            }
            setBottomButtons();
        }
    };

    /**
     * Reads the message row for status, subject and its charset, message type, read flag, id,
     * msg_box and delivery report, then reads the address rows; a missing row closes the screen.
     * Send requests take their TO addresses, and every other type takes its FROM address.
     */
    private void initBasicTitleInformation() {
        mSubjectView = (TextView) findViewById(R.id.static_view_subject);
        mSubjectView.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));
        TextPaint tp = mSubjectView.getPaint();
        tp.setFakeBoldText(true);
        String Subject_tmp;
        mType = PduHeaders.TO;
        Cursor cursor = getContentResolver().query(mMessageUri, null, null,null, null);
        try{
            if ( cursor != null && cursor.moveToFirst()) {
                mStatus =  cursor.getInt(cursor.getColumnIndexOrThrow("st"));
                Subject_tmp = cursor.getString(cursor.getColumnIndexOrThrow("sub"));
                int sub_cs =  cursor.getInt(cursor.getColumnIndexOrThrow("sub_cs"));
                if (cursor.getInt(cursor.getColumnIndexOrThrow("m_type"))
                        == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                    mType = PduHeaders.TO;
                } else {
                    mType = PduHeaders.FROM;
                }
                if (!TextUtils.isEmpty(Subject_tmp)) {
                    SpannableStringBuilder subBuilder = new SpannableStringBuilder();
                    // The stored subject string is turned back into bytes and decoded with its
                    // sub_cs charset. The line shown is the label, a space, then the subject.
                    EncodedStringValue sub = new EncodedStringValue(sub_cs, PduPersister
                            .getBytes(Subject_tmp));
                    formatHeaderLine(subBuilder, R.string.SubjectLabel, sub.getString());

                    SpannableStringBuilder span = new SpannableStringBuilder(subBuilder);
                    // Only the first highlighted view, whether the subject or a part, queues the
                    // delayed scroll.
                    if (mKeywords != null && PinYinUtil.doHighlight(span, mKeywords)) {
                        synchronized (mLock) {
                            if (mFirstHighLightView == null) {
                                mFirstHighLightView = mSubjectView;
                                mHandler.sendEmptyMessageDelayed(EVENT_SCROLL_TO_FIRST_HIGHLIGHT_VIEW, 1000);
                            }
                        }
                    }
                    mSubjectView.setText(span);

                    mSubjectView.setFocusable(false);
                } else {
                    mSubjectView.setText(R.string.no_subject);
                    Log.w(TAG, "Subject is null!");
                }
                // For an unread message, a read report is handled first and the row is marked read
                // 500 ms later.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 0){
                    MessageUtils.handleReadReport(this, mMessageUri, PduHeaders.READ_STATUS_READ, mHandler);
                    Runnable runMarkAsRead = new Runnable(){
                        public void run() {
                            markAsRead();
                        }
                    };
                    mHandler.postDelayed(runMarkAsRead, 500);
                }
                mMessageID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                mViewId = MessageViewManager.getViewIDByType(1, cursor.getInt(cursor.getColumnIndex("msg_box")));
                mMsgBox = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
                String report = cursor.getString(cursor.getColumnIndexOrThrow("d_rpt"));
                // Delivery reports are read only outside msg_box 1. The d_rpt value VALUE_YES enables
                // the menu item; a non-numeric value disables it.
                if(report != null && mMsgBox != 1){
                    try {
                        mDeliveryReport = (Integer.parseInt(report) == PduHeaders.VALUE_YES);
                    } catch (NumberFormatException e){
                        Log.e(TAG, "Value for delivery report was invalid.");
                        mDeliveryReport = false;
                    }
                }else{
                    mDeliveryReport = false;
                }
            }else{
                // The missing-message toast appears only on the resume straight after onCreate.
                if(IS_NEW_CREATED)
                {
                    Toast.makeText(this, getString(R.string.message_not_exist), Toast.LENGTH_SHORT).show();
                }
                finish();
                return;
            }
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        // Address rows are filtered by mType and joined with ';', so rows 111 and 222 give
        // "111;222". With no rows, mAddress stays null and the title lookup still runs.
        cursor = getContentResolver().query(Uri.parse(mMessageUri.toString() + "/addr"),null, "type="+ mType, null, null);
        if (cursor != null){
            // Reset first so each resume rebuilds the list instead of appending to the previous
            // one.
            mAddress = null;
            while(cursor.moveToNext()){
                if(mAddress != null){
                    mAddress += ";";
                    mAddress += cursor.getString(cursor.getColumnIndexOrThrow("address"));
                }else{
                    mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                }
            }
            cursor.close();
            setTitleContentForMessage();
        }
        // For view id VIEW_DRAFT the message is reopened in ComposeActivity with load_from_draft and
        // comma-separated addresses, and this screen finishes.
        if(mViewId == MessageViewManager.VIEW_DRAFT) {
            Intent intent = new Intent(this, ComposeActivity.class);
            intent.putExtra("msg_uri", mMessageUri);
            intent.putExtra("load_from_draft", true);
            intent.putExtra("subject", Subject_tmp);
            intent.putExtra("compose_mode", true);
            if(mAddress != null){
                intent.putExtra("address", mAddress.replace(';',','));
            }else{
                intent.putExtra("address", "");
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Resolves names off the UI thread; the result comes back to mHandler as SET_TITLE_INFO.
     */
    private void setTitleContentForMessage() {
        MessageUtils.getContactNameByAddressInThread(this, mAddress, 3, mHandler, SET_TITLE_INFO);
    }

    /**
     * Sets both read and seen on the row, cancels the notification with the fixed id passed here,
     * and refreshes the new-message indicator.
     */
    private void markAsRead(){
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        getContentResolver().update(mMessageUri, values, null, null);
        MessagingNotification.cancelNotification(this, 100123);
        MessagingNotification.updateNewMessageIndicator(this, false);
    }

    /**
     * Appends the label text, a space and the value as one plain span.
     */
    private void formatHeaderLine(SpannableStringBuilder builder, int labelId, String value) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getText(labelId));
        buffer.append(' ');
        buffer.append(value);
        SpannableString spannableText = new SpannableString(buffer.toString());
        builder.append(spannableText);
    }

    /**
     * Finds the PDU part for a SMIL media element and fills the matching slot of partView by tag.
     * A cid: source tries "<id>", then "id". Any other source tries part name, file name, content
     * location, "<src>", the lower-cased location, then the location without its extension; for
     * example "Photo.JPG" ends with "photo.jpg" and then "Photo". A source that matches nothing is
     * logged and skipped.
     */
    private void addMediaElementToPartView(ViewGroup partView, SMILMediaElement mediaElement){
        PduPart part = null;
        String tag = mediaElement.getTagName();
        String src = mediaElement.getSrc();
        if(src != null){
            if(src.startsWith("cid:")){
                part = mPduBody.getPartByContentId("<"+src.substring("cid:".length())+">");
                if(part == null){
                    part = mPduBody.getPartByContentId(src.substring("cid:".length()));
                }
            }else{
                part = mPduBody.getPartByName(src);
                if (part == null) {
                    part = mPduBody.getPartByFileName(src);
                }
                if(part == null){
                    part = mPduBody.getPartByContentLocation(src);
                }
                if(part == null){
                    part = mPduBody.getPartByContentId("<"+ src+ ">");
                }
                if(part == null){
                    part = mPduBody.getPartByContentLocation(src.toLowerCase());
                }
                if(part == null){
                    // pos > 0 stops a name such as ".jpg" from becoming an empty location.
                    int pos = src.lastIndexOf(".");
                    if(pos > 0){
                        part = mPduBody.getPartByContentLocation(src.substring(0, pos));
                    }
                }
            }
        }
        if (part == null) {
            Log.w(TAG, "MMS part is null!!!");
            return;
        }

        // The file name comes from the content location decoded as UTF-8. When that fails,
        // including when there is no location, the part's generated location is used instead, and
        // a leading "cid:" is cut off.
        String fileName;
        try {
            fileName = new String(part.getContentLocation(), "utf-8");
        } catch(Exception e) {
            fileName = part.generateLocation();
        }
        if(fileName != null && fileName.startsWith("cid:")){
            fileName = fileName.substring("cid:".length());
        }

        // A part without a content type is not shown.
        byte[] buf = part.getContentType();
        if (buf == null) {
            Log.w(TAG, "Content Type is NULL.");
            return;
        }
        // The type bytes are decoded with the platform default charset and compared as exact,
        // case-sensitive strings such as text/plain.
        String contentType = new String(buf);
        Uri partUri = part.getDataUri();

        int commonTextColor = mThemeManager.getThemeColor("message_activity_text_color");
        // Only text, img, video and audio tags are rendered, and text parts also need the type
        // text/plain.
        if("text".equals(tag)){
            if("text/plain".equals(contentType)){
                byte[] partData = part.getData();
                // Carriage returns are removed and the ends trimmed, so "Hi\r\nthere " becomes
                // "Hi\nthere", before smiley spans and highlights are added.
                String text = new EncodedStringValue(partData).getString().replaceAll("\r", "").trim();
                TextView textPartView = null;
                if(mBottomText){
                    textPartView = (TextView)partView.findViewById(R.id.static_view_text_part_bottom);
                }else{
                    textPartView = (TextView)partView.findViewById(R.id.static_view_text_part_top);
                }
                SmileyParser parser = SmileyParser.getInstance();
                SpannableStringBuilder span = parser.addSmileySpans(text);

                if(mKeywords != null && PinYinUtil.doHighlight(span, mKeywords)) {
                    synchronized (mLock) {
                        if (mFirstHighLightView == null) {
                            mFirstHighLightView = partView;
                            mHandler.sendEmptyMessageDelayed(EVENT_SCROLL_TO_FIRST_HIGHLIGHT_VIEW, 1000);
                        }
                    }
                }
                textPartView.setText(span);

                // A size chosen by an earlier pinch is applied to parts rendered later.
                if((currentTextSize - 0) > 0.1){
                    textPartView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                }
                textPartView.setTextColor(commonTextColor);
                textPartView.setVisibility(View.VISIBLE);
            }else if("text/x-vCard".equals(contentType)){
                }
        }else if("img".equals(tag)){
            ImageView imagePartView = (ImageView)partView.findViewById(R.id.static_view_image_part);
            // Height cap is the screen height minus the title bar, bottom bar, status bar and 25
            // px, for example 1920 - 150 - 120 - 75 - 25 = 1550 px.
            int displayMaxHeight = mScreenHeight - mTitlePanelHeight - mBottomPanelHeight - mStatusBarHeight - 25;
            imagePartView.setMaxHeight(displayMaxHeight);
            imagePartView.setMaxWidth(mScreenWidth);
            imagePartView.setAdjustViewBounds(true);
            imagePartView.setVisibility(View.VISIBLE);
            // A null thumbnail shows the missing-picture placeholder instead.
            Bitmap bm = MessageUtils.createThumbnailFromUri(this, partUri, 250000);
            if (bm == null) {
                imagePartView.setImageResource(R.drawable.ic_missing_thumbnail_picture);
            } else {
                imagePartView.setImageBitmap(bm);
            }
            setOnClickListener(imagePartView, partUri, contentType);
            setOnLongClickListener(imagePartView, partUri, contentType, fileName);
            // Focus gained after a touch opens the image, just like a click.
            imagePartView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus && mTouched){
                        v.performClick();
                    }
                }
            });
            // GIF images are then decoded again and animated over the thumbnail.
            if("image/gif".equals(contentType)){
                setGifImage(imagePartView, partUri);
            }
        }else if("video".equals(tag)){
            FrameLayout videoPartView = (FrameLayout)partView.findViewById(R.id.static_view_video_part);
            int displayMaxHeight = mScreenHeight - mTitlePanelHeight - mBottomPanelHeight - mStatusBarHeight - 25;
            ImageView videoView = (ImageView)partView.findViewById(R.id.static_view_video);
            videoView.setMaxHeight(displayMaxHeight);
            videoView.setMaxWidth(mScreenWidth);
            videoView.setAdjustViewBounds(true);
            Bitmap bitmap = null;
            try {
                // The retriever is released even when reading fails. A null frame or any exception
                // shows the default movie icon instead.
                MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
                try {
                    mediaRetriever.setDataSource(this, partUri);
                    bitmap = mediaRetriever.getFrameAtTime();
                } finally {
                    mediaRetriever.release();
                }
                if (bitmap == null) {
                    videoView.setImageResource(R.drawable.art_message_mms_move);
                    Log.e(TAG, "captureFrameFromVideo returns null, use default values");
                } else {
                    videoView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "Fail to get the first frame from video: " + src, e);
                videoView.setImageResource(R.drawable.art_message_mms_move);
            }
            // The video frame is shown and opens the video on click, on long press through the
            // menu, or on touch focus.
            videoPartView.setVisibility(View.VISIBLE);
            setOnClickListener(videoPartView, partUri, contentType);
            setOnLongClickListener(videoPartView, partUri, contentType, fileName);
            videoPartView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus && mTouched){
                        v.performClick();
                    }
                }
            });
        }else if("audio".equals(tag)){
            // Audio shows only its file name. The theme color is applied only when it is non-zero.
            View audioPartView = partView.findViewById(R.id.static_view_audio_part);
            audioPartView.setVisibility(View.VISIBLE);
            TextView audioNameView = (TextView)partView.findViewById(R.id.static_view_audio_name);
            audioNameView.setText(fileName);

            if(commonTextColor != 0){
                audioNameView.setTextColor(commonTextColor);
            }

            setOnClickListener(audioPartView, partUri, contentType);
            setOnLongClickListener(audioPartView, partUri, contentType, fileName);
            audioPartView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus && mTouched){
                        v.performClick();
                    }
                }
            });
        }
    }

    /**
     * Scrolls to the first highlighted view, using only the first keyword. For a part view it adds
     * the heights of ImageView children before the first TextView, plus an estimate of the
     * keyword's line: view height × line ÷ line count. For example, 600 × 3 ÷ 10 = 180 px, plus a
     * 400 px image, lands 580 px below the view's top.
     */
    private void scrollToSearchedTextPositon() {
        int x = 0;
        int y = mFirstHighLightView.getTop();
        int relativeHightToItsView = 0;
        if (mFirstHighLightView instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) mFirstHighLightView;
            TextView tx = null;
            int imageViewHeight = 0;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                if (vGroup.getChildAt(i) instanceof ImageView) {
                    imageViewHeight += vGroup.getChildAt(i).getHeight();
                } else if (vGroup.getChildAt(i) instanceof TextView) {
                    if (mBottomText) {
                        tx = (TextView) mFirstHighLightView.findViewById(R.id.static_view_text_part_bottom);
                    } else {
                        tx = (TextView) mFirstHighLightView.findViewById(R.id.static_view_text_part_top);
                    }
                    if (tx != null) {
                        // indexOf gives the keyword's first position in the displayed text, and
                        // the layout maps that position to a line.
                        int offset = tx.getText().toString().indexOf(mKeywords.get(0));
                        int line = tx.getLayout().getLineForOffset(offset);
                        int lineCount = tx.getLayout().getLineCount();
                        relativeHightToItsView = mFirstHighLightView.getHeight() * line / lineCount + imageViewHeight;
                        x = mFirstHighLightView.getLeft();
                    }
                    break;
                }
            }
        } else if (mFirstHighLightView instanceof TextView) {
            // For the subject the same line estimate is used, without any image height.
            TextView tx = (TextView) mFirstHighLightView.findViewById(R.id.static_view_subject);
            if (tx != null) {
                int offset = tx.getText().toString().indexOf(mKeywords.get(0));
                int line = tx.getLayout().getLineForOffset(offset);
                int lineCount = tx.getLayout().getLineCount();
                relativeHightToItsView = mFirstHighLightView.getHeight() * line / lineCount;
                x = mFirstHighLightView.getLeft();
            }
        }
        mScrollView.smoothScrollTo(x, y + relativeHightToItsView);
    }

    /**
     * Stops the GIF loop. Queued frames check runGif, and the latest runnable is also removed from
     * its handler.
     */
    private void resetGifImage(){
        runGif = false;
        if(mGifHandler != null){
            mGifHandler.removeCallbacks(mGifRunnable);
        }
        mGifHandler = null;
        mGifRunnable = null;
    }

    /**
     * Decodes the whole GIF from the part URI. With more than one frame, a handler loop shows one
     * frame after another, waiting for each frame's own delay; a single frame is shown once. Any
     * failure is logged and the animation reset, and the stream is closed in every case.
     */
    private void setGifImage(final ImageView mImageView, Uri image){
        if(mImageView != null)
        {
            InputStream is = null;

            try {
                is = getContentResolver().openInputStream(image);
                final TypegifOpenHelper gifOpenHelper = new TypegifOpenHelper();
                gifOpenHelper.read(is);

                if(gifOpenHelper.getFrameCount() > 1){
                    runGif = true;
                    mGifHandler = new Handler();
                    mGifRunnable = new Runnable() {
                        public void run() {
                            if(runGif){
                                Bitmap gifBitmap = gifOpenHelper.nextBitmap();
                                mImageView.setImageBitmap(gifBitmap);

                                if(gifOpenHelper.nextDelay() != 0){
                                    mGifHandler.postDelayed(this, gifOpenHelper.nextDelay());
                                }else{
                                    //default frame delay is 0.1s
                                    mGifHandler.postDelayed(this, 100);
                                }
                            }
                        }
                    };
                    mGifHandler.post(mGifRunnable);
                }else{
                    Bitmap staticGifBitmap = gifOpenHelper.nextBitmap();
                    mImageView.setImageBitmap(staticGifBitmap);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Can NOT present GIF image: " + image, ex);
                resetGifImage();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Appends a row for each part that MessageUtils.isOtherAttachment accepts, reading _id,
     * content type, content location, name, text and charset from the message's part table. The
     * shown name is the content location, or the name when that is null, re-read from ISO-8859-1
     * bytes as UTF-8. vCards take their card name and get ".vcf", and vCalendars get ".vcs"; for
     * example "card" becomes "card.vcf".
     */
    private void addOtherAttachment(ViewGroup rootView, Uri mmsUri){
        Uri partUri = Uri.parse(mmsUri.toString() + "/part");
        String[] projection = new String[] { "_id", "ct", "cl", "cid", "name", "text", "chset"};
        Cursor c = SqliteWrapper.query(this, getContentResolver(),
                partUri, projection, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final int count = c.getCount();
                    // The loop runs count times and moves the cursor at the end of each pass,
                    // including passes whose row is skipped.
                    for (int i = 0; i < count; i++) {
                        long _id = c.getLong(0);
                        String contentType = c.getString(1);
                        String textBody =  c.getString(5);
                        boolean isCharSetNull = c.isNull(6);
                        if(MessageUtils.isOtherAttachment(c, contentType, textBody, isCharSetNull)){
                            String srcStr = c.getString(2);
                            if(srcStr == null){
                                srcStr = c.getString(4);
                            }
                            String fileName;
                            try {
                                fileName = new String(srcStr.getBytes("iso-8859-1"), "utf-8");
                            } catch(Exception e) {
                                fileName = srcStr;
                            }
                            if (contentType.equals("text/x-vCard")) {
                                Uri vcardUri = Uri.parse("content://mms/part/" + _id);
                                String tmpVCardName = MessageVCardUtils.getVCardName(this, vcardUri);
                                if(tmpVCardName != null){
                                    fileName = tmpVCardName;
                                }
                                if (!fileName.endsWith(".vcf")) {
                                    fileName = fileName + ".vcf";
                                }
                            }
                            if (contentType.equals("text/x-vCalendar")
                                    && !fileName.endsWith(".vcs")) {
                                fileName = fileName + ".vcs";
                            }
                            // Each attachment gets its own part view from the same layout, with
                            // only the attachment slot shown.
                            ViewGroup partView = (ViewGroup) mInflater.inflate(R.layout.static_view_part, rootView, false);
                            View attPartView = partView.findViewById(R.id.static_view_attachment_part);
                            ImageView attIconView = (ImageView)partView.findViewById(R.id.static_view_attachment);
                            TextView attNameView = (TextView)partView.findViewById(R.id.static_view_attachment_name);
                            attNameView.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));
                            attIconView.setImageResource(MessageUtils.getIconByContentType(contentType));
                            attNameView.setText(fileName);
                            attIconView.setVisibility(View.VISIBLE);
                            attNameView.setVisibility(View.VISIBLE);
                            attPartView.setVisibility(View.VISIBLE);
                            setOnClickListener(attPartView, ContentUris.withAppendedId(Uri.parse("content://mms/part"), _id), contentType);
                            setOnLongClickListener(attPartView, ContentUris.withAppendedId(Uri.parse("content://mms/part"), _id), contentType, fileName);
                            rootView.addView(partView);
                            attPartView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if(hasFocus && mTouched){
                                        v.performClick();
                                    }
                                }
                            });
                        }
                        c.moveToNext();
                    }
                }
            }finally{
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * A long press installs a context-menu builder on the view and then shows the menu. The menu
     * offers open and save, both bound to this view's URI, type and file name.
     */
    private void setOnLongClickListener(final View view, final Uri data, final String mime, final String filename){
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        menu.clear();
                        MenuItem.OnMenuItemClickListener l = new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case OPEN_ATTACHMENT:
                                        MessageUtils.openAttachment(MmsActivity.this, data, mime);
                                        break;

                                    case SAVE_ATTACHMENT:
                                        saveAttachment(data, filename, mime);
                                        break;

                                    default:
                                        break;
                                }
                                return true;
                            }
                        };

                        menu.add(0, OPEN_ATTACHMENT, 0, R.string.menu_open_attachment).
                                setOnMenuItemClickListener(l);
                        menu.add(0, SAVE_ATTACHMENT, 0, R.string.menu_save_attachment).
                                setOnMenuItemClickListener(l);
                    }
                });
                return v.showContextMenu();
            }
        });
    }

    /**
     * A click opens the attachment through MessageUtils with its URI and type.
     */
    private void setOnClickListener(View view, final Uri data, final String mime) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageUtils.openAttachment(MmsActivity.this, data, mime);
            }
        });
    }

    /**
     * The URI and type are stored first so onActivityResult can finish the copy once a folder is
     * picked. Errors from the helper are only logged.
     */
    private void saveAttachment(Uri uri, String filename, String mime){
        mAttachUri = uri;
        mMime = mime;
        try {
            MessageUtils.saveAttachment(this, filename, uri, mime);
        } catch (Exception e) {
            Log.e(TAG, "Can NOT save attachment!!!", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (android.app.Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PICK_FOLDER:
                persistAttachment(mAttachUri, data.getData(), mMime);
                mAttachUri = null;
                mMime = null;
                break;

            default:
                break;
        }
    }

    private void persistAttachment(Uri source, Uri target, String mime){
        if (source != null && target != null) {
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(source);
                File file = new File(target.getSchemeSpecificPart());
                StatFs stat = new StatFs(file.getParentFile().toString());
                long blockSize = stat.getBlockSize();
                long blocks = stat.getAvailableBlocks();
                if (is.available() <= blockSize * blocks) {
                    FileOutputStream os = new FileOutputStream(new File(target.getSchemeSpecificPart()));
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1 KB chunks until read returns 0 or -1.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        os.close();
                    }
                    is.close();
                    showAlert(R.string.menu_save_attachment, R.string.save_attachment_successfully, R.drawable.art_dialog_notice);

                    try {
                        // The scan path has "///" replaced by "/", so ///sdcard/a.jpg becomes
                        // /sdcard/a.jpg. Scan errors are only logged.
                        MediaScannerConnection.scanFile(this,
                                new String[] { target.getSchemeSpecificPart().replaceAll("///", "/") },
                                new String[] { mime }, null);
                    } catch (Exception e) {
                        Log.e(TAG, "when getsystem properties, get error=" + e.toString());
                    }
                } else {
                    showAlert(R.string.menu_save_attachment, R.string.no_space_left_fail_to_save, R.drawable.art_dialog_notice);
                }
            } catch (FileNotFoundException fe) {
                Log.e(TAG, "No space left on device", fe);
                showAlert(R.string.menu_save_attachment, R.string.no_space_left_fail_to_save, R.drawable.art_dialog_notice);
            } catch (Exception e) {
                Log.e(TAG, "Can NOT save attachment!!!", e);
                showAlert(R.string.menu_save_attachment, R.string.fail_to_save_attachment, R.drawable.art_dialog_notice);
            } finally {
                StreamUtils.close(is);
            }
        } else {
            showAlert(R.string.menu_save_attachment, R.string.fail_to_save_attachment, R.drawable.art_dialog_notice);
        }
    }

    /**
     * Shows a notice dialog whose single button only dismisses it.
     */
    private void showAlert(int title, int message, int icon){
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };

        new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okListener)
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAttachUri != null) {
            outState.putParcelable("attachment_uri", mAttachUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState != null){
            mAttachUri = savedInstanceState.getParcelable("attachment_uri");
        }
    }

    /**
     * Turns pinch gestures into text size changes and sets the touch mode that cancels child
     * touches while a pinch is active.
     */
    private class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Each callback moves the size by 1 px: up while it is below 60, down while it is above
         * 20. A step whose ratio to the previous factor lies within 1 percent of 1 is skipped; for
         * example 1.05 then 1.045 gives 1.0048 and is ignored. The first callback compares against
         * 0, so it passes the filter.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            boolean isDispatchEvent = true;
            float textSize = mSubjectView.getTextSize();
            float scale = detector.getScaleFactor();
            if(scale != 0)
            {
                float div_scale=oldscale/scale;
                if(1-div_scale > 0 && 1-div_scale <0.01){
                    isDispatchEvent = false;
                }
                if(div_scale-1 > 0 && div_scale-1 <0.01){
                    isDispatchEvent = false;
                }
                if(isDispatchEvent && detector.getScaleFactor()!=0)
                {
                    if (detector.getScaleFactor() > 1.0f && textSize < 60) {
                        drawNewSizeText(textSize + 1);
                    } else if (detector.getScaleFactor() < 1.0f && textSize > 20) {
                        drawNewSizeText(textSize - 1);
                    }
                }
            }
            oldscale=detector.getScaleFactor();
            return true;
        }

        /**
         * Sets the same touch mode that dispatchTouchEvent uses to cancel child events.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mTouchMode = 2;
            return true;
        }

        /**
         * At the end of a pinch, the final size is applied to every part text view, including
         * those off screen that drawNewSizeText skipped.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            mTouchMode = 1;
            for (int i = 0; i < mBodyCount; i++) {
                ViewGroup partView = (ViewGroup)mRootView.getChildAt(i);
                TextView textPartView = null;
                if(partView != null){
                    if(mBottomText){
                        textPartView = (TextView)partView.findViewById(R.id.static_view_text_part_bottom);
                    }else{
                        textPartView = (TextView)partView.findViewById(R.id.static_view_text_part_top);
                    }
                    if((currentTextSize - 0) > 0.1 && textPartView.getTextSize() != currentTextSize){
                        textPartView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                    }
                }
            }
        }

    }

    /**
     * During a pinch, resizes the subject and only the part text views that are on screen. The
     * loop stops at the first missing child.
     */
    private void drawNewSizeText(float newSize){
        currentTextSize = newSize;
        mSubjectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        for(int i=0;i<mBodyCount;i++){
            ViewGroup partView = (ViewGroup)mRootView.getChildAt(i);
            if(partView == null) break;
            if(isDisplayedInWindow(partView)){
                TextView textPartView = null;
                if(mBottomText){
                    textPartView = (TextView)partView.findViewById(R.id.static_view_text_part_bottom);
                }else{
                    textPartView = (TextView)partView.findViewById(R.id.static_view_text_part_top);
                }
                textPartView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            }
        }
    }

    /**
     * A view counts as on screen when its top is above the window while its bottom is below it
     * (for example top -100 and height 300), or when its top lies between 0 and mScreenHeight (for
     * example 500).
     */
    private boolean isDisplayedInWindow(ViewGroup partView){
        int[] location = new int[2];
        partView.getLocationInWindow(location);
        return (location[1] < 0 && (location[1] + partView.getHeight()> 0))
                || (location[1] > 0 && location[1] < mScreenHeight);
    }

    /**
     * Collects a display name for each contact in mAddress, falling back to the number when a
     * contact has no name, and opens the contact info action with that list.
     */
    private class ViewContactListener implements View.OnClickListener{
        private ContactList mList;

        @Override
        public void onClick(View v) {
            mList = ContactList.getByNumbers(mAddress, true, true, MmsConfig.getMaxPickContactPhone());
            Intent intent = new Intent(QuickMmsListActivity.ACTION_SHOW_CONTACT_INFO);
            ArrayList<String> list = new ArrayList<String>(mList.size());
            for(int i = 0; i<mList.size();i++){
                if(!TextUtils.isEmpty(mList.get(i).getName())){
                    list.add(i, mList.get(i).getName());
                }else{
                    list.add(i, mList.get(i).getNumber());
                }
            }
            intent.putExtra(QuickMmsListActivity.CONTACT_DATA, list);
            MmsActivity.this.startActivity(intent);
        }

    }

	}
