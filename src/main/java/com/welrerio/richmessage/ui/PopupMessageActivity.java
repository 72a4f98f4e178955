/*
 * Shows incoming SMS, MMS and IM messages in a themed popup, one message at a time. Each launch or
 * new intent carries the extras "message_address", "message_body" and "message_uri", and is queued
 * in mIntentArray. refreshBody reads the current intent and its provider row, and setViewValues
 * slides the text into a two-child ViewFlipper. The Read, Delete, Reply and Close buttons and the
 * contact lookup all post to mHandler, which runs the action on the main thread. Swipe gestures
 * move through the queue, and refreshStatus drops a handled message and closes the popup once the
 * queue is empty.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.view.AvatarView;

import java.sql.Date;
import java.util.ArrayList;

public class PopupMessageActivity extends Activity {
	private static final String TAG = "PopupMessageActivity";
	
    /**
     * These are the what codes for mHandler. The button listeners post them rather than acting
     * directly, and the contact lookup replies with SET_TITLE_INFO.
     */
    private static final int HANDLER_REPLY = 0;
    private static final int HANDLER_CLOSE = 1;  
    private static final int HANDLER_READ = 2;  
    private static final int HANDLER_DELETE = 3;
    private static final int SET_TITLE_INFO = 4;
    
    private AvatarView mBadge;
    private TextView mName;
    private TextView mNumber;
    private TextView mTime;
    private TextView mIndex; 
    private TextView mTextContent;
    
    private String mAddress;
    private String mBody;
    private String mReceivedTime = "";
    /**
     * mType holds 0 for SMS, 1 for MMS or 3 for IM, as chosen from the URI prefix in refreshBody.
     * deleteMsg and reply branch on it.
     */
    private Uri mUri;
    private int mId;
    private int mType;
    
    /**
     * mThreadId is filled by the Read button's listener just before HANDLER_READ is posted, so the
     * handler sees the thread of the current address.
     */
    private long mThreadId;
    
    private ThemeManager mThemeManager;
    private ViewFlipper mFlipper;
	private ImageButton mClose;
	/**
	 * mIntentArray is the queue of pending message intents in arrival order. mCurrentIntent is the
	 * one on screen, and its indexOf position drives the "n/total" counter and swipe navigation.
	 */
	private ArrayList<Intent> mIntentArray = new ArrayList<Intent>();
	private Intent mCurrentIntent;
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HANDLER_REPLY:
	    		reply();
	    		finish();
			break;
			case HANDLER_CLOSE:
				MessageUtils.markAsKnown(PopupMessageActivity.this);
				finish();
				break;
			case HANDLER_READ:
				// markAsRead receives mHandler as well as the thread id; refreshStatus then drops
				// this message from the queue.
				MessageUtils.markAsRead(PopupMessageActivity.this, mThreadId, mHandler);
				refreshStatus();
				break;
			case HANDLER_DELETE:
				MessageUtils.markAsKnown(PopupMessageActivity.this);
				deleteMsg(mType);
				refreshStatus();
				break;
			case SET_TITLE_INFO:
				ContactList contactList = (ContactList)msg.obj;
				updateTitle(contactList);
				break;
			}
		};
	};
	
	/**
	 * item is taken before the removal, so after removing the current intent the same position
	 * holds the one that followed it. For example, with three queued and the last one (item 2)
	 * handled, the size drops to 2, 2 is not less than 2, and the popup wraps to index 0. If the
	 * queue is empty, the activity finishes.
	 */
	private void refreshStatus() {
		int item = mIntentArray.indexOf(mCurrentIntent);
		mIntentArray.remove(mCurrentIntent);
		
		// mCurrentIntent still names the removed intent here. refreshBody below redraws the
		// counter through setViewValues once the new current intent is set.
		refreshMsgIndex();

		if (mIntentArray.size() < 1) {
			finish();
		} else {
			if (item < mIntentArray.size()) {
				mCurrentIntent = mIntentArray.get(item);
			} else {
				mCurrentIntent = mIntentArray.get(0);
			}

			refreshBody(mCurrentIntent);
			refreshTitle();
		}
	}
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.popup_message_activity);
        Intent intent = getIntent();
        
        // The launching intent becomes the first queue entry. initViews must run before
        // refreshBody, because refreshBody ends in setViewValues, which writes to the views found
        // there.
        mCurrentIntent = intent;
        mIntentArray.add(mCurrentIntent);
        initViews();
        refreshBody(intent);
    }

	/**
	 * The id is wrapped in a one-element array for the bulk delete helper. Types other than 0, 1
	 * and 3 delete nothing.
	 */
	protected void deleteMsg(int type) {
		if(type == 0){
			long[] smsIds = {mId};
			MessageUtils.deleteMultiMessages(this,
					TelephonyConstant.Sms.CONTENT_URI, smsIds);
		} else if (type == 1){
			long[] mmsIds = {mId};
			MessageUtils.deleteMultiMessages(this,
					TelephonyConstant.Mms.CONTENT_URI, mmsIds);
		} else if(type == 3){
			long[] imIds = {mId};
			MessageUtils.deleteMultiMessages(this,
					TelephonyConstant.IM.CONTENT_URI, imIds);
		} 
	}

	private void refreshBody(Intent intent){
        
        //get message info
        mAddress = intent.getStringExtra("message_address");
        mBody = intent.getStringExtra("message_body");
        // The URI decides the type by prefix: MMS gives 1, IM gives 3, and anything else stays 0
        // (SMS).
        mUri = Uri.parse(intent.getStringExtra("message_uri"));
        
        mType = 0;
        if(mUri.toString().startsWith(TelephonyConstant.Mms.CONTENT_URI.toString()))
        	mType = 1;
        else if(mUri.toString().startsWith(TelephonyConstant.IM.CONTENT_URI.toString()))
        	mType = 3;
        
        Cursor cur = null;
        try{
        	cur = getContentResolver().query(mUri, null, null, null, null);
    		// On an empty or null cursor, the method returns before setViewValues. The screen then
    		// keeps its previous text, although mAddress, mBody, mUri and mType already hold the
    		// new intent's values.
    		if (cur == null || !cur.moveToFirst()) {
    		    Log.e(TAG, "getMessageDetails get cursor error!");
    		    return;
    		}
    		
    		try{
    			// If the row has no "mid" column, the id falls back to the URI's last path
    			// segment. For example, a URI ending in /42 gives mId 42.
    			mId = cur.getInt(cur.getColumnIndexOrThrow("mid"));
    		}catch(Exception e){
    			mId = Integer.parseInt(mUri.getLastPathSegment());
    		}
    		
    		if(mType == 1){
    			// getMultimediaMessageTime reads m_type itself and treats
    			// MESSAGE_TYPE_NOTIFICATION_IND as well. Any other m_type leaves mReceivedTime at
    			// the previous message's value.
    			int type = cur.getInt(cur.getColumnIndexOrThrow("m_type"));
    			switch (type) {
    			case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: // notification indication
    				mReceivedTime = getNotificationIndTime(this, cur);
    			case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF: // retrieve confirmation
    				mReceivedTime = getMultimediaMessageTime(this, cur);
    				break;
    			}
    			Log.w(TAG, "No details could be retrieved.");
    		} else {
    			// SMS and IM rows store "date" in milliseconds, whereas the MMS helpers scale
    			// seconds.
    			mReceivedTime = getSmsIMMessageTime(this, cur);
    			if(mType == 3){
    				mBody = getIMMessageBody(this, cur);
    			}else if(mType == 0){
    				// An SMS whose body MessageUtils recognises as an IP SMS message is shown as
    				// the this_is_im_file string instead of its raw text.
    				if(MessageUtils.isIpSmsMessage(mBody))
    					mBody = getString(R.string.this_is_im_file);
    			}
    		}
        } finally {
        	if(cur != null)
        		cur.close();
        }
        
        setViewValues();

	}
    
	private void initViews() {
		// The default animations slide the new text in from the right, which matches moving
		// forward in the queue. The swipe handler swaps them for backward moves.
		mFlipper = (ViewFlipper)findViewById(R.id.popup_message_content);
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.entry_from_right));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
    	
        mThemeManager = ThemeManager.getInstance();
        
        LinearLayout mTitlePanel = (LinearLayout) findViewById(R.id.art_screen_title);
        mTitlePanel.setBackgroundDrawable(mThemeManager.getThemeDrawable("popup_top_bg"));
        // The title panel is sized to 92% of the second value returned by getPhoneHeightAndWidth.
        mTitlePanel.setLayoutParams(new LinearLayout.LayoutParams((int)(MessageUtils.getPhoneHeightAndWidth(this)[1]*0.92),LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // Get title views
        mBadge = (AvatarView) findViewById(R.id.contact_badge);
		mBadge.setImageDrawable(mThemeManager
				.getThemeDrawable("receiver_picture_normal"));
        mClose = (ImageButton)findViewById(R.id.close);
        mClose.setVisibility(View.VISIBLE);
        mClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(HANDLER_CLOSE);
			}
		});
        mName = (TextView) findViewById(R.id.name);
        mNumber = (TextView) findViewById(R.id.number);
        mName.setTextColor(mThemeManager.getActionBarTextColor());
        mNumber.setTextColor(mThemeManager.getActionBarTextColor());
        
        // Get text views
        mTime = (TextView)findViewById(R.id.popup_message_time);
        mTime.setTextColor(mThemeManager.getThemeColor("conversation_list_item_above_text_color"));
        mTextContent = (TextView) findViewById(R.id.popup_message_text);
        mTextContent.setTextColor(mThemeManager.getThemeColor("conversation_list_item_above_text_color"));
        mIndex = (TextView)findViewById(R.id.popup_message_index);
        mIndex.setTextColor(mThemeManager.getThemeColor("conversation_list_item_above_text_color"));
        
        // swipe between messages
        mTextContent.setOnTouchListener(switchListener);
        // Both flipper children get the swipe listener, so a swipe works whichever child is
        // currently shown.
        findViewById(R.id.popup_message_text_2).setOnTouchListener(switchListener);

        //get buttons
        LinearLayout mReadLinearLayout = (LinearLayout)findViewById(R.id.read_smspopup);
        mReadLinearLayout.setBackgroundResource(R.drawable.left_bottom_button);
        mReadLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The thread id is looked up from the current address at click time, so it follows
				// whichever message is on screen.
				mThreadId = MessageUtils.getThreadIdByAddress(PopupMessageActivity.this, mAddress);
				mHandler.sendEmptyMessage(HANDLER_READ);
			}
		});
        
        LinearLayout mDeleteLinearLayout = (LinearLayout)findViewById(R.id.delete_smspopup);
        mDeleteLinearLayout.setBackgroundResource(R.drawable.middle_bottom_button);
        mDeleteLinearLayout.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				mHandler.sendEmptyMessage(HANDLER_DELETE);
			}
		});
        
        LinearLayout mReplyLinearLayout =(LinearLayout)findViewById(R.id.reply_smspopup);
        mReplyLinearLayout.setBackgroundResource(R.drawable.right_bottom_button);
        mReplyLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(HANDLER_REPLY);
			}
		});
        
        ImageView read = (ImageView)findViewById(R.id.popup_message_read);
        ImageView delete = (ImageView)findViewById(R.id.popup_message_delete);
        ImageView reply = (ImageView)findViewById(R.id.popup_message_reply);
        
        findViewById(R.id.popup_message_buttons).setBackgroundDrawable(mThemeManager.getThemeDrawable("popup_bottom_bg"));
        findViewById(R.id.popup_message_content).setBackgroundDrawable(mThemeManager.getThemeDrawable("popup_middle2"));
        findViewById(R.id.popup_message_title).setBackgroundDrawable(mThemeManager.getThemeDrawable("popup_middle2"));
        
        read.setImageDrawable(mThemeManager.getThemeDrawable("read_smspopup"));
        delete.setImageDrawable(mThemeManager.getThemeDrawable("delete_smspopup"));
        reply.setImageDrawable(mThemeManager.getThemeDrawable("reply_smspopup"));
        
        //get text
        ((TextView)findViewById(R.id.text_read)).setTextColor(mThemeManager.getThemeColor("popup_button_text_color"));
        ((TextView)findViewById(R.id.text_delete)).setTextColor(mThemeManager.getThemeColor("popup_button_text_color"));
        ((TextView)findViewById(R.id.text_reply)).setTextColor(mThemeManager.getThemeColor("popup_button_text_color"));
	}
    
    private void setViewValues() {
    	//get sender info
    	mNumber.setText(mAddress);

    	// setViewValues writes into the flipper child that is not displayed and then calls
    	// showNext. The new text therefore animates in using whatever in and out animations were
    	// set last. This relies on the flipper having exactly two TextView children.
    	CharSequence textBody = SmileyParser.getInstance().addSmileySpans(mBody);
    	int visIndex = mFlipper.getDisplayedChild();
    	// get the other text views
    	int i = (visIndex == 0) ? 1 : 0; 
        ((TextView)mFlipper.getChildAt(i)).setText(textBody);
        mFlipper.showNext();
        
        //show sms index
        mIndex.setText(String.valueOf(mIntentArray.indexOf(mCurrentIntent) + 1) + "/" + mIntentArray.size());
        //show reveice time
        mTime.setText(mReceivedTime);
	}

	/**
	 * Only a list of exactly one contact fills the title. For any other size, title stays null,
	 * the name view is cleared and the number row is hidden.
	 */
	private void updateTitle(ContactList list) {
        String title = null;
        String subTitle = null;

        int cnt = list.size();
        switch (cnt) {
            case 1: {
                title = list.get(0).getName();
                String number = list.get(0).getNumber();

                // The formatted number appears as a subtitle only when the contact's name differs
                // from its number. Otherwise the number row is hidden below.
                if (!title.equals(number)) {
                    subTitle = PhoneNumberUtils.formatNumber(number);
                }

                // Get the contact uri from the location of the contact in the list
                Contact c = list.get(list.size() - 1);
                if (c.existsInDatabase()) {
                    mBadge.assignContactUri(c.getUri());
                } else {
                	// A contact not in the database is bound by email when mAddress is an email
                	// address, and by phone number otherwise.
                	if(TelephonyConstant.Mms.isEmailAddress(mAddress)){
                		mBadge.assignContactFromEmail(mAddress, true);
                	}else{
                		mBadge.assignContactFromPhone(mAddress, true);
                	}
                }

                BitmapDrawable image = (BitmapDrawable)list.getAvatar(null);
                if (image != null) {
                    // The avatar's bitmap is wrapped in a new BitmapDrawable before being set on
                    // the badge. Without an avatar, the badge falls back to the theme's default
                    // picture.
                    BitmapDrawable bd = new BitmapDrawable(image.getBitmap());
					mBadge.setImageDrawable(bd);
                } else {
                    if (!c.existsInDatabase()) {
                    	mBadge.setImageDrawable(mThemeManager.getThemeDrawable("receiver_picture_normal"));
                    } else {
                    	mBadge.setImageDrawable(mThemeManager.getThemeDrawable("receiver_picture_normal"));
                    }
                }
                break;
            }
            default:
                break;
        }
		mName.setText(title);
		if(TextUtils.isEmpty(subTitle)){
			mNumber.setVisibility(View.GONE);
		}else{
			mNumber.setVisibility(View.VISIBLE);
			mNumber.setText(subTitle);
		}
	}

	private void reply(){
    	if (mUri == null) {
    		Log.e(TAG, "Can NOT reply: mMessageUri is null!");
    	} else {
    		// SINGLE_TOP lets an existing compose activity at the top receive this intent. The
    		// message URI goes in as data, and the action is chosen from mType.
    		Intent intent = new Intent(this, ComposeMessageActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.setData(mUri);
    		if (mType == 1) {
    			intent.setAction("android.intent.action.MMS_REPLY_ACTION");
    		} else if (mType == 0) {
    			intent.setAction("android.intent.action.SMS_REPLY_ACTION");
        }else if (mType == 3) {
        	intent.setAction("android.intent.action.IM_REPLY_ACTION");
    		}
    		startActivity(intent);
    	}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		// A newly arriving message is only appended to the queue. The screen stays on the current
		// message, and only the counter changes, for example from "1/1" to "1/2".
		mIntentArray.add(intent);
		
		refreshMsgIndex();
	}

	private void refreshMsgIndex() {
		mIndex.setText(String.valueOf(mIntentArray.indexOf(mCurrentIntent) + 1) + "/" + mIntentArray.size());
	}
	
	private View.OnTouchListener switchListener = new View.OnTouchListener() {
		// startX and startY are recorded on ACTION_DOWN and compared on ACTION_UP or
		// ACTION_CANCEL. onTouch returns false, so the touched view still gets the event.
		float startX, startY;
		int mSlideMode;
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				distanceDetection(event.getX() - startX,event.getY() - startY);
				refresh(mSlideMode);
				break;
			}
			return false;
		}
		
		private void refresh(int slide){
			switch(slide){
			// A left swipe moves forward to the next intent, and a right swipe moves back. The
			// animations must be set before refreshBody, because setViewValues calls showNext with
			// them. At either end of the queue, the swipe does nothing.
			case RecentRecipientsDialog.SLIDE_MODE_TO_LEFT:
				int indexL = mIntentArray.indexOf(mCurrentIntent) + 1;
				if (indexL < mIntentArray.size()) {
					mCurrentIntent = mIntentArray.get(indexL);
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(PopupMessageActivity.this, R.anim.entry_from_right));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(PopupMessageActivity.this, R.anim.exit_to_left));

					refreshBody(mCurrentIntent);
					refreshTitle();
				}
				break;
			case RecentRecipientsDialog.SLIDE_MODE_TO_RIGHT:
				int index = mIntentArray.indexOf(mCurrentIntent) - 1;
				if (index >= 0) {
					mCurrentIntent = mIntentArray.get(index);
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(PopupMessageActivity.this, R.anim.entry_from_left));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(PopupMessageActivity.this, R.anim.exit_to_right));

					refreshBody(mCurrentIntent);
					refreshTitle();
				}
				break;
			default:
				break;
			}
			
		}
		
		private void distanceDetection(float distanceX, float distanceY) {
			// point is the slope |dy|/dx, and the swipe counts only when its absolute value is
			// under 0.577. For example, dx = 300 and dy = 100 give 0.333, which passes, while dx =
			// 100 and dy = 100 give 1.0, which is ignored.
			double point = Math.abs(distanceY) / distanceX;
			mSlideMode = RecentRecipientsDialog.SLIDE_MODE_NO;
			// The minimum distance is a static field on RecentRecipientsDialog and is shared with
			// that class. It is filled once, lazily, with 33% of the second value from
			// getPhoneHeightAndWidth.
			if(RecentRecipientsDialog.MIN_HORIZONTAL_DISTANCE == 0){
				RecentRecipientsDialog.MIN_HORIZONTAL_DISTANCE = MessageUtils.getPhoneHeightAndWidth(PopupMessageActivity.this)[1] * 0.33f;
			}
			if (Math.abs(point) < 0.577f) {
				// A positive dx beyond the minimum distance is a rightward swipe, and a negative
				// one beyond it is a leftward swipe.
				if (distanceX > RecentRecipientsDialog.MIN_HORIZONTAL_DISTANCE) {
					mSlideMode = RecentRecipientsDialog.SLIDE_MODE_TO_RIGHT;
				} else if (distanceX < -RecentRecipientsDialog.MIN_HORIZONTAL_DISTANCE) {
					mSlideMode = RecentRecipientsDialog.SLIDE_MODE_TO_LEFT;
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		MessagingNotification.cancelNotification(this, MessagingNotification.DELIVERY_NOTIFICATION_ID);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	
		// On every resume, a message that no longer has an unread row is treated as handled and
		// dropped from the queue. Otherwise the title is refreshed, because contact data may have
		// changed while the popup was paused.
		if(isMessageKnown()){
			refreshStatus();
		} else {
			refreshTitle();
		}
	}
	
/**
	 * if there is new sms from here, get the name and avatar
	 */
	private void refreshTitle() {
    	if(mBadge == null)
    		setViewValues();
    	setTitleContentForMessage();
	}
private boolean isMessageKnown(){
    	
		Cursor c = null;
		// This also resets mUri from the current intent, so reply and later reads use the message
		// on screen.
		mUri = Uri.parse(mCurrentIntent.getStringExtra("message_uri"));
		try {
			// The "read=0" selection returns a row only while the message is still unread. An
			// empty or null cursor counts as known.
			c = getContentResolver().query(mUri, null, "read=0", null, null);
			if (c == null || !c.moveToFirst()) {
			    Log.e(TAG, "getMessageDetails get cursor error!");
			    return true;
			} else {
				return false;
			}
		} finally {
			if (c != null)
				c.close();
		}
    }

    private void setTitleContentForMessage() {
    	// The lookup answers on mHandler with SET_TITLE_INFO. The handler casts msg.obj to a
    	// ContactList and passes it to updateTitle, so the title fills in asynchronously.
    	MessageUtils.getContactNameByAddressInThread(this, mAddress,
    			1, mHandler, SET_TITLE_INFO);
    }
    
    private String getNotificationIndTime(Context context, Cursor cursor) {
		Resources res = context.getResources();
		// The PDU is reloaded through PduPersister by the row's _id. If loading fails, the
		// cannot_get_details string is returned instead of a time.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, id);
	    NotificationInd nInd;
		try {
			nInd = (NotificationInd) PduPersister.getPduPersister(context).load(uri);
		} catch (MmsException e) {
		    Log.e(TAG, "Failed to load the message: " + uri, e);
		    return context.getResources().getString(R.string.cannot_get_details);
		}

		// The expiry is in seconds. Multiplying by 1000L converts it to milliseconds in long
		// arithmetic before formatting it into the expire_on string.
		return res.getString(R.string.expire_on,
		            MessageUtils.formatTimeStampString(nInd.getExpiry() * 1000L));
    }
    
    private String getMultimediaMessageTime(Context context, Cursor cursor){
		String receivedTime;
		if(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")) == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND){
			receivedTime = getNotificationIndTime(context, cursor);
		} else {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, id);
		    MultimediaMessagePdu msg;
			try {
				msg = (MultimediaMessagePdu) PduPersister.getPduPersister(context).load(uri);
			} catch (MmsException e) {
			    Log.e(TAG, "Failed to load the message: " + uri, e);
			    return context.getResources().getString(R.string.cannot_get_details);
			}
			// The PDU date is in seconds and is scaled to milliseconds. The result is the locale
			// date, two spaces, then the locale time.
			Date d = new Date(msg.getDate() * 1000L);
			receivedTime = DateFormat.getDateFormat(context).
						format(d) + "  " + DateFormat.getTimeFormat(context).format(d);
		}
		return receivedTime;
    }
    
    private String getSmsIMMessageTime(Context context, Cursor cursor){
    	long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		Date d = new Date(date);
		String strDate = DateFormat.getDateFormat(context).
					format(d) + "  " + DateFormat.getTimeFormat(context).format(d);
		return strDate;
    }
    
    private String getIMMessageBody(Context context, Cursor cursor){
    	Resources res = context.getResources();
    	// An empty or null IM body is replaced by the this_is_im_file string.
    	String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
		if(TextUtils.isEmpty(body)){
			body = res.getString(R.string.this_is_im_file);
		}
		return body;
    }
	
}
