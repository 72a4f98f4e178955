/*
 * Shows one stored text message full screen. It loads the row named by the intent's data URI,
 * builds the body (subject line, smiley spans, search-keyword highlighting), previews any attached
 * file by MIME type, and fills the title bar from a background contact lookup. On the first resume
 * a delayed query goes through MyQueryHandler, and onQueryComplete stores the cursor, runs
 * populateFields and then setBottomButtons; later resumes requery the same cursor and repeat those
 * steps inline. populateFields sets mStatus and mFileUri, which decide the bottom buttons, so it
 * must run before setBottomButtons. Pinch gestures resize the body text and cancel ordinary touch
 * handling while two fingers are down.
 */
package com.welrerio.richmessage.xmessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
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
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.ComposeMessageActivity;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.ui.highlight.PinYinUtil;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.util.TypegifOpenHelper;
import com.welrerio.richmessage.view.AvatarView;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImActivity extends Activity {
    private static final String TAG = "ImActivity";

    private Button mBottomButton1 = null;
    private Button mBottomButton2 = null;
    private Button mBottomButton3 = null;
    private LinearLayout mBottom = null;
    private Handler mGifHandler = null;
    private Runnable mGifRunnable = null;
    /**
     * Cleared by resetGifImage. The frame runnable checks it before drawing and rescheduling, so a
     * callback that is already queued stops without posting another.
     */
    private boolean runGif = false;

    private Uri mFileUri = null; // attachment file uri
    private TextView mMessageView; // message body
    /**
     * Starts at 1 so markAsRead does nothing until populateFields has read the real "read" column
     * from the row.
     */
    private int mRead = 1;
    private MyQueryHandler mHandler;
    public static final int MENU_SAVE_CONTACT = 1;
    /**
     * Row _id from the "_id" column, used by the delete and resend actions.
     */
    private long mMessageID; 
    /**
     * Set only in onQueryComplete, so it is null until the first query returns; most handlers test
     * it before requerying. Closed in onDestroy.
     */
    private Cursor mCursor;
    private ContentResolver mContentResolver;
    private Uri mMessageUri;
    /**
     * Raw "type" column value that populateFields maps onto one of the STATUS_ constants.
     */
    private int mType;
    private String mMime;
    private int mMessageBox;
    /**
     * Set by saveAttachment and read, then cleared, when a REQUEST_CODE_PICK_FOLDER result arrives
     * in onActivityResult.
     */
    private Uri mAttachUri;
    /**
     * Scale factor from the previous onScale call, compared with the next factor to skip
     * near-identical steps; it starts at 0.
     */
    private float oldscale = 0;
    // 1: normal touch, 2: pinch zoom in progress
    private int mTouchMode = 1;
    private ScaleGestureDetector mScaleDetector;

    private LinearLayout mImViewLayout = null;
    private LinearLayout mTitlePanel;
    /**
     * Measured lazily in onWindowFocusChanged, where 0 means not yet measured. It is subtracted
     * from the screen height when sizing image and video previews.
     */
    private int mTitlePanelHeight;
    
    private AvatarView mAvatarView;
    private TextView mName;
    private TextView mNumber;
    private ImageButton mCall;

    private static final int SET_TITLE_INFO = 0;
    private static final int QUERT_DARA_ERROR = 3;
    /**
     * Holds one of the STATUS_ constants or 0; setBottomButtons hides the whole bottom bar for 0.
     */
    private int mStatus = 0;
    /**
     * Taken from the "address" extra, or from the cursor's address column when the extra is
     * missing. It may list several addresses separated by ';' or ','.
     */
    private String mAddress = null;
    /**
     * Cleared and rebuilt by populateFields on every load; smiley spans and highlights are applied
     * to a copy returned by the parser.
     */
    private SpannableStringBuilder mTb = null;
    // highlight keywords coming from SmartSearch
    private ArrayList<String> mKeywords = null;
    private ThemeManager mThemeManager = null;

    private static final int STATUS_SENT = 1;
    private static final int STATUS_RECEIVE = 2;
    private static final int STATUS_SENDING = 3;
    private static final int STATUS_FAIL = 4;
    private static final int STATUS_SECURITY = 5;

    /**
     * Comes from the "mids" extra and is only passed on to the delete helper.
     */
    private String mMids;
    private static final int REQUEST_CODE_PICK_FOLDER = 201;
    
    private static final int OPEN_ATTACHMENT = 23;
    private static final int SAVE_ATTACHMENT = 24;
    private static final int VIDEO_CALL = 25;

	private int mStatusBarHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mBottomPanelHeight;
	/**
	 * While false, dispatchTouchEvent swallows every touch event.
	 */
	private boolean mHasFocus;
	
	/**
	 * Created in a field initializer, so the Handler binds to the activity's main thread. That
	 * lets the background lookup hand its ContactList back here with SET_TITLE_INFO for view
	 * updates.
	 */
	private Handler getNameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_TITLE_INFO:
				ContactList contacts = (ContactList) msg.obj;
				updateTitle(contacts);
				break;
			}
			super.handleMessage(msg);
		}
	};

    /**
     * Deletes the security-box row whose _id is the last path segment of the intent's data URI,
     * then closes the screen.
     */
    private View.OnClickListener mSecurityDelListener = new View.OnClickListener() {
        public void onClick(View v) {
            getContentResolver().delete(SecurityBoxProvider.CONTENT_URI, "_id=?",
                    new String[] { getIntent().getData().getLastPathSegment() });
            finish();
        }
    };

    /**
     * Requeries so the reply uses the current row; moveToFirst skips the reply when the message no
     * longer exists.
     */
    private View.OnClickListener mReplyListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mCursor != null) {
                mCursor.requery();
            }
            if (mCursor != null && mCursor.moveToFirst()) {
                replySms();
            }
        }
    };

    /**
     * mHandler goes to the delete helper along with the id and mids; MyQueryHandler.handleMessage
     * finishes the activity when it receives message 2011.
     */
    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            int type = 3;
            MessageUtils.deleteSingleMessage(ImActivity.this, type, mMessageID, mMids,
                    mHandler);
        }
    };

    /**
     * Same requery-then-check pattern as reply. forwardIm itself does nothing when the message has
     * an attachment.
     */
    private View.OnClickListener mFwListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mCursor != null) {
                mCursor.requery();
            }
            if (mCursor != null && mCursor.moveToFirst()) {
                forwardIm();
            }
        }
    };

    /**
     * Unlike reply and forward, a failed requery here logs and finishes the activity instead of
     * silently doing nothing.
     */
    private View.OnClickListener mResendListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mCursor != null) {
                boolean success = mCursor.requery();
                if (!success) {
                    Log.e(TAG, "requery() error");
                    finish();
                    return;
                }
            }
            if (mCursor != null && mCursor.moveToFirst()) {
                resend();
            }
        }
    };
    
    /**
     * Picks the layout by contact count. With three contacts the default branch joins the names
     * with ", ", shows the plural recipient-count string for 3, hides the call button and uses the
     * group avatar. A count of 0 also takes the default branch. With one contact, the number line
     * appears only when the name differs from the number, so an unsaved number whose name equals
     * the number shows just one line.
     */
    private void updateTitle(ContactList contacts) {
        String nameString = "";
        String numberString = null;
        int cnt = contacts.size();
        switch (cnt) {
            default:
                nameString = contacts.formatNames(", ");
                numberString = getResources().getQuantityString(R.plurals.recipient_count, cnt,
                        cnt);
                mCall.setVisibility(View.GONE);
                mAvatarView.setImageDrawable(getResources().getDrawable(
                        R.drawable.receiver_picture_detail));
                mAvatarView.setContactGroupAddresses(mAddress);
                
                break;
            case 1:
                nameString = contacts.get(0).getName();
                String number = contacts.get(0).getNumber();
                if (!nameString.equals(number)) {
                    numberString = PhoneNumberUtils.formatNumber(number);
                }
                // Only makes the call button visible; this branch never hides it, so its
                // visibility for email contacts comes from its earlier state.
                if (!contacts.get(0).isEmail()) {
                    mCall.setVisibility(View.VISIBLE);
                }

                // With exactly one contact, size() - 1 is index 0. If that contact is not saved,
                // the avatar is bound from mAddress as an email or a phone number.
                Contact aContact = contacts.get(contacts.size() - 1);
                if (aContact.existsInDatabase()) {
                    mAvatarView.assignContactUri(aContact.getUri());
                } else if (TelephonyConstant.Mms.isEmailAddress(mAddress)) {
                    mAvatarView.assignContactFromEmail(mAddress, true);
                } else {
                    mAvatarView.assignContactFromPhone(mAddress, true);
                }
                
                Drawable avatarDrawable = contacts.getAvatar(null);
                if (avatarDrawable != null) {
                    // Casts the avatar to BitmapDrawable and wraps its bitmap in a new drawable;
                    // the theme's placeholder is used when no avatar exists.
                    mAvatarView.setImageDrawable(new BitmapDrawable(
                            ((BitmapDrawable)avatarDrawable).getBitmap()));
                } else {
                    mAvatarView.setImageDrawable(
                    		mThemeManager.getThemeDrawable("receiver_picture_detail"));
                }
                break;
        }
        
        mName.setText(nameString);
        // numberString is null when a single contact's name equals its number, and then the second
        // line is hidden.
        if(TextUtils.isEmpty(numberString)){
        	mNumber.setVisibility(View.GONE);
        }else{
        	mNumber.setVisibility(View.VISIBLE);
        	mNumber.setText(numberString);
        }
        
    }

    /**
     * Starts a background lookup of mAddress; the result arrives later through getNameHandler as
     * SET_TITLE_INFO.
     */
    private void setTitleContentForMessage() {
        // try to show name by Contacts
        MessageUtils.getContactNameByAddressInThread(ImActivity.this, mAddress,
                3, getNameHandler, SET_TITLE_INFO);
    }

	/**
	 * Only builds views and reads extras; no message data is loaded until onResume. mThemeManager
	 * must be set before setupView, because setupView reads theme colors and drawables.
	 */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (mThemeManager == null) {
            mThemeManager = ThemeManager.getInstance();
        }
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(
                mThemeManager.getThemeDrawable("activity_background"));
        mScaleDetector = new ScaleGestureDetector(this, new ScaleDetectorListener());
        getActionBar().hide();
        setContentView(R.layout.im_view);
        getWindow().addFlags(134217728);
        
        Intent intent = getIntent();
        mMessageUri = intent.getData();
        // May be null, in which case no keyword highlighting is applied.
        mKeywords = intent.getStringArrayListExtra("key_keywords");
        setupView();
        
        mContentResolver = getContentResolver();
        mTb = new SpannableStringBuilder();
        // Read after setupView, which only wires views and listeners; the call button reads
        // mAddress when clicked, not when it is wired.
        mAddress = intent.getStringExtra("address");
        mMids = intent.getStringExtra("mids");
        
        mHandler = new MyQueryHandler(mContentResolver);
        // Index 0 of the helper's result is used as the height and index 1 as the width; these
        // values bound the attachment previews.
        mScreenHeight = MessageUtils.getPhoneHeightAndWidth(this)[0];
        mScreenWidth = MessageUtils.getPhoneHeightAndWidth(this)[1];
        mStatusBarHeight = MessageUtils.getStatusBarHeight(this);
    }

    
    /**
     * Binds the title views and applies the theme's action-bar colors. The call button dials
     * mAddress through a tel: URI, started from the application context with
     * FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs.
     */
    private void initTitlePanel(){
    	mTitlePanel = (LinearLayout)findViewById(R.id.art_screen_title);
    	mTitlePanel.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
    	
    	mAvatarView = (AvatarView)findViewById(R.id.contact_badge);
    	mName = (TextView)findViewById(R.id.name);
    	mNumber = (TextView)findViewById(R.id.number);
    	
    	int textColorActionBar = mThemeManager.getActionBarTextColor();
		mName.setTextColor(textColorActionBar);
		mNumber.setTextColor(textColorActionBar);
    	
		mCall = (ImageButton)findViewById(R.id.call);
		mCall.setBackgroundDrawable(mThemeManager.getThemeDrawable("actionbar_button_bg"));
		
    	mCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentCallBack = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + mAddress));
                intentCallBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intentCallBack);
            }
        });  
    }
    
    /**
     * On the first resume the query is posted 100 ms later and runs asynchronously, with results
     * in onQueryComplete. On later resumes the held cursor is requeried on the main thread and the
     * same display steps run inline.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCursor == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.startQuery(0, null, mMessageUri, null, null, null, null);
                }
            }, 100);
        } else {
            mCursor.requery();
            populateFields();
            setTitleContentForMessage();
            SmileyParser parser = SmileyParser.getInstance();
            SpannableStringBuilder span = parser.addSmileySpans(mTb);
            if (mKeywords != null) {
                PinYinUtil.doHighlight(span, mKeywords);
            }
            if (!TextUtils.isEmpty(span)) {
                mMessageView.setText(span);
                mMessageView.setVisibility(View.VISIBLE);
            }
            setBottomButtons();
        }
    }

    /**
     * Drops any queued not-found message, so it cannot show its toast and finish the activity
     * while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeMessages(QUERT_DARA_ERROR);
    }
    
    /**
     * Panel heights are only known after layout, so they are captured here the first time they
     * read non-zero. If initMedia runs before this, both are still 0 and the preview height limit
     * is larger.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	mHasFocus = hasFocus;
    	
        if(mTitlePanelHeight == 0){
        	mTitlePanelHeight  = mTitlePanel.getHeight();
        }
        
        if(mBottomPanelHeight == 0){
        	mBottomPanelHeight  = findViewById(R.id.art_screen_bottom_custom).getHeight();
        }
        
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Stops the GIF callbacks before the cursor is closed, so no frame is drawn after teardown.
     */
    @Override
    protected void onDestroy() {
        resetGifImage();
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Returns early when the row is already read (mRead == 1). Otherwise it writes read = 1 to the
     * message URI, then cancels the fixed notification id and refreshes the new-message indicator.
     */
    private void markAsRead() {
        if (mRead == 1) {
            return;
        }
        Uri uri = mMessageUri;
        Log.d(TAG, "BOX: " + mMessageBox);
        Log.d(TAG, "URI: " + uri.toString());
        ContentValues values = new ContentValues(1);
        values.put("read", 1);
        getContentResolver().update(uri, values, null, null);
        MessagingNotification.cancelNotification(this, 100123);
        MessagingNotification.updateNewMessageIndicator(this, false);
    }

    /**
     * Rebuilt each time the menu opens. It returns false, showing no menu, when there is no cursor
     * or the row is gone. Items are added only when the address is not a ';'-separated list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (mCursor != null) {
            mCursor.requery();
        }
        if (mCursor != null && mCursor.moveToFirst()) {
                // && binds tighter than ||, so this reads (not null and no ';') or null; only a
                // ';'-separated mAddress is excluded.
                if (mAddress != null && mAddress.indexOf(';') == -1 || mAddress == null) {
                    String address = null;
                    if(mAddress == null){
                    	address = mCursor.getString(mCursor
                            .getColumnIndexOrThrow("address"));
                    }else{
                    	address = mAddress;
                    }
                    // When mAddress is null the cursor's address is checked; "Save contact" is
                    // offered only if that address is not already stored.
                    if (!MessageUtils.isNumberSavedInContact(this, address)) {
                        menu.add(0, MENU_SAVE_CONTACT, 0, R.string.menu_save_contact)
                                .setIcon(R.drawable.art_toolbar_save);
                    }
                    // The email test uses mAddress, not the local address. The video-call item
                    // needs the video-call app to be installed, checked by package name.
                    if (!TelephonyConstant.Mms.isEmailAddress(mAddress)) {
						if (MessageUtils.isExistApp(this, "com.welrerio.videocall")) {
							menu.add(0, VIDEO_CALL, 0,
									R.string.menu_video_call);
						}
					}
                    
                }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Binds the body text and layout views, then the title and bottom panels; it is called from
     * onCreate right after setContentView.
     */
    private void setupView() {
        mMessageView = (TextView) findViewById(R.id.im_text);
        mMessageView.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));

        mImViewLayout = (LinearLayout) findViewById(R.id.im_view_layout);

        initTitlePanel();
        initBottomButtons();
    }

  	/**
  	 * All three buttons get the themed background. Text colors change only when the theme supplies
  	 * a ColorStateList, and button 1 starts visible.
  	 */
  	private void initBottomButtons() {
        mBottom = (LinearLayout) findViewById(R.id.art_screen_bottom_custom);
        mBottomButton1 = (Button) findViewById(R.id.bottom_button_1);
        mBottomButton2 = (Button) findViewById(R.id.bottom_button_2);
        mBottomButton3 = (Button) findViewById(R.id.bottom_button_3);
        
        mBottomButton1.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        
        mBottomButton2.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        
        mBottomButton3.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));

        ColorStateList colorsL = mThemeManager.getButtonTextColors();
        if (colorsL != null) {
            mBottomButton1.setTextColor(colorsL);
            mBottomButton2.setTextColor(colorsL);
            mBottomButton3.setTextColor(colorsL);
        }
        mBottomButton1.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses buttons from mStatus. The "is_security" extra overrides any status and leaves a
     * single delete button. Received text message: Reply, Forward, Delete. Received with an
     * attachment: Reply, Delete, because forwarding handles text only. Sent or sending: Forward
     * (text only) and Delete. Failed: Resend and Delete, with button 3 left as it was. Status 0
     * hides the bar.
     */
    private void setBottomButtons() {
        boolean isFromSec = getIntent().getBooleanExtra("is_security", false);
        if (isFromSec) {
            mStatus = STATUS_SECURITY;
        }
        switch (mStatus) {
            case STATUS_SENT:
                mBottomButton3.setVisibility(View.GONE);
                if (mFileUri == null) {
                    mBottomButton1.setOnClickListener(mFwListener);
                    mBottomButton1.setText(R.string.forward);
                } else {
                    mBottomButton1.setVisibility(View.GONE);
                }
                mBottomButton2.setOnClickListener(mDeleteListener);
                mBottomButton2.setText(R.string.multi_del_delete);
                mBottomButton2.setVisibility(View.VISIBLE);
                break;

            case STATUS_RECEIVE:
                mBottomButton1.setOnClickListener(mReplyListener);
                mBottomButton1.setText(R.string.reply);
                if (mFileUri == null) {
                    mBottomButton2.setOnClickListener(mFwListener);
                    mBottomButton2.setText(R.string.forward);
                    mBottomButton2.setVisibility(View.VISIBLE);
                } else {
                    mBottomButton2.setVisibility(View.GONE);
                }
                mBottomButton3.setOnClickListener(mDeleteListener);
                mBottomButton3.setText(R.string.multi_del_delete);
                mBottomButton3.setVisibility(View.VISIBLE);
                break;

            case STATUS_SENDING:
                mBottomButton3.setVisibility(View.GONE);
                if (mFileUri == null) {
                    mBottomButton1.setOnClickListener(mFwListener);
                    mBottomButton1.setText(R.string.forward);
                } else {
                    mBottomButton1.setVisibility(View.GONE);
                }
                mBottomButton2.setOnClickListener(mDeleteListener);
                mBottomButton2.setText(R.string.multi_del_delete);
                mBottomButton2.setVisibility(View.VISIBLE);
                break;

            case STATUS_FAIL:
                mBottomButton1.setOnClickListener(mResendListener);
                mBottomButton1.setText(R.string.resend);
                mBottomButton2.setOnClickListener(mDeleteListener);
                mBottomButton2.setText(R.string.multi_del_delete);
                mBottomButton2.setVisibility(View.VISIBLE);
                break;

            case STATUS_SECURITY:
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
     * Appends "label value" as plain text, for example the subject label, a space, then the
     * subject.
     */
    private void formatHeaderLine(SpannableStringBuilder sp, int labelid, String line) {
        StringBuilder buf = new StringBuilder();
        buf.append(getText(labelid));
        buf.append(' ');
        buf.append(line);

        SpannableString spLine = new SpannableString(buf.toString());
        sp.append(spLine);
    }

    /**
     * Reads thread_id from the cursor's current row, so callers must have positioned it with
     * moveToFirst first.
     */
    private void replySms() {
        Intent intent = new Intent();
        intent.setData(mMessageUri);
        intent.putExtra("thread_id", mCursor.getLong(mCursor
                .getColumnIndexOrThrow("thread_id")));
        intent.setAction("android.intent.action.SMS_REPLY_ACTION");
        startActivity(intent);
    }
    
    /**
     * Requeries before acting and finishes if that fails. Every path returns false, including the
     * handled ones. The cursor's address is used only for saving the contact; the video call uses
     * mAddress.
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
        if (mCursor != null && mCursor.moveToFirst()) {
            String address = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("address"));
            switch (item.getItemId()) {
                case MENU_SAVE_CONTACT:
                    MessageUtils.saveContact(this, address);
                    return false;
                case VIDEO_CALL:
                	if (!TelephonyConstant.Mms.isEmailAddress(mAddress)) {
						// A ','-separated list of recipients gets no video call.
						if (!mAddress.contains(",")) {
							if (MessageUtils.isExistApp(this, "com.welrerio.videocall")) {
                                try {
                                    Intent intentCallBack = new Intent("com.welrerio.videocall.action.LaunchVideoCallScreen");
                                    intentCallBack.addCategory("android.intent.category.DEFAULT");
                                    intentCallBack.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentCallBack.putExtra("IsCallOrAnswer", true);
                                    intentCallBack.putExtra("LaunchMode", 1);
                                    intentCallBack.putExtra("call_number_key", mAddress);
                                    startActivity(intentCallBack);
                                } catch (ActivityNotFoundException e) {
                                    String exist = getResources().getString(R.string.app_not_exists);
                                    String replacement = getResources().getString(R.string.phone_pkg_name);
                                    Toast.makeText(this, exist.replace("%s",
                                            replacement), Toast.LENGTH_SHORT).show();
                                } 
							}
						}
					}
					break;
            }
        }

        return false;
    }
    
    /**
     * Forwards only text-only messages by opening the compose screen with the forward action and
     * the message URI; with an attachment it does nothing.
     */
    private void forwardIm() {
        if (mFileUri == null) {
            Intent intent = new Intent(ImActivity.this, ComposeMessageActivity.class);
            intent.setAction("android.intent.action.SMS_FORWARD_ACTION");
            intent.setData(mMessageUri);
            startActivity(intent);
        }
    }

    /**
     * Reads file_uri and mimetype from the first row. The shown name is the text after the last
     * '/', so ".../files/photo.jpg" becomes "photo.jpg". mFileUri is set before the MIME check, so
     * any non-empty file_uri counts as an attachment for the buttons, even when the type matches
     * none of the four preview branches.
     */
    private void initMedia() {
        if (mCursor == null || !mCursor.moveToFirst()) {
            return;
        }
        String file_uri = mCursor.getString(mCursor
                .getColumnIndexOrThrow("file_uri"));
        if (TextUtils.isEmpty(file_uri)) {
            return;
        }

        String name = file_uri.substring(file_uri.lastIndexOf("/") + 1);
        mFileUri = Uri.parse(file_uri);
        String mimeType = mCursor.getString(mCursor
                .getColumnIndexOrThrow("mimetype"));

        if (ContentType.isImageType(mimeType)) {
            ImageView imView = (ImageView) findViewById(R.id.im_image);
            
            // Example: a 1920 px screen, 150 px title, 140 px bottom bar and 75 px status bar,
            // minus 25, gives a 1530 px maximum height.
            int displayMaxHeight =	mScreenHeight 
            						- mTitlePanelHeight
            						- mBottomPanelHeight
            						- mStatusBarHeight
            						- 25;
            imView.setMaxHeight(displayMaxHeight);
            imView.setMaxWidth(mScreenWidth);
            imView.setAdjustViewBounds(true);
            imView.setVisibility(View.VISIBLE);
            // Decodes a thumbnail with the helper's size argument; a null result shows the
            // missing-picture icon.
            Bitmap b = MessageUtils.createThumbnailFromUri(this, mFileUri, 250000);
            if (b == null) {
                imView.setImageResource(R.drawable.ic_missing_thumbnail_picture);
            } else {
                imView.setImageBitmap(b);
            }
            setOnLongClickListener(imView, mFileUri, mimeType, name);
            setOnClickListener(imView, mFileUri, mimeType, name);

            // A GIF first shows its thumbnail, then setGifImage replaces it with decoded frames.
            if ("image/gif".equals(mimeType)) {
                setGifImage(imView, mFileUri);
            }
        } else if (ContentType.isAudioType(mimeType)) {
            View view = findViewById(R.id.im_attachment);
            view.setVisibility(View.VISIBLE);
            ImageView imView = (ImageView) findViewById(R.id.im_attachment_image);
            TextView tv = (TextView) findViewById(R.id.im_attachment_name);
            tv.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
            tv.setText(name);
            Drawable d = null;

            // Walkie-talkie audio gets its own icon; other audio types share the generic audio
            // icon.
            if (MessageUtils.isWalkieTalkieMessage(mimeType)) {
                d = getResources().getDrawable(R.drawable.walkie_talkie);
            } else {
                d = getResources().getDrawable(R.drawable.msg_item_audio_icon);
            }
            imView.setImageDrawable(d);

            setOnLongClickListener(view, mFileUri, mimeType, name);
            setOnClickListener(view, mFileUri, mimeType, name);
        } else if (ContentType.isVideoType(mimeType)) {
            View view = findViewById(R.id.im_video);
            view.setVisibility(View.VISIBLE);

            ImageView img = (ImageView) findViewById(R.id.im_video_image);
            
            int displayMaxHeight =	mScreenHeight 
							- mTitlePanelHeight
							- mBottomPanelHeight
							- mStatusBarHeight
							- 25;
            
            img.setMaxHeight(displayMaxHeight);
            img.setMaxWidth(mScreenWidth);
            img.setAdjustViewBounds(true);
            // Grabs one frame and scales it by 1.5. If there is no usable bitmap, the placeholder
            // is shown with the background cleared.
            Bitmap bitmap = MessageUtils.captureFrameFromVideo(this, mFileUri);
            bitmap = MessageUtils.resizeBitmapByScale(bitmap, 1.5f);
            if (bitmap == null || bitmap.isRecycled()) {
                img.setImageResource(R.drawable.art_message_mms_move);
                img.setBackgroundDrawable(null);
            } else {
                img.setImageBitmap(bitmap);
            }
            setOnLongClickListener(view, mFileUri, mimeType, name);
            setOnClickListener(view, mFileUri, mimeType, name);
        } else if (ContentType.isVCardType(mimeType)) {
            // vCards reuse the audio attachment row, with a vCard icon and the file name.
            View view = findViewById(R.id.im_attachment);
            view.setVisibility(View.VISIBLE);
            ImageView imView = (ImageView) findViewById(R.id.im_attachment_image);
            TextView tv = (TextView) findViewById(R.id.im_attachment_name);
            tv.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
            tv.setText(name);
            imView.setImageDrawable(getResources().getDrawable(R.drawable.vcard_icon));
            setOnLongClickListener(view, mFileUri, mimeType, name);
            setOnClickListener(view, mFileUri, mimeType, name);
        }
    }

    /**
     * Decodes the whole GIF from the content stream. With more than one frame it cancels any
     * previous animation and starts a Handler loop that draws the next frame and reschedules after
     * that frame's delay, or after 100 ms when the delay is 0. A single frame is drawn once. Any
     * exception logs and cancels the animation, and the stream is closed in finally either way.
     */
    private void setGifImage(ImageView imageView, Uri image) {
        if (imageView == null) {
            return;
        }

        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(image);
            final TypegifOpenHelper gifOpenHelper = new TypegifOpenHelper();
            gifOpenHelper.read(in);
            if (gifOpenHelper.getFrameCount() > 1) {
                resetGifImage();
                runGif = true;
                mGifHandler = new Handler();
                mGifRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (runGif) {
                            Bitmap gifBitmap = gifOpenHelper.nextBitmap();
                            imageView.setImageBitmap(gifBitmap);
                            if (gifOpenHelper.nextDelay() != 0) {
                                mGifHandler.postDelayed(this, gifOpenHelper.nextDelay());
                            } else {
                                mGifHandler.postDelayed(this, 100);
                            }

                        }
                    }
                };

                mGifHandler.post(mGifRunnable);
            } else {
                Bitmap staticGifBitmap = gifOpenHelper.nextBitmap();
                imageView.setImageBitmap(staticGifBitmap);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can NOT present GIF image: " + image, e);
            resetGifImage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Works even when no animation was started: the handler null check covers that case, and both
     * fields are reset for the next setGifImage.
     */
    private void resetGifImage() {
        runGif = false;
        if (mGifHandler != null) {
            mGifHandler.removeCallbacks(mGifRunnable);
        }
        mGifHandler = null;
        mGifRunnable = null;
    }

    /**
     * The context-menu listener is attached at long-press time and the menu is shown immediately.
     * Both items share one click listener that switches on the item id; returning
     * showContextMenu's result reports whether the press was consumed.
     */
    private void setOnLongClickListener(View view, final Uri data, final String mime,
            final String filename) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) {
                        menu.clear();
                        MenuItem.OnMenuItemClickListener l = new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {

                                    case OPEN_ATTACHMENT:
                                        MessageUtils.openAttachment(ImActivity.this, data, mime);
                                        break;
                                    case SAVE_ATTACHMENT:
                                        saveAttachment(data, filename, mime);
                                        break;
                                }
                                return true;
                            }
                        };
                        menu.add(0, OPEN_ATTACHMENT, 0, R.string.menu_open_attachment)
                                .setOnMenuItemClickListener(l);
                        menu.add(0, SAVE_ATTACHMENT, 0, R.string.menu_save_attachment)
                                .setOnMenuItemClickListener(l);
                    }
                });
                return v.showContextMenu();
            }
        });
    }

    /**
     * A plain tap opens the attachment with the same helper the context menu's Open item uses.
     */
    private void setOnClickListener(View view, final Uri data, final String mime,
            final String filename) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.openAttachment(ImActivity.this, data, mime);
            }
        });
    }

    /**
     * Records the source URI and MIME type so a later folder-pick result can copy the file.
     * Failures from the helper are only logged.
     */
    private void saveAttachment(final Uri uri, final String fileName, final String mime) {
        mAttachUri = uri;
        mMime = mime;
        try {
            MessageUtils.saveAttachment(this, fileName, uri, mime);
        } catch (Exception e) {
            Log.e(TAG, "Can NOT save attachment!!!", e);
        }
    }

    /**
     * Non-OK results return early and leave mAttachUri set. A folder-pick result copies the
     * remembered attachment and then clears the saved source.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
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

    private void persistAttachment(Uri origUri, Uri targetUri, final String mime) {
        if ((origUri == null || targetUri == null)) {
            showAlert(R.string.menu_save_attachment, R.string.fail_to_save_attachment,
                    R.drawable.art_dialog_notice);
            return;
        }

        InputStream input = null;
        FileOutputStream fos = null;
        try {
            input = getContentResolver().openInputStream(origUri);
            File file = new File(targetUri.getSchemeSpecificPart());
            StatFs statFs = new StatFs(file.getParentFile().toString());
            // Cast to long before multiplying: 4096-byte blocks times 1,000,000 free blocks is
            // 4,096,000,000 bytes, which would overflow an int.
            long size = (long) statFs.getBlockSize() * statFs.getAvailableBlocks(); // bytes
            if (size < input.available()) {
                showAlert(R.string.menu_save_attachment, R.string.no_space_left_fail_to_save,
                        R.drawable.art_dialog_notice);
                return;
            }

            fos = new FileOutputStream(
                    new File(targetUri.getSchemeSpecificPart()));
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((bytesRead = input.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
            // Closed explicitly before the success alert; StreamUtils.close in finally handles the
            // early-return and failure paths.
            input.close();
            fos.close();

            showAlert(R.string.menu_save_attachment, R.string.save_attachment_successfully,
                    R.drawable.art_dialog_notice);

            // The media scan uses the path with "///" collapsed to "/"; a failed scan is only
            // logged and the save still counts as successful.
            try {
                MediaScannerConnection.scanFile(this,
                        new String[] { targetUri.getSchemeSpecificPart().replaceAll("///", "/") },
                        new String[] { mime }, null);
            } catch (Exception id) {
                Log.e(TAG, "when getsystem properties, get error=" + id.toString());
            }

        } catch (FileNotFoundException fe) {
            Log.e(TAG, "No space left on device", fe);
            showAlert(R.string.menu_save_attachment, R.string.no_space_left_fail_to_save,
                    R.drawable.art_dialog_notice);
        } catch (Exception e) {
            Log.e(TAG, "Can NOT save attachment!!!", e);
            showAlert(R.string.menu_save_attachment, R.string.fail_to_save_attachment,
                    R.drawable.art_dialog_notice);
        } finally {
            StreamUtils.close(input);
            StreamUtils.close(fos);
        }
    }

    /**
     * Shows a one-button dialog whose button only dismisses it.
     */
    private void showAlert(int title, int message, int icon) {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };
        new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.yes, l).show();
    }

    /**
     * Requires mCursor to be set first. initMedia runs first because it sets mFileUri, which
     * setBottomButtons reads later. The body becomes an optional "subject label + subject" line, a
     * newline, then the body; a subject "Hi" and body "See you" give the label, " Hi", a line
     * break and "See you". A missing row sends QUERT_DARA_ERROR, which shows a toast and finishes.
     */
    private void populateFields() {
        if (mMessageUri == null) {
            Log.e(TAG, "mMessageUri is null! ");
            return;
        }

        initMedia();
        if (mCursor != null && mCursor.moveToFirst()) {
            mTb.clear();
            mMessageID = mCursor.getLong(mCursor
                    .getColumnIndex("_id"));
            mRead = mCursor.getInt(mCursor.getColumnIndexOrThrow("read"));
            mType = mCursor.getInt(mCursor.getColumnIndexOrThrow("type"));
            String body = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("body"));
            // map the message box type to a display status
            switch (mType) {
                // Type 1 maps to received, 2 to sent, 4 to sending and 5 to failed; any other
                // value gives 0, which hides the bottom bar.
                case 1:
                    mStatus = STATUS_RECEIVE;
                    break;
                case 2:
                    mStatus = STATUS_SENT;
                    break;
                case 4:
                    mStatus = STATUS_SENDING;
                    break;
                case 5:
                    mStatus = STATUS_FAIL;
                    break;
                default:
                    mStatus = 0;
                    break;
            }
            // The intent's address wins; the row's address fills in only when no extra was given.
            mAddress = mAddress == null ? mCursor.getString(mCursor
                    .getColumnIndexOrThrow("address")) : mAddress;
            // use address to retrieve contact
            MessageUtils.getContactNameByAddressInThread(ImActivity.this, mAddress,
                    3, getNameHandler, SET_TITLE_INFO);

            final String subject = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("subject"));
            if (!TextUtils.isEmpty(subject)) {
                formatHeaderLine(mTb, R.string.SubjectLabel, subject);
                mTb.append("\n");
            }

            if (!TextUtils.isEmpty(body)) {
                mTb.append(body);
            }

            // Releases the cursor's data after reading. Later handlers call requery before reading
            // again.
            mCursor.deactivate();
            String address = mAddress;
            if (address != null) {
                address.replace(",", ";");
            }

            // Only an exact 0 schedules marking; markAsRead runs 300 ms later on mHandler.
            if (mRead == 0) {
                Runnable runMarkAsRead = new Runnable() {
                    @Override
                    public void run() {
                        markAsRead();
                    }
                };

                mHandler.postDelayed(runMarkAsRead, 300);
            }
        } else { // Message not exists.
            Message m = new Message();
            m.what = QUERT_DARA_ERROR;
            mHandler.sendMessage(m);

            Log.w(TAG, "Message invalid: "
                    + mMessageUri);
        }
    }

    /**
     * AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete on the
     * thread that created it, here the main thread, so views can be updated directly.
     */
    private class MyQueryHandler extends AsyncQueryHandler {
        public MyQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mCursor = cursor;
            populateFields();
            SmileyParser parser = SmileyParser.getInstance();
            SpannableStringBuilder span = parser.addSmileySpans(mTb);
            if (mKeywords != null) {
                PinYinUtil.doHighlight(span, mKeywords);
            }
            if (!TextUtils.isEmpty(span)) {
                mMessageView.setText(span);
                mMessageView.setVisibility(View.VISIBLE);
            }
            setTitleContentForMessage();
            setBottomButtons();
            // Called after the display work; the base implementation is empty.
            super.onQueryComplete(token, cookie, cursor);

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 2011 and a not-found error both finish the activity; only the not-found
                // case shows a toast first.
                case 2011:
                    finish();
                    break;
                case QUERT_DARA_ERROR:
                    Toast.makeText(ImActivity.this, getString(R.string.message_not_exist),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The call key dials a single address, preferring mAddress and falling back to the cursor row.
     * A list such as "123;456" is normalised to commas and split into two parts, so it logs and
     * falls through to default key handling. Returning true consumes the key once the call starts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                String address;
                if (mAddress != null) {
                    address = mAddress;
                } else if (mCursor != null && mCursor.requery() && mCursor.moveToFirst()) {
                    address = mCursor.getString(mCursor
                            .getColumnIndexOrThrow("address"));
                } else {
                    Log.w(TAG, "mCursor is null");
                    break;
                }
                if (address == null) {
                    Log.e(TAG, "addr is null");
                    break;
                }
                String[] addressArray = address.replace(";", ",").split(",");
                if (addressArray != null && addressArray.length > 1) {
                    Log.e(TAG, "address is null or has multiple addresses");
                    break;
                }
                final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + addressArray[0]));
                startActivity(intent);
                return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Every event reaches the scale detector. A second finger down switches to pinch mode, and
     * each event is then dispatched as ACTION_CANCEL so child views drop taps and long presses.
     * The mode returns to 1 on pointer up or when scaling ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	if(!mHasFocus){
    		return true;
    	}
        mScaleDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            mTouchMode = 2;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            mTouchMode = 1;
        }
        if (mTouchMode == 2) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            return super.dispatchTouchEvent(event);
        } else {
            // A link in the message may target an activity that is not installed.
            try {
                return super.dispatchTouchEvent(event);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, R.string.some_app_not_exists, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
    }

    /**
     * Keeps mTouchMode in step with the detector: 2 from scale begin to scale end, in addition to
     * the pointer events in dispatchTouchEvent.
     */
    private class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mTouchMode = 2;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mTouchMode = 1;
        }

        /**
         * Changes the body text size by 1 px per accepted event: it grows while under 60 px and
         * shrinks while over 20 px. Events whose factor is within 1% of the previous one are
         * skipped: an old factor of 1.02 and a new one of 1.025 give a ratio of about 0.995, which
         * is skipped. Equal factors give exactly 1 and are not skipped. On the first event
         * oldscale is 0, so the ratio is 0 and the event is applied.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean isDispatchEvent = true;
            float f = mMessageView.getTextSize();
            float newscale = detector.getScaleFactor();

            if (newscale != 0) {
                float mulScale = oldscale / newscale;
                if ((1 - mulScale) > 0 && (1 - mulScale) < 0.01f) {
                    isDispatchEvent = false;
                }
                if ((mulScale - 1) > 0 && (mulScale - 1) < 0.01f) {
                    isDispatchEvent = false;
                }
                if (isDispatchEvent) {
                    if (detector.getScaleFactor() != 0) {
                        if (detector.getScaleFactor() > 1) { // zoom in
                            if (f < 60) {
                                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f + 1);
                            }
                        } else if (detector.getScaleFactor() < 1) { // zoom out
                            if (f > 20) {
                                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f - 1);
                            }
                        }
                    }
                }
            }
            // Stored even when the step was skipped, so the next comparison is always against the
            // immediately previous factor.
            oldscale = detector.getScaleFactor();
            return true;
        }

    }
    
    /**
     * Asks the helper to retry sending by message id, then closes the screen without waiting for
     * the outcome.
     */
    private void resend() {
        MessageUtils.retryToSendMessage(this, 3, mMessageID);
        finish();
    }
}
