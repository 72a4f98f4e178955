/*
 * Shows one text message, read by URI from the starting intent, from the regular, SIM, spam or
 * secure-box store. onCreate resolves the URI and extras and builds the views. onResume either
 * starts an asynchronous query or requeries the cached cursor. populateFields then loads that row
 * into shared fields (mType, mStatus, mAddress, tb), which the title, bottom buttons and options
 * menu read afterwards. An attachment found through the message summary table is shown in place of
 * the text as an image, animated GIF, audio, video or vCard view. Pinch gestures change the text
 * size.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.providers.SecurityBoxProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.providers.TelephonyConstant.MessageSummary;
import com.welrerio.richmessage.providers.TelephonyConstant.SPAM;
import com.welrerio.richmessage.providers.TelephonyConstant.SimSms;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.highlight.PinYinUtil;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.util.TypegifOpenHelper;
import com.welrerio.richmessage.view.AvatarView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * mCursor is deactivated after every populateFields, so each handler that reads columns first
 * calls requery() and moveToFirst(), and closes the screen when requery fails.
 */
public class SmsActivity extends Activity {


    private static final String TAG = "SmsActivity";

    /**
     * Measured once, in onWindowFocusChanged, and zero until the window first gets focus;
     * initMedia subtracts it when capping media height.
     */
    private int mBottomPanelHeight;
    
    /**
     * Posted by populateFields when the cursor has no row; MyQueryHandler shows a toast and
     * finishes, and onPause drops any copy still queued.
     */
    private static final int QUERT_DARA_ERROR = 3;

    /**
     * Values of mStatus. populateFields derives them from the row's type column, and
     * setBottomButtons forces STATUS_SECURITY when the intent carries is_security; they pick which
     * bottom buttons appear.
     */
    private static final int STATUS_FAIL = 1;
    private static final int STATUS_SENT = 2;
    private static final int STATUS_RECEIVE = 3;
    private static final int STATUS_SENDING = 4;
    private static final int STATUS_SECURITY = 5;

    /**
     * Item ids read by onOptionsItemSelected; OPEN_ATTACHMENT and SAVE_ATTACHMENT are used only by
     * the attachment context menu built in setOnLongClickListener.
     */
    private static final int MENU_DELETE = 1;
    private static final int MENU_FORWARD = 2;
    private static final int MENU_REPLY = 3;
    private static final int MENU_MOVE_TO = 4;
    private static final int MENU_SAVE_CONTACT = 5;
    private static final int MENU_CALL_BACK = 6;
    private static final int MENU_RESEND = 8;
    private static final int MENU_DELIVERY_REPORT = 20;
    private static final int MENU_ADDTO_CALENDAR = 23;
    private static final int MENU_EDIT = 22;
    private static final int OPEN_ATTACHMENT = 26;
    private static final int SAVE_ATTACHMENT = 27;
    private static final int MENU_CALL = 104;
    private static final int MENU_SHARE_MESSAGE = 24;
    private static final int VIDEO_CALL = 25;
    
    /**
     * Root layout found in onCreate; setupView and its helpers look up their child views through
     * it, so it must be set before setupView runs.
     */
    private View smsView;
    
    /**
     * Besides running the query, this handler runs the delayed markAsRead and is handed to
     * MessageUtils delete and move calls, which can post FINISH_ACTIVITY to it.
     */
    private MyQueryHandler mHandler;

    private TextView mMessageView;  // message text


    private Button mBottomButton1 = null;
    private Button mBottomButton2 = null;
    private Button mBottomButton3 = null;
    private LinearLayout mBottom = null;
    /**
     * May be rewritten in onCreate when the authority is simsms; its prefix later selects the SIM,
     * spam or regular path in delete, move, edit and resend.
     */
    private Uri mMessageUri;
    private long mMessageID;
    private int mMessageBox;
    /**
     * Starts at 1 so markAsRead does nothing until populateFields reads an unread row (0).
     */
    private int mRead = 1;

    /**
     * Taken from the intent extra mids and passed only to deleteSingleMessage.
     */
    private String mMids;
    /**
     * Raw type column of the row; besides setting mStatus it decides which menu items appear, e.g.
     * 5 adds Forward and 3, 4 or 6 hide Move.
     */
    private int mType;
    /**
     * dispatchTouchEvent swallows every event while this is false.
     */
    private boolean mHasFocus;

    /**
     * Scale factor seen by the previous onScale call, compared with the current one to skip almost
     * unchanged steps.
     */
    private float oldscale = 0.0F;
    /**
     * 1 for single-pointer touch, 2 while a second pointer is down or a scale gesture runs; in
     * mode 2 events reach the views only as ACTION_CANCEL.
     */
    private int mTouchMode = 1;
    private ScaleGestureDetector mScaleDetector;


    /**
     * Starts as UNKNOWN, so setBottomButtons hides the bottom panel unless populateFields sets
     * another state first.
     */
    private int mStatus = UNKNOWN;
    private static final int UNKNOWN = 0;

    private ContentResolver mContentResolver;

    private boolean mDeliveryReport;

    /**
     * Owned by this activity: stored by onQueryComplete, requeried by the handlers and closed and
     * nulled in onDestroy.
     */
    private Cursor mCursor;

    // Address(es) of the current message
    private String mAddress = null;

    /**
     * Chooses the Move label: move to phone for SIM messages, move to SIM card otherwise.
     */
    private boolean mIsSimSms = false;

    /**
     * Display text rebuilt by populateFields (optional subject line, then body); smiley spans and
     * keyword highlights are added to it before it is shown.
     */
    private SpannableStringBuilder tb = null;
    
    /**
     * Optional key_keywords extra; when present, PinYinUtil highlights those words in the shown
     * text.
     */
    private ArrayList<String> mKeywords = null;
    
    private ThemeManager mThemeManager = ThemeManager.getInstance();
    
    /**
     * Animation state for multi-frame GIFs. runGif is checked on every tick, so resetGifImage
     * stops the loop even if a tick is already queued.
     */
    private Handler mGifHandler = null;
    private Runnable mGifRunnable = null;
    private boolean runGif = false;

    private AvatarView mAvatarView;
    private LinearLayout mTitlePanel;
    /**
     * Title, screen and status-bar sizes feed the maximum height computed for image and video
     * previews in initMedia.
     */
    private int mTitlePanelHeight;
    private int mScreenHeight;
    private int mScreenWidth;
    private int mStatusBarHeight;

    private TextView mName;
    private TextView mNumber;

    private ImageButton mCall;
    
    /**
     * Field-initialised on the activity's thread, so the contact lookup result posted with
     * SET_TITLE_INFO is handled on the UI thread, where updateTitle may touch views.
     */
    private Handler getNameHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
                  case SET_TITLE_INFO:
                     ContactList contactList = (ContactList) msg.obj;
                     updateTitle(contactList);
                     break;
              default:
                  break;
             }
            super.handleMessage(msg);
        }
    };

    /**
     * Fills the title panel from the resolved contacts. Exactly one contact shows name, number and
     * call button; any other count, zero included, shows joined names with a recipient count.
     */
    private void updateTitle(ContactList list) {
        String title;
        String subTitle = null;
        int cnt = list.size();
        switch (cnt) {

        default:
            title = list.formatNames(", ");
            // The count comes from splitting mAddress by commas, not from the list size; e.g.
            // mAddress "111,222,333" gives cnt 3 for the plural string. mAddress must be non-null
            // here.
            String[] addr = mAddress.split(",");
            cnt = addr.length;
            subTitle = getResources().getQuantityString(R.plurals.recipient_count, cnt, Integer.valueOf(cnt));
            mCall.setVisibility(View.GONE);
            mAvatarView.setImageDrawable(mThemeManager.getThemeDrawable("receiver_picture_detail"));
            break;
        case 1:
            // When no name is resolved the name equals the number, and the subtitle stays null, so
            // the number row is hidden below.
            title = list.get(0).getName();
            String number = list.get(0).getNumber();
            if (!title.equals(number)){
                subTitle = PhoneNumberUtils.formatNumber(number);
            }
            mCall.setVisibility(View.VISIBLE);
            // With a single element this is the same contact as list.get(0).
            Contact c = list.get(list.size() - 1);
            // The avatar badge is tied to the stored contact URI, or else to a lookup by email or
            // phone, depending on the form of mAddress.
            if (c.existsInDatabase()) {
                mAvatarView.assignContactUri(c.getUri());
            } else {
                if(TelephonyConstant.Mms.isEmailAddress(mAddress)){
                    mAvatarView.assignContactFromEmail(mAddress, true);
                } else {
                    mAvatarView.assignContactFromPhone(mAddress, true);
                }
            }
            // The bitmap is wrapped in a new BitmapDrawable built with this activity's resources,
            // which sets its density from them; without a photo the themed default picture is used
            // in either branch.
            BitmapDrawable image = (BitmapDrawable) list.getAvatar(null);
            if (image != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), image.getBitmap());

                mAvatarView.setImageDrawable(bd);
            } else {
                if (c.existsInDatabase()) {
                    mAvatarView.setImageDrawable(mThemeManager
                            .getThemeDrawable("receiver_picture_detail"));
                } else {
                    mAvatarView.setImageDrawable(mThemeManager
                            .getThemeDrawable("receiver_picture_detail"));
                }
            }

            break;
        }
        mName.setText(title);
        // An empty subtitle hides the number row instead of leaving a blank line.
        if (TextUtils.isEmpty(subTitle)) {
            mNumber.setVisibility(View.GONE);
        } else {
            mNumber.setVisibility(View.VISIBLE);
            mNumber.setText(subTitle);
        }
    }
    
    /**
     * Starts an off-thread name lookup for mAddress; the answer comes back to getNameHandler as
     * SET_TITLE_INFO, so the title updates some time after this returns.
     */
    private void setTitleContentForMessage() {
        MessageUtils.getContactNameByAddressInThread(this, mAddress, 3, getNameHandler, SET_TITLE_INFO);
    }
    
    private static final int SET_TITLE_INFO = 2;

	@Override
    public void onCreate(Bundle icicle) {
	    // The theme must be applied before super.onCreate and setContentView, or the layout would
	    // inflate with the old theme.
	    if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);// set theme onCreate
        }
        super.onCreate(icicle);
        mScaleDetector = new ScaleGestureDetector(this,
                new ScaleDetectorListener());
        // The action bar is hidden; the title panel in sms_view takes its place.
        getActionBar().hide();
        
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        
        setContentView(R.layout.sms_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        smsView = (ViewGroup) findViewById(R.id.sms_view_layout);
        mAvatarView = (AvatarView) findViewById(R.id.contact_badge);
        
        Intent intent = getIntent();

        // The data URI is read without a null check, and getAuthority is called on it below, so
        // the intent must carry one.
        mMessageUri = intent.getData();
        
        mKeywords = intent.getStringArrayListExtra("key_keywords");
        
        // Needs smsView already found, since every lookup in setupView goes through it.
        setupView();

        mContentResolver = getContentResolver();
        tb = new SpannableStringBuilder();
        // SIM messages may come with the "simsms" authority
        if ("simsms".equals(mMessageUri.getAuthority())) {
            mMessageUri = Uri.withAppendedPath(SimSms.CONTENT_URI, mMessageUri.getLastPathSegment());
            mIsSimSms = true;
        } else if (mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())) {
            // URIs already under SimSms.CONTENT_URI need no rewrite but are still flagged as SIM
            // messages.
            mIsSimSms = true;
        }

        mAddress = intent.getStringExtra("address");
        mMids = intent.getStringExtra("mids");
        // No query starts here; onResume starts the first one once the handler exists.
        mHandler = new MyQueryHandler(mContentResolver);
        // Index 0 of the returned pair is the height and index 1 the width.
        mScreenHeight = MessageUtils.getPhoneHeightAndWidth(this)[0];
        mScreenWidth = MessageUtils.getPhoneHeightAndWidth(this)[1];
        mStatusBarHeight = MessageUtils.getStatusBarHeight(this);
    }

    private class MyQueryHandler extends AsyncQueryHandler {
        public MyQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mCursor = cursor;
            populateFields();
            if (mFileUri == null) {
                SmileyParser parser = SmileyParser.getInstance();
                SpannableStringBuilder span = parser.addSmileySpans(tb);
                
                if(mKeywords!=null) {
                    PinYinUtil.doHighlight(span, mKeywords);
                }
                
                mMessageView.setText(span);
                mMessageView.setVisibility(View.VISIBLE);
            }
            setTitleContentForMessage();
            setBottomButtons();
            super.onQueryComplete(token, cookie, cursor);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // super.handleMessage must run for every message, because AsyncQueryHandler delivers
            // query results through it; skipping it would stop onQueryComplete.
            switch (msg.what) {
                case QUERT_DARA_ERROR: {
                    Toast.makeText(SmsActivity.this, getString(R.string.message_not_exist), 
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                // This class never posts FINISH_ACTIVITY itself. mHandler is handed to the
                // MessageUtils delete and move calls, and this case only closes the screen.
                case MessageUtils.FINISH_ACTIVITY:
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The first resume queries asynchronously; later resumes requery the cached cursor on the UI
     * thread and redo the same refresh as onQueryComplete, closing the screen when requery fails.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCursor == null) {
            mHandler.startQuery(0, null, mMessageUri, null, null, null, null);
        } else {
            boolean success = mCursor.requery();
            if (!success) {
                Log.e(TAG, "requery() error");
                finish();
            } else {
                populateFields();
                setTitleContentForMessage();
                if (mFileUri == null) {
                    SmileyParser parser = SmileyParser.getInstance();
                    SpannableStringBuilder span = parser.addSmileySpans(tb);
                    if(mKeywords!=null) {
                        PinYinUtil.doHighlight(span, mKeywords);
                    }
                    mMessageView.setText(span);
                    mMessageView.setVisibility(View.VISIBLE);
                }
                setBottomButtons();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending missing-message notice so it does not toast or finish while the screen
        // is in the background.
        mHandler.removeMessages(QUERT_DARA_ERROR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Panel heights are read at first focus, after layout has run, and kept from then on;
        // until then they count as zero.
        mHasFocus = hasFocus;
        if (mTitlePanelHeight == 0)
            mTitlePanelHeight = mTitlePanel.getHeight();//must after content set
        if (mBottomPanelHeight == 0)
            mBottomPanelHeight = findViewById(R.id.art_screen_bottom_custom).getHeight();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // The GIF loop is stopped before the cursor closes, so no frame is posted to a destroyed
        // activity.
        resetGifImage();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }


    /**
     * Does nothing for read rows (mRead 1). Otherwise it writes read=1 to the message URI, cancels
     * the notification with the given id and refreshes the unread indicator; populateFields
     * schedules it 300 ms after load through mHandler.
     */
    private void markAsRead() {
        //if the message is read, return
        if (mRead == 1) {
            return;
        }
        Uri uri = mMessageUri;

        Log.d(TAG, "BOX: " + mMessageBox);
        Log.d(TAG, "URI: " + uri.toString());
       
        ContentValues values = new ContentValues(1);
        values.put("read", Integer.valueOf(1));
        this.getContentResolver().update(uri, values, null, null);
        MessagingNotification.cancelNotification(this, 100123);

        MessagingNotification.updateNewMessageIndicator(this, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every open from a fresh requery, so items follow the row's
        // current state; returning false when there is no row keeps the menu from showing.
        menu.clear();

        if (mCursor != null) {
            boolean success = mCursor.requery();
            if (!success) {
                Log.e(TAG, "requery() error");
                finish();
                return false;
            }
        }
        if ((mCursor != null) && mCursor.moveToFirst()) {
            // Save contact and video call appear only for a single address (no comma) not yet in
            // contacts; video call also needs a non-email address and the video-call package
            // installed.
            if ((mAddress != null) && (mAddress.indexOf(',') == -1) &&
                    !MessageUtils.isNumberSavedInContact(this, mAddress)) {
                menu.add(0, MENU_SAVE_CONTACT, 0, R.string.menu_save_contact)
                .setIcon(R.drawable.art_toolbar_save);
                if(!TelephonyConstant.Mms.isEmailAddress(mAddress) && MessageUtils.isExistApp(this, "com.welrerio.videocall")) {
                    menu.add(0, VIDEO_CALL, 0, R.string.menu_video_call);
                }
            }
            menu.add(0, MENU_SHARE_MESSAGE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
            // Forward appears in the menu only for type 5, whose bottom panel has Resend and Edit
            // instead of Forward.
            if (mType == 5) {
                menu.add(0, MENU_FORWARD, 0, R.string.forward).setIcon(R.drawable.ic_menu_send);
            }
            // Move appears only for types other than 3, 4 and 6, with a SIM present, when
            // MessageUtils does not report a pure Android phone, and for a single recipient;
            // mAddress must be non-null at this check.
            if (mType != 3
                    && mType != 4
                    && mType != 6
                    && !MessageUtils.isPureAndroidPhone() && !MessageUtils.isNoSim(this) && !mAddress.contains(",")) {
                if (mIsSimSms) {
                    menu.add(0, MENU_MOVE_TO, 0, R.string.move_to_phone).setIcon(
                            R.drawable.art_toolbar_move);
                } else {
                    menu.add(0, MENU_MOVE_TO, 0, R.string.move_to_simcard).setIcon(
                            R.drawable.art_toolbar_move);
                }
            }

            // Add to calendar depends only on whether the calendar package is installed.
            if (MessageUtils.isExistApp(this, "com.welrerio.calendar")) {
                menu.add(0, MENU_ADDTO_CALENDAR, 0, R.string.add_to_calendar).setIcon(
                        R.drawable.art_add_to_callender);
            }
            // Set by populateFields whenever the status column is not -1.
            if(mDeliveryReport){
                menu.add(0, MENU_DELIVERY_REPORT, 0,
                        R.string.view_delivery_report).setIcon(R.drawable.art_toolbar_delivery_report);
            }
            return true;
        }

        return false;
    }

    /**
     * common view setup
     */
    private void setupView() {
        // The text view is themed here but filled only after the query, by onQueryComplete or
        // onResume.
        mMessageView = (TextView) smsView.findViewById(R.id.text);
        mMessageView.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));
        SpannableStringBuilder typeBuilder = new SpannableStringBuilder();
        formatHeaderLine(typeBuilder, R.string.TypeLabel, getString(R.string.TypeSms));

        // Views and themes are set up now; the bottom buttons get labels and listeners only later,
        // in setBottomButtons, once mStatus is known.
        initTitlePanel();

        initBottomButtons();
    }

    private void initTitlePanel() {
        mTitlePanel = (LinearLayout) smsView.findViewById(R.id.art_screen_title);
        mTitlePanel.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        mName = (TextView) smsView.findViewById(R.id.name);
        mNumber = (TextView) smsView.findViewById(R.id.number);
        int titleColor = mThemeManager.getActionBarTextColor();
        mName.setTextColor(titleColor);
        mNumber.setTextColor(titleColor);

        mCall = (ImageButton) smsView.findViewById(R.id.call);
        mCall.setImageDrawable(mThemeManager.getThemeDrawable("actionbar_call"));

        mCall.setBackgroundDrawable(mThemeManager.getThemeDrawable("actionbar_button_bg"));
        mCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dials mAddress directly. NEW_TASK is needed because the call is started from the
                // application context rather than the activity; updateTitle shows this button only
                // for a single contact.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mAddress));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }

    /**
     * Applies themed backgrounds to all three buttons and button text colors only when the theme
     * provides a list; labels and listeners are set later.
     */
    private void initBottomButtons() {
        mBottom = (LinearLayout) findViewById(R.id.art_screen_bottom_custom);
        mBottomButton1 = (Button) smsView.findViewById(R.id.bottom_button_1);
        mBottomButton2 = (Button) smsView.findViewById(R.id.bottom_button_2);
        mBottomButton3 = (Button) smsView.findViewById(R.id.bottom_button_3);
        mBottomButton1.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("art_screen_bottom_button"));
        mBottomButton2.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("art_screen_bottom_button"));
        mBottomButton3.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("art_screen_bottom_button"));
        ColorStateList colors = mThemeManager.getButtonTextColors();
        if (colors != null) {
            mBottomButton1.setTextColor(colors);
            mBottomButton2.setTextColor(colors);
            mBottomButton3.setTextColor(colors);
        }
        mBottomButton1.setVisibility(View.VISIBLE);
    }

    /**
     * Maps mStatus to buttons: received gives Reply, Forward, Delete; sent and sending give
     * Forward, Delete; failed gives Resend, Edit, Delete; security gives Delete only; UNKNOWN and
     * any other value hide the panel.
     */
    private void setBottomButtons() {

        boolean isFromSec = getIntent().getBooleanExtra("is_security", false);
        if (isFromSec)
            mStatus = STATUS_SECURITY;
        switch (mStatus) {
            case STATUS_RECEIVE:
                mBottomButton1.setOnClickListener(mReplyListener);
                mBottomButton1.setText(R.string.reply);
                mBottomButton1.setVisibility(View.VISIBLE);
                mBottomButton2.setOnClickListener(mEditOrFwListener);
                mBottomButton2.setText(R.string.forward);
                mBottomButton2.setVisibility(View.VISIBLE);
                mBottomButton3.setOnClickListener(mDeleteListener);
                mBottomButton3.setText(R.string.multi_del_delete);
                mBottomButton3.setVisibility(View.VISIBLE);
                break;
            case STATUS_SENT:
                // third button gone;
                mBottomButton3.setVisibility(View.GONE);
                mBottomButton1.setOnClickListener(mEditOrFwListener);
                mBottomButton1.setText(R.string.forward);
                mBottomButton1.setVisibility(View.VISIBLE);
                mBottomButton2.setOnClickListener(mDeleteListener);
                mBottomButton2.setText(R.string.multi_del_delete);
                mBottomButton2.setVisibility(View.VISIBLE);
                break;
            case UNKNOWN:
                mBottom.setVisibility(View.GONE);
                break;
            case STATUS_FAIL:
                mBottomButton1.setOnClickListener(mResendListener);
                mBottomButton1.setText(R.string.resend);
                mBottomButton1.setVisibility(View.VISIBLE);
                mBottomButton2.setOnClickListener(mEditOrFwListener);
                mBottomButton2.setText(R.string.edit);
                mBottomButton2.setVisibility(View.VISIBLE);
                mBottomButton3.setOnClickListener(mDeleteListener);
                mBottomButton3.setText(R.string.multi_del_delete);
                mBottomButton3.setVisibility(View.VISIBLE);
                break;
            case STATUS_SENDING:
                // third button gone;
                mBottomButton3.setVisibility(View.GONE);
                mBottomButton1.setOnClickListener(mEditOrFwListener);
                mBottomButton1.setText(R.string.forward);
                mBottomButton1.setVisibility(View.VISIBLE);
                mBottomButton2.setOnClickListener(mDeleteListener);
                mBottomButton2.setText(R.string.multi_del_delete);
                mBottomButton2.setVisibility(View.VISIBLE);
                break;
            case STATUS_SECURITY:
                // third button gone;
                mBottomButton3.setVisibility(View.GONE);
                mBottomButton2.setVisibility(View.GONE);
                mBottomButton1.setText(R.string.multi_del_delete);
                mBottomButton1.setVisibility(View.VISIBLE);
                mBottomButton1.setOnClickListener(mSecurityDelListener);
                break;
            default:
                mBottom.setVisibility(View.GONE);
                break;

        }
        
    }

    /**
     * Requeries because the cursor was deactivated after loading; resend needs the row positioned
     * to read its _id.
     */
    private OnClickListener mResendListener = new OnClickListener() {
        public void onClick(View v) {
            if (mCursor != null) {
                boolean success = mCursor.requery();
                if (!success) {
                    Log.e(TAG, "requery() error");
                    finish();
                    return;
                }
            }
            if((mCursor != null) && mCursor.moveToFirst()) {
                resend();
            }
        }
    };
    /**
     * Deletes from the secure box by the id in the original intent data, then finishes without
     * waiting for the delete result.
     */
    private OnClickListener mSecurityDelListener = new OnClickListener() {
        public void onClick(View v) {
            getContentResolver().delete(SecurityBoxProvider.CONTENT_URI,
                    "_id=?", new String[] { getIntent().getData().getLastPathSegment() });
            finish();
        }
    };

    /**
     * Same requery and row check as Resend before opening a reply.
     */
    private OnClickListener mReplyListener = new OnClickListener() {
        public void onClick(View v) {
            if (mCursor != null) {
                boolean success = mCursor.requery();
                if (!success) {
                    Log.e(TAG, "requery() error");
                    finish();
                    return;
                }
            }
            if((mCursor != null) && mCursor.moveToFirst()) {
                replySms();
            }
        }
    };

    /**
     * Picks the store code from the URI prefix: 2 for SIM, 4 for spam, 0 otherwise. It uses the
     * cached mMessageID, so no requery is needed, and passes mHandler so MessageUtils can post
     * FINISH_ACTIVITY.
     */
    private OnClickListener mDeleteListener = new OnClickListener() {
        public void onClick(View v) {
             int simId = 0;
             if(mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())) {
                 simId = 2;
             } else if(mMessageUri.toString().startsWith(SPAM.CONTENT_URI.toString())){
                 simId = 4;
             }
             MessageUtils.deleteSingleMessage(SmsActivity.this, simId, mMessageID, mMids, mHandler);
        }
    };

    /**
     * Shared by the Edit and Forward buttons: mStatus decides, edit for failed messages and
     * forward for every other state.
     */
    private OnClickListener mEditOrFwListener = new OnClickListener() {
        public void onClick(View v) {
            if (mCursor != null) {
                boolean success = mCursor.requery();
                if (!success) {
                    Log.e(TAG, "requery() error");
                    finish();
                    return;
                }
            }
            
            if((mCursor != null) && mCursor.moveToFirst()) {
                if (mStatus == STATUS_FAIL) {
                    edit();
                } else {
                    forwardSms();
                }
            }
        }
    };

    /**
     * Opens the composer on the failed message. The address prefers mAddress with semicolons
     * turned into commas, e.g. "111;222" becomes "111,222", and falls back to the row's address;
     * msg_type is 2 for SIM URIs and 0 otherwise. This screen then closes.
     */
    private void edit() {

        String to = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
        String body = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.setAction("android.intent.action.EDIT");
        intent.setData(mMessageUri);
        if(mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())){
            intent.putExtra("msg_type", 2);
        } else {
            intent.putExtra("msg_type", 0);
        }
        intent.putExtra("address", 
                mAddress == null ? to : mAddress.replaceAll(";", ","));
        intent.putExtra("sms_body", body);
        startActivity(intent);
        finish();
    }

    /**
     * Retries sending by row _id, with 2 for SIM URIs and 0 otherwise, and then closes the screen.
     */
    private void resend() {
        long msg_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
        if(mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())){
            MessageUtils.retryToSendMessage(this, 2, msg_id);
        } else {
            MessageUtils.retryToSendMessage(this, 0, msg_id);
        }
        finish();
    }

    /**
     * Appends the label text, one space and the value as plain text; e.g. label "L" and value "Hi"
     * add "L Hi".
     */
    private void formatHeaderLine(SpannableStringBuilder builder, int labelId,
            String value) {
        StringBuilder buffer = new StringBuilder();
        // just use the string as if format had been resolved
        buffer.append(getText(labelId));
        buffer.append(' ');
        buffer.append(value);
        SpannableString spannableText = new SpannableString(buffer.toString());
        builder.append(spannableText);
    }

    /**
     * Hands the message URI to whatever activity handles the reply action; this screen stays open.
     */
    private void replySms() {
        Intent intent = new Intent("android.intent.action.SMS_REPLY_ACTION");
        intent.setData(mMessageUri);
        startActivity(intent);
    }

    /**
     * Every item first requeries and reads address, thread id, _id and body from the row, even
     * items that use none of them; with no row nothing is dispatched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mCursor != null) {
            boolean success = mCursor.requery();
            if (!success) {
                Log.e(TAG, "requery() error");
                finish();
                return false;
            }
        }
        if ((mCursor != null) && mCursor.moveToFirst()) {
            String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
            long threadId = -1L;
            // Rows under the Sms content URI carry their own thread_id; others get one looked up
            // or created from mAddress split by commas, and the value stays -1 when mAddress is
            // null.
            if (mMessageUri.toString().startsWith(TelephonyConstant.Sms.CONTENT_URI.toString())) {
                threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow("thread_id"));
            } else {
                if (mAddress != null)
                    threadId = MessageUtils.getOrCreateAndroidThreadId(this, mAddress.split(","));
            }

            long msg_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
            String body = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));

            switch (item.getItemId()) {
                case MENU_ADDTO_CALENDAR:
                    // Opens the calendar event editor by explicit component with the message body
                    // as description.
                    Intent aIntent =  new Intent("com.welrerio.action.CREATE_CALENDAR");
                    aIntent.setClassName("com.android.calendar",
                            "com.android.calendar.EditEvent");
                    aIntent.putExtra("description", body);
                    startActivity(aIntent);
                    break;
                case MENU_CALL_BACK:
                    try {
                        // Dials the row's address. A missing dialer shows app_not_exists with %s
                        // replaced by the phone package name string.
                        Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                                + address));
                        startActivity(intentCallBack);
                    } catch (ActivityNotFoundException e) {
                        String exist = getResources().getString(R.string.app_not_exists);
                        String str = getResources().getString(R.string.phone_pkg_name);
                        Toast.makeText(this, exist.replace("%s", str),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    break;
                case MENU_CALL:
                    try {
                        Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                                + address));
                        startActivity(intentCall);
                    } catch (ActivityNotFoundException e) {
                        String exist = getResources().getString(R.string.app_not_exists);
                        String str = getResources().getString(R.string.phone_pkg_name);
                        Toast.makeText(this, exist.replace("%s", str),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    break;
                case VIDEO_CALL: {
                    // Checks again for a single non-email recipient and the installed video-call
                    // package before launching it with the current address.
                    if(!(TelephonyConstant.Mms.isEmailAddress(mAddress) || mAddress.contains(","))
                            && MessageUtils.isExistApp(this, "com.welrerio.videocall")) {
                        try {
                            Intent videoCallBack = new Intent("com.welrerio.videocall.action.LaunchVideoCallScreen");
                            videoCallBack.addCategory(Intent.CATEGORY_DEFAULT);
                            videoCallBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            videoCallBack.putExtra("IsCallOrAnswer", true);
                            videoCallBack.putExtra("LaunchMode", 1);
                            videoCallBack.putExtra("call_number_key", mAddress);

                            startActivity(videoCallBack);
                        } catch (ActivityNotFoundException e) {
                            String exist = getResources().getString(R.string.app_not_exists);
                            String str = getResources().getString(R.string.phone_pkg_name);
                            Toast.makeText(this, exist.replace("%s", str),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    break;
                }
                case MENU_SAVE_CONTACT: {
                    // Uses the address from the row, not mAddress.
                    MessageUtils.saveContact(this,address);
                    break;
                }
                case MENU_MOVE_TO: {
                    // Store code 2 for SIM URIs and 0 otherwise. mShowToast is handed over as the
                    // runnable MessageUtils runs after the move, and mHandler can receive
                    // FINISH_ACTIVITY.
                    int simId = 0;
                    if(mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())) {
                        simId = 2;
                    }
                    MessageUtils.moveSingleMessage(SmsActivity.this, simId, mMessageUri, mHandler, mShowToast);
                    break;
                }
                case MENU_FORWARD: {
                    forwardSms();
                    break;
                }
                case MENU_DELETE: {
                    MessageUtils.deleteSingleMessage(this, 0, msg_id, mHandler);
                    break;
                }
                case MENU_DELIVERY_REPORT: {
                    // For several recipients the report gets the thread id and an Sms URI built
                    // from column 0 of the row; for one recipient it gets mMessageID. message_type
                    // is 0 in both cases.
                    Intent intent = new Intent(this, DeliveryReportActivity.class);
                    if((mAddress != null) && (mAddress.indexOf(",") != -1)){
                        intent.putExtra("thread_id", threadId);
                        Uri uri= ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, mCursor.getInt(0));
                        intent.putExtra("message_uri", uri);
                     } else {
                         intent.putExtra("message_id", mMessageID);
                     }
                    intent.putExtra("message_type", 0);
                    startActivity(intent);
                    break;
                }
                case MENU_REPLY: {
                    replySms();
                    break;
                }
                // Same store selection and closing as resend().
                case MENU_RESEND: {
                    if(mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())){
                        MessageUtils.retryToSendMessage(this, 2, msg_id);
                    } else {
                        MessageUtils.retryToSendMessage(this, 0, msg_id);
                    }
                    finish();
                    break;
                }
                case MENU_EDIT: {
                    // Same composer hand-off as edit(), using the address read for this item as
                    // fallback.
                    Intent intent = new Intent(this, ComposeActivity.class);
                    intent.setAction("android.intent.action.EDIT");
                    intent.setData(mMessageUri);
                    if (mMessageUri.toString().startsWith(SimSms.CONTENT_URI.toString())) {
                        intent.putExtra("msg_type", 2);
                    } else {
                        intent.putExtra("msg_type", 0);
                    }
                    intent.putExtra("address", 
                            mAddress == null ? address : mAddress.replaceAll(";", ","));
                    intent.putExtra("sms_body", body);
                    startActivity(intent);
                    finish();
                    break;
                }
                case MENU_SHARE_MESSAGE:
                    // Shares the body as plain text through a chooser; a toast covers the case
                    // where no activity can be started.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, this.getText(R.string.share_message));
                    intent.putExtra(Intent.EXTRA_TEXT, mCursor.getString(mCursor
                            .getColumnIndex("body")));
                    CharSequence chooseTitle = getText(R.string.menu_share);
                    Intent chooseIntent = Intent.createChooser(intent, chooseTitle);
                    try {
                        this.startActivity(chooseIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, R.string.share_message_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }
        return false;
    }

    /**
     * Opens the composer with the forward action and the message URI; this screen stays in the
     * back stack.
     */
    private void forwardSms() {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.setAction("android.intent.action.SMS_FORWARD_ACTION");
        intent.setData(mMessageUri);

        startActivity(intent);
    }

    /**
     * Set by initMedia when the summary table has a file_uri for this message; once non-null, the
     * text body is no longer put into mMessageView.
     */
    private Uri mFileUri  = null;

    /**
     * Reads the first summary row with type 0 whose mid equals the last path segment of
     * mMessageUri, and shows a view that matches its MIME type. Nothing is shown when the row or
     * file_uri is missing.
     */
    private void initMedia() {
        String _id = mMessageUri.getLastPathSegment();
        String where = "type = 0 AND mid = ?";
        Cursor c = getContentResolver().query(MessageSummary.CONTENT_URI, new String[]{"file_uri", "mimetype"},
                where, new String[] { _id }, null);
        try {
            if (c != null && c.moveToFirst()) {
                String file_uri = c.getString(c.getColumnIndexOrThrow("file_uri"));
                if(!TextUtils.isEmpty(file_uri)) {
                    String name = file_uri.substring(file_uri.lastIndexOf("/")+1);
                    mFileUri = Uri.parse(file_uri);
                    String mimeType = c.getString(c.getColumnIndexOrThrow("mimetype"));
                    if(ContentType.isImageType(mimeType)) {
                        ImageView image = (ImageView) findViewById(R.id.ip_sms_image);
                        // The preview height cap is the screen minus title, bottom panel, status
                        // bar and a 25 px margin; e.g. 1920 - 144 - 120 - 72 - 25 = 1559 px.
                        // Heights not yet measured count as zero.
                        int displayMaxHeight = mScreenHeight - mTitlePanelHeight
                                - mBottomPanelHeight - mStatusBarHeight
                                - 25;
                        
                        image.setMaxHeight(displayMaxHeight);
                        image.setMaxWidth(mScreenWidth);
                        image.setAdjustViewBounds(true);
                        image.setVisibility(View.VISIBLE);
                        
                        // A null result shows the missing-thumbnail drawable, while click and
                        // long-click handlers are still installed.
                        Bitmap b = MessageUtils.createThumbnailFromUri(this, mFileUri, 250000);
                        if(b == null) {
                            image.setImageResource(R.drawable.ic_missing_thumbnail_picture);
                        } else{
                            image.setImageBitmap(b);
                        }
                        setOnLongClickListener(image,mFileUri,mimeType,name);
                        setOnClickListener(image,mFileUri,mimeType,name);
                        // GIFs first get the static thumbnail, and setGifImage then replaces it
                        // with decoded frames.
                        if ("image/gif".equals(mimeType)) {
                            setGifImage(image, mFileUri);
                        }
                    }else if(ContentType.isAudioType(mimeType)) {
                        View audioView = findViewById(R.id.ip_sms_attachment);
                        audioView.setVisibility(View.VISIBLE);
                        ImageView audioDrawable = (ImageView)findViewById(R.id.ip_sms_attachment_image);
                        TextView audioName = (TextView)findViewById(R.id.ip_sms_attachment_name);
                        audioName.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
                        audioName.setText(name);
                        Drawable d;
                        // Walkie-talkie audio, as MessageUtils classifies the MIME type, gets its
                        // own icon; other audio gets the generic one.
                        if(MessageUtils.isWalkieTalkieMessage(mimeType)){
                            d = getResources().getDrawable(R.drawable.walkie_talkie);
                        } else {
                            d = getResources().getDrawable(R.drawable.msg_item_audio_icon);
                        }
                        audioDrawable.setImageDrawable(d);
                        setOnLongClickListener(audioView,mFileUri,mimeType,name);
                        setOnClickListener(audioView,mFileUri,mimeType,name);
                    }else if(ContentType.isVideoType(mimeType)) {
                        View videoView = findViewById(R.id.ip_sms_video);
                        videoView.setVisibility(View.VISIBLE);
                        ImageView videoImage = (ImageView) findViewById(R.id.ip_sms_video_image);
                        int displayMaxHeight = mScreenHeight - mTitlePanelHeight
                                - mBottomPanelHeight - mStatusBarHeight
                                - 25;
                        videoImage.setMaxHeight(displayMaxHeight);
                        videoImage.setMaxWidth(mScreenWidth);
                        videoImage.setAdjustViewBounds(true);
                        
                        // A frame captured from the video is scaled by 1.5; a null or recycled
                        // result falls back to a placeholder with no background.
                        Bitmap bitmap = MessageUtils.resizeBitmapByScale(MessageUtils
                                .captureFrameFromVideo(this, mFileUri), 1.5f);
                        if (bitmap == null || bitmap.isRecycled()) {
                            videoImage.setImageResource(R.drawable.art_message_mms_move);
                            videoImage.setBackgroundDrawable(null);
                        } else {
                            videoImage.setImageBitmap(bitmap);
                        }
                        setOnLongClickListener(videoView,mFileUri,mimeType,name);
                        setOnClickListener(videoView,mFileUri,mimeType,name);
                    }else if(ContentType.isVCardType(mimeType)) {
                        // vCards reuse the same attachment row views as audio, with a vCard icon.
                        View vCardView = findViewById(R.id.ip_sms_attachment);
                        vCardView.setVisibility(View.VISIBLE);
                        ImageView vCardDrawable = (ImageView)findViewById(R.id.ip_sms_attachment_image);
                        TextView audioName = (TextView)findViewById(R.id.ip_sms_attachment_name);
                        audioName.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
                        audioName.setText(name);
                        vCardDrawable.setImageDrawable(getResources().getDrawable(R.drawable.vcard_icon));
                        setOnLongClickListener(vCardView,mFileUri,mimeType,name);
                        setOnClickListener(vCardView,mFileUri,mimeType,name);
                    }
                }
            }
        } finally {
            // The summary cursor is closed even when setting up the views throws.
            if (c != null)
                c.close();
        }
    }

    /**
     * Loads the row into fields and the display buffer. initMedia runs before the row check, so a
     * message row that is missing still gets its attachment looked up.
     */
    private void populateFields() {
        if (mMessageUri == null) {
            Log.e(TAG, "mMessageUri is null! ");
            return;
        }

        initMedia();
        //message may be deleted
        if ((mCursor != null) && mCursor.moveToFirst()) {
            // Cleared each time, since this runs again on every resume and would otherwise append
            // the text twice.
            tb.clear();
            mMessageID = mCursor.getLong(mCursor.getColumnIndex("_id"));
            mRead = mCursor.getInt(mCursor.getColumnIndexOrThrow("read"));

            mDeliveryReport = mCursor.getLong(mCursor.getColumnIndexOrThrow("status")) != -1L;

            String body_tmp = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));

            mType = mCursor.getInt(mCursor.getColumnIndexOrThrow("type"));
            // Types map to states: 1 received, 2 sent, 5 failed, 4 and 6 sending; other types on
            // spam URIs count as sending, else UNKNOWN. Type 3 opens the composer and finishes,
            // but the rest of this method still runs.
            switch (mType) {
                case 3: {
                    // draft: open it in the composer
                    mStatus = UNKNOWN;
                    if(TextUtils.isEmpty(mAddress)){
                        mAddress = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
                    }
                    Intent intent = new Intent(this, ComposeActivity.class);
                    intent.putExtra("msg_uri", mMessageUri);
                    intent.putExtra("load_from_draft", true);
                    if (!TextUtils.isEmpty(body_tmp)) {
                        intent.putExtra("sms_body", body_tmp);
                    }
                    if (mAddress != null) {
                        // Semicolon-separated addresses are passed to the composer with commas.
                        intent.putExtra("address", mAddress.replace(';', ','));
                    }
                    startActivity(intent);
                    finish();
                    break;
                }
                case 1: {
                    mStatus = STATUS_RECEIVE;
                    break;
                }
                case 5: {
                    mStatus = STATUS_FAIL;
                    break;
                }
                case 2: {
                    mStatus = STATUS_SENT;
                    break;
                }
                case 6:
                case 4: {
                    mStatus = STATUS_SENDING;
                    break;
                }
                default:
                    if (mMessageUri.toString().startsWith(SPAM.CONTENT_URI.toString())) {
                        mStatus = STATUS_SENDING;
                    } else {
                        mStatus = UNKNOWN;
                    }
                    break;
            }
            // An address from the intent extra wins; the row's address is used only when no extra
            // was given.
            mAddress = mAddress == null ? mCursor.getString(mCursor.getColumnIndexOrThrow("address")) : mAddress;

            String subject = mCursor.getString(mCursor.getColumnIndexOrThrow("subject"));

            // A subject becomes its own line before the body; e.g. subject "Hi" and body "See you"
            // give the labelled subject, a newline, then "See you".
            if (!TextUtils.isEmpty(subject)) {
                formatHeaderLine(tb, R.string.SubjectLabel, subject);
                tb.append("\n");
            }
            if (!TextUtils.isEmpty(body_tmp)) {
                tb.append(body_tmp);
            }
            // Releases the cursor's data until the next requery, which is why later readers
            // requery first.
            mCursor.deactivate();

            String address = mAddress;
            if (address != null) {
                address.replace(",", ";");
            }
            // Unread rows are marked read 300 ms later through mHandler, on the UI thread.
            if (mRead == 0) {
                Runnable runMarkAsRead = new Runnable() {
                    public void run() {
                        markAsRead();
                    }
                };
                mHandler.postDelayed(runMarkAsRead, 300L);
            }
        } else {
            // Sent to mHandler, whose handleMessage shows a toast and finishes.
            Message message = new Message();
            message.what = QUERT_DARA_ERROR;
            mHandler.sendMessage(message);
            Log.w(TAG, "Message invalid: " + mMessageUri);
        }
    }
    
    /**
     * Refreshes the notification, requeries the cursor (only logging a failure) and closes the
     * screen unless it is already finishing.
     */
    private final Runnable mShowToast = new Runnable() {
        public void run() {
            MessageUtils.updateNotification(SmsActivity.this);
            if (mCursor != null) {
                boolean success = mCursor.requery();
                if (!success) {
                    Log.w(TAG, "requery() Fail");
                }
            }
            if (!isFinishing()) {
                finish(); 
            }
        }
    };

    /**
     * On long click it installs a context-menu listener on the view and opens the menu, offering
     * open and save for the captured URI, MIME type and file name; the long click counts as
     * handled only when showContextMenu returns true.
     */
    private void setOnLongClickListener(View view,final Uri data,final String mime,final String filename){
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenuInfo menuInfo) {
                        menu.clear();
                        MenuItem.OnMenuItemClickListener menuItemListener =
                                new MenuItem.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case OPEN_ATTACHMENT:
                                                MessageUtils.openAttachment(SmsActivity.this, data, mime);
                                                break;
                                            case SAVE_ATTACHMENT:
                                                saveAttachment(data,filename,mime);
                                                break;
                                            default:
                                                break;
                                        }
                                        return true;
                                    }
                                };
                                menu.add(0, OPEN_ATTACHMENT, 0, R.string.menu_open_attachment)
                                        .setOnMenuItemClickListener(menuItemListener);
                                menu.add(0, SAVE_ATTACHMENT, 0, R.string.menu_save_attachment)
                                        .setOnMenuItemClickListener(menuItemListener);
                    }
                });
                return v.showContextMenu();
            }
        });
    }

    /**
     * A tap opens the attachment with its MIME type through MessageUtils.
     */
    private void setOnClickListener(View view, final Uri data,final String mime, final String filename) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.openAttachment(SmsActivity.this, data, mime);
            }
        });
    }
    
    /**
     * Callers pass the MIME type as extension. A failed save is only logged, and the user sees no
     * message.
     */
    private void saveAttachment(Uri uri,String filename,String extension) {
        try {
            MessageUtils.saveAttachment(this, filename, uri, extension);
        } catch (Exception e) {
            Log.e(TAG, "Can NOT save attachment!!!", e);
        }
    }

    /**
     * Decodes the GIF through TypegifOpenHelper. With more than one frame, a loop shows the next
     * frame and reposts after the frame delay, or 100 ms when that delay is 0; a single frame is
     * shown once. The stream is closed after read returns, so later frames come from the helper.
     */
    private void setGifImage(final ImageView mImageView, final Uri image) {
        if(mImageView == null) return;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(image);
            final TypegifOpenHelper gifOpenHelper = new TypegifOpenHelper();
            gifOpenHelper.read(is);
            if (gifOpenHelper.getFrameCount() > 1) {
                // Stops any earlier animation first, so only one runnable ever drives the view.
                resetGifImage();
                runGif = true;
                mGifHandler = new Handler();
                mGifRunnable = new Runnable() {
                    public void run() {
                        if (runGif) {
                            Bitmap gifBitmap = gifOpenHelper.nextBitmap();
                            mImageView.setImageBitmap(gifBitmap);
                            if (gifOpenHelper.nextDelay() != 0) {
                                mGifHandler.postDelayed(this, gifOpenHelper.nextDelay());
                            } else {
                                mGifHandler.postDelayed(this, 100L);
                            }
                        }
                    }
                };

                mGifHandler.post(mGifRunnable);
            } else {
                Bitmap staticGifBitmap = gifOpenHelper.nextBitmap();
                mImageView.setImageBitmap(staticGifBitmap);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Can NOT present GIF image: " + image, ex);
            // On any decode failure the loop state is cleared, leaving the static thumbnail in
            // place.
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

    /**
     * Clearing runGif stops a tick that is already queued; the method may be called when no
     * animation exists.
     */
    private void resetGifImage() {
        runGif = false;
        if (mGifHandler != null)
            mGifHandler.removeCallbacks(mGifRunnable);
        mGifHandler = null;
        mGifRunnable = null;
    }

    public TextView getMessageView() {
        return  mMessageView;
    }

    /**
     * The call key dials the message's single address, taken from mAddress or otherwise from the
     * row, and returns true only when it dials. Several addresses, e.g. "111;222" split into two,
     * are logged and passed to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL: {
                String addr = null;
                if (mAddress != null) {
                    addr = mAddress;
                } else {
                    if (mCursor != null) {
                        boolean success = mCursor.requery();
                        if (!success) {
                            Log.e(TAG, "requery() error");
                            finish();
                            return false;
                        }
                        if (!mCursor.moveToFirst()) {
                            break;
                        }
                        addr = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
                    } else {
                        Log.w(TAG, "mCursor is null");
                        break;
                    }
                }
                if (addr == null) {
                    Log.e(TAG, "addr is null");
                    break;
                }
                String[] address = addr.replace(";", ",").split(",");
                if ((address != null) && (address.length <= 1)) {
                    Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                            + address[0]));
                    startActivity(intentCallBack);
                } else {
                    Log.e(TAG, "address is null or has multiple addresses");
                    break;
                }
                return true;
            }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The scale detector sees every event first. When a second pointer goes down, events pass on
     * as ACTION_CANCEL so views do not treat a pinch as a tap or scroll; without focus all events
     * are swallowed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mHasFocus) {
            mScaleDetector.onTouchEvent(ev);
            int action = (ev.getAction() & MotionEvent.ACTION_MASK);
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                mTouchMode = 2;
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                mTouchMode = 1;
            }

            if (mTouchMode == 2) {
                ev.setAction(MotionEvent.ACTION_CANCEL);
                return super.dispatchTouchEvent(ev);
            }
            
            try {
                // A tap on a link with no handling app throws ActivityNotFoundException here; it
                // becomes a toast instead of a crash.
                return super.dispatchTouchEvent(ev);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.some_app_not_exists, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    private class ScaleDetectorListener implements
            ScaleGestureDetector.OnScaleGestureListener {
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mTouchMode = 2;
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            mTouchMode = 1;
        }

        /**
         * Changes text size by 1 px per event within 20 to 60 px, skipping steps where
         * oldscale/scale lies within 1% of 1. E.g. oldscale 1.005 and scale 1.0 give 1.005, so the
         * step is skipped; scale 1.2 after 1.0 gives 0.833, so the text grows.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            boolean isDispatchEvent = true;
            float textSize = mMessageView.getTextSize();
            float scale = detector.getScaleFactor();
            if (scale != 0) {
                float div_scale = oldscale / scale;
                if ((1.0F - div_scale > 0.0F) && (1.0F - div_scale < 0.01F))
                    isDispatchEvent = false;
                if ((div_scale - 1.0F > 0.0F) && (div_scale - 1.0F < 0.01F)) {
                    isDispatchEvent = false;
                }
                if ((isDispatchEvent) && (detector.getScaleFactor() != 0.0F)) {
                    if (detector.getScaleFactor() > 1.0F) {
                        if (textSize < 60.0F) {
                            mMessageView.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    1.0F + textSize);
                        }
                    } else if ((detector.getScaleFactor() < 1.0F)
                            && (textSize > 20.0F)) {
                        mMessageView.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                textSize - 1.0F);
                    }
                }
            }
            // Saved on every call, including skipped ones. Because it starts at 0, the first ratio
            // is 0 and the first step is always applied.
            oldscale = detector.getScaleFactor();
            return true;
        }
    }
}
