/*
 * Shows a message's quick-action menu from a tappable avatar badge. A caller assigns a message
 * URI, and a tap on the avatar starts an asynchronous query for that row. When the query finishes,
 * the row is sorted by URI prefix into SMS, MMS, SIM SMS, IM or spam handling, and one action is
 * collected per applicable key. A context menu is then built from those keys in the order of
 * QuickMessageWindow.MMSTYPE_MIMETYPES. Picking an item runs the first action stored under its
 * key: delete, edit and resend intents are handled here, and any other intent is started as an
 * activity. collectActions and runAction reach the same collection and dispatch without the menu,
 * sharing mMmsUri and mActions with the click path.
 */
package com.welrerio.richmessage.quickmms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.quickmms.NotifyingAsyncQueryHandler.AsyncQueryListener;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.ui.QuickMessageWindow;
import com.welrerio.richmessage.ui.QuickMessageWindow.Action;
import com.welrerio.richmessage.ui.QuickMessageWindow.DataAction;
import com.welrerio.richmessage.ui.QuickMessageWindow.ProfileAction;
import com.welrerio.richmessage.ui.RecipientList;
import com.welrerio.richmessage.ui.SecurityBox;
import com.welrerio.richmessage.util.AddressUtils;
import com.welrerio.richmessage.util.DownloadManager;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts both as the avatar's click listener and as the listener for mHandler's query results, so
 * the tap and the finished lookup both arrive on this object.
 */
public class QuickMmsBadge extends FrameLayout implements OnClickListener,
        AsyncQueryListener {
    private static final String TAG = "QuickMmsBadge";
    public static final Uri QUICK_CONTACT_FOR_THREAD = Uri
            .parse("content://thread_quick_contact");
    /**
     * Query token for the message-row lookup; trigger cancels and starts operations under it, and
     * onQueryComplete handles only this token.
     */
    private static final int TOKEN_DATA = 1;
    /**
     * Menu item ids, one per action key; the click listener ignores the item and uses the key it
     * was created with, so these only identify the items within the menu.
     */
    private static final int VOICE_CALL = 0;
    private static final int VIDEO_CALL = 1;
    private static final int DELETE = 2;
    private static final int FORWARD = 3;
    private static final int MOVE = 4;
    private static final int REPLY = 5;
    private static final int RESEND = 6;
    private static final int EDIT = 7;
    private static final int ADD_CONTACT = 8;
    private static final int EMAIL = 9;
    private static final int SHARE = 10;
    private static final int VIEW_CONTACT = 11;
    private static final String[] MMS_PROJECTION = new String[] { "_id", // 0
            "mid", // 1
            "type", // 2
            "address", // 3
            "thread_id", // 4
            "date" // 5
    };

    /**
     * URI of the message row the badge acts on; null means there is no message, which gives the
     * no-badge background and a toast on tap.
     */
    private Uri mMmsUri = null;
    private ImageView mAvatar;
    private ImageView mAvatarView;
    private Drawable mBadgeBackground;
    private Drawable mNoBadgeBackground;
    private boolean mHasBackground = false;

    private String[] mExcludeMimes = null;
    private Context mContext = null;
    private NotifyingAsyncQueryHandler mHandler;

    /**
     * Rebuilt by every handleData_Message call and read by the context menu listener and
     * runAction, so both always see the actions of the most recently classified row.
     */
    private ActionMap mActions = new ActionMap();

    private OnCreateContextMenuListener mOnCreateContextMenuListener = new OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenuInfo menuInfo) {
            // Walking the fixed MMSTYPE_MIMETYPES array rather than the HashMap keeps the menu
            // order stable; a collected key that is not in that array gets no menu item.
            for (String mimeType : QuickMessageWindow.MMSTYPE_MIMETYPES) {
                if (mActions.keySet().contains(mimeType)) {
                    addContextMenuItem(menu, mimeType, menuInfo);
                }
            }
        }

        private void addContextMenuItem(ContextMenu menu, String mimeType,
                ContextMenuInfo menuInfo) {

            // Each item gets its own listener bound to its key, so a click looks up mActions by
            // that key at click time.
            OnMenuItemClickListener mListener = new ContextMenuItemClickListener(
                    mimeType);
            // These key strings, trailing spaces included, must match the keys passed to
            // considerAdd in handleData_Message exactly, or the item is silently left out.
            if (mimeType.equals("call a address ")) {
                menu.add(0, VOICE_CALL, 0, R.string.menu_call_back)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("video call")) {
                menu.add(0, VIDEO_CALL, 0, R.string.menu_video_call)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("delete a message ")) {
                menu.add(0, DELETE, 0, R.string.delete)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("forward a message ")) {
                menu.add(0, FORWARD, 0, R.string.forward)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("move to a message ")) {
                menu.add(0, MOVE, 0, R.string.move_to_simcard)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("reply to a message ")) {
                menu.add(0, REPLY, 0, R.string.reply)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("resend to a message ")) {
                menu.add(0, RESEND, 0, R.string.resend)
                    .setOnMenuItemClickListener(mListener);
            } else if(mimeType.equals("edit to a message ")){
                menu.add(0,EDIT, 0, R.string.edit)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("add to a contact ")) {
                menu.add(0, ADD_CONTACT, 0, R.string.address_pad_add_contact)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("email to")) {
                menu.add(0, EMAIL, 0, R.string.send_email).setOnMenuItemClickListener(
                        mListener);
            } else if (mimeType.equals("share")) {
                menu.add(0, SHARE, 0, R.string.share_message)
                    .setOnMenuItemClickListener(mListener);
            } else if (mimeType.equals("vnd.android.cursor.item/contact")) {
                // This key is filled through mActions.collect with a ProfileAction rather than
                // through considerAdd.
                menu.add(0, VIEW_CONTACT, 0, R.string.address_pad_view_contact)
                    .setOnMenuItemClickListener(mListener);
            }
        }
    };

    public QuickMmsBadge(Context context) {
        this(context, null);
    }

    public QuickMmsBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The query handler is created with this view as its listener, so results come back to
     * onQueryComplete.
     */
    public QuickMmsBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mHandler = new NotifyingAsyncQueryHandler(context, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain avatar_image, avatar_view and receiver_picture_shadow;
        // only taps on avatar_view reach onClick.
        mAvatar = (ImageView)findViewById(R.id.avatar_image);
        mAvatarView = (ImageView)findViewById(R.id.avatar_view);
        mAvatarView.setImageDrawable(
                ThemeManager.getInstance().getThemeDrawable("avatar_view_background"));
        mAvatarView.setOnClickListener(this);

        ImageView shadow = (ImageView)findViewById(R.id.receiver_picture_shadow);
        shadow.setImageDrawable(
                ThemeManager.getInstance().getThemeDrawable("receiver_picture_shadow"));
    }

    /**
     * Does nothing if it is called before inflation has finished and mAvatar is still null.
     */
    public void setImageDrawable(Drawable drawable) {
        if (mAvatar != null) {
            mAvatar.setImageDrawable(drawable);
        }
    }

    public void setMode(int size) {
        // ignore
    }
    public void setHasBackground(boolean hasbackground){
        mHasBackground = hasbackground;
    }
    /**
     * Sets the row to act on and updates the background at once; the actions themselves are only
     * collected later, on a tap.
     */
    public void assignMmsContactUri(Uri contactUri) {
        mMmsUri = contactUri;

        onMmsUriChanged();
    }

    private String mMids = null;

    /**
     * These ids are passed only into the delete action built for SMS, SIM SMS, IM and spam rows;
     * the MMS delete action does not receive them.
     */
    public void assignMidsIfBroadcastSMS(String mids) {
        mMids = mids;
    }

    /**
     * The no-badge drawable is loaded once and cached. With a URI set, the background changes only
     * when setHasBackground(true) was called.
     */
    private void onMmsUriChanged() {

        if (mMmsUri == null) {
            if (mNoBadgeBackground == null) {
                mNoBadgeBackground = this.getResources().getDrawable(R.drawable.quickcontact_nobadge);
            }
            QuickMmsBadge.this.setBackgroundDrawable(mNoBadgeBackground);
        } else if (mHasBackground) {
            this.setBackgroundDrawable(mBadgeBackground);
        }
    }

    @Override
    public void onClick(View v) {
        // Re-applies the background before every query, so a tap also picks up a changed
        // mHasBackground.
        if (mMmsUri != null) {
            onMmsUriChanged();
            Log.d(TAG, "start query uri:" + mMmsUri.toString());
            trigger(mMmsUri);
        } else if(!(mContext instanceof SecurityBox)){
            Log.w(TAG, "mMmsUri is null!!!");
            Toast.makeText(getContext(),R.string.message_not_exist,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Only the contact-profile key is checked against this list; the other actions are added
     * regardless.
     */
    public void setExcludeMimes(String[] excludeMimes) {
        mExcludeMimes = excludeMimes;
    }

    /**
     * Handles the intents whose action starts with the QuickAction prefix, called from the click
     * listener. An action with that prefix that matches none of the three branches does nothing.
     */
    private void HandleActionQuick(Intent intent) {
        Log.d(TAG, "HandleActionQuick: intent=" + intent.toString());
        if (intent.getAction().equals("android.intent.action.QuickAction.Quick_Mms_Delete_ACTION")) {
            Uri uri = intent.getData();
            String mids = intent.getStringExtra("mids");
            Log.d(TAG, "OnClick Delete Action, uri is:" + uri.toString() + " ex:" + intent.getExtras());
            // When a mids extra is present, it is sent to the provider as a mids query parameter
            // on the delete URI; otherwise the plain row URI is deleted.
            if (mids != null)
                mContext.getContentResolver()
                    .delete(uri.buildUpon().appendQueryParameter("mids", mids).build(), null, null);
            else
                mContext.getContentResolver().delete(uri, null, null);
            int msgBox = intent.getIntExtra("msg_box", -1);
            // A deleted draft no longer counts for the thread's draft state
            if (msgBox == 3) {
                long threadId = intent.getLongExtra("thread_id", 0);
                long gThreadId = TelephonyConstant.MainThreads
                        .switch2MainThreadId(
                                mContext, threadId);
                DraftCache.getInstance().setDraftState(gThreadId,
                        false);
            }
            MessageUtils.updateNotification(mContext);
            // The delete listener receives the URI without the mids parameter, i.e. the row URI
            // carried by the intent.
            if (uri != null) {
                callDeleteListener(uri);
            }
        } else if (intent.getAction().equals("android.intent.action.QuickAction.Quick_Mms_Edit_ACTION")) {
            // Edit intents are forwarded unchanged as an activity start from here, outside the
            // ActivityNotFoundException handling in the click listener.
            mContext.startActivity(intent);
        } else if (intent.getAction().equals("android.intent.action.QuickAction.Quick_Mms_Resend_ACTION")) {
            // Missing extras reach retryToSendMessage as -1 for both the type and the id.
            int msg_t = -1;
            long msg_id = -1;
            msg_t = intent.getIntExtra("msg_type", -1);
            msg_id = intent.getLongExtra("msg_id", -1);
            MessageUtils.retryToSendMessage(mContext, msg_t, msg_id);
        }
    }

    /**
     * The query passes lookupUri as its cookie, and onQueryComplete compares that cookie with
     * mMmsUri. Cancelling first keeps an older lookup from answering a newer tap.
     */
    private void trigger(Uri lookupUri) {
        mHandler.cancelOperation(TOKEN_DATA);
        mHandler.startQuery(TOKEN_DATA, lookupUri, lookupUri, null, null, null, null);
    }

    @Override
    public synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Has someone else requested a lookup since we started ours?
        if (cookie != mMmsUri) {
            return;
        }
        switch (token) {
            case TOKEN_DATA:
                // An empty result means the row is gone, so the user gets the same not-exist toast
                // as a tap with no URI.
                if (cursor == null || cursor.getCount() == 0) {
                    Log.w(TAG, "Missing cursor for token=" + token);
                    if (cursor != null) {
                        cursor.close();
                    }
                    Toast.makeText(getContext(),R.string.message_not_exist,Toast.LENGTH_SHORT).show();
                    return;
                }
                // handleData_Message reads columns from the cursor while it builds the actions, so
                // the cursor may only be closed after it returns.
                handleData_Message(cursor);
                // Closed here on the success path; the early return above closes a non-null cursor
                // itself.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                // mActions must be filled before showContextMenu, since building the menu reads
                // its keys synchronously.
                this.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
                this.showContextMenu();

                break;
            default:
                break;
        }
    }

    /**
     * Classifies the row by the prefix of mMmsUri, not by cursor content, then fills mActions with
     * one action per applicable key. A non-null cursor that cannot move to its first row leaves
     * mActions empty.
     */
    private void handleData_Message(Cursor cursor) {
        if (cursor != null) {
            // msg_t: 0 sms, 1 mms, 2 sim sms, 3 im
            int msg_t = -1;
            long msg_id = -1;
            String msg_address = null;
            int sr_stat = -1;
            // Stays true wherever no branch below sets it, which withholds every single-address
            // action such as call, email and add contact.
            boolean multiAddr = true;
            boolean isSpam = false;
            mActions.clear();
            if (!cursor.moveToFirst()) {
                return;
            }
            // Prefixes are tested in this order and the first match wins, which matters wherever
            // one provider URI is a prefix of another.
            if (mMmsUri.toString().startsWith(TelephonyConstant.Sms.CONTENT_URI.toString())) {
                msg_t = 0;
                msg_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                msg_address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                sr_stat = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                // For type 3 the address column itself is split: "111,222" gives two parts and
                // multiAddr true, "111" gives one and false.
                if(sr_stat == 3 && !TextUtils.isEmpty(msg_address)){
                    String[] addresses = msg_address.split(",");
                    if(addresses.length > 1){
                        multiAddr = true;
                    }else{
                        multiAddr = false;
                    }
                }else{
                    // For other types the thread's addresses are used, with ';' turned into ','
                    // first: "111;222" becomes "111,222", splits into two, and counts as multiple
                    // recipients.
                    long tid = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
                    msg_address = MessageUtils.getAddressByAndroidThreadId(mContext, tid);
                    if(msg_address.replace(";", ",").split(",").length > 1){
                        multiAddr = true;
                    }else{
                        multiAddr = false;
                    }
                }
            } else if (mMmsUri.toString().startsWith(TelephonyConstant.Mms.CONTENT_URI.toString())) {
                msg_t = 1;
                msg_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // For MMS the address comes from AddressUtils, and the status is read from msg_box
                // instead of type.
                msg_address = AddressUtils.getAddressByType(mContext, mMmsUri);
                sr_stat = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
                // Counts the message's addr rows with type 151. More than one row sets multiAddr
                // true and exactly one sets it false; a null or empty cursor leaves it true.
                Cursor tmpCur = mContext.getContentResolver().query(Uri.parse(mMmsUri.toString() + "/addr"),
                        null, "type=151", null,
                        null);
                if (tmpCur != null && tmpCur.moveToFirst()) {
                    if (tmpCur.getCount() > 1) {
                        multiAddr = true;
                    } else {
                        multiAddr = false;
                    }
                }
                if(tmpCur != null){
                    tmpCur.close();
                }

            } else if (mMmsUri.toString().startsWith(TelephonyConstant.SimSms.CONTENT_URI.toString())) {
                msg_t = 2;
                msg_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                msg_address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                sr_stat = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                multiAddr = false;
            } else if (mMmsUri.toString().startsWith(TelephonyConstant.IM.CONTENT_URI.toString())) {
                msg_t = 3;
                msg_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                msg_address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                sr_stat = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                multiAddr = false;
            }
            else if(mMmsUri.toString().startsWith(TelephonyConstant.SPAM.CONTENT_URI.toString()))
            {
                msg_t = 0;
                msg_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                msg_address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                sr_stat = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                multiAddr = false;
                isSpam =  true;
            }
            Log.d(TAG, "handleData msg_t:" + msg_t + ";msg_id:" + msg_id + ";sr_stat:" + sr_stat + ";msg_address:"
                    + msg_address + ";multiAddr:" + multiAddr);
            // SMS, SIM SMS, IM and spam rows share this branch; MMS takes the next, and an
            // unmatched URI only logs.
            if (msg_t == 0 || msg_t == 2
                    || msg_t == 3) {
                if (!multiAddr && RecipientList.Recipient.isPhoneNumber(msg_address)) {
                    Action Quick_Action = new DataAction(mContext, "call a address ", msg_t, msg_id,
                                    msg_address,
                                    sr_stat, cursor);
                    considerAdd(Quick_Action, "call a address ");
                }
                // Video call needs a single non-email address and the video-call package installed
                // on the device.
                if (!multiAddr && !TextUtils.isEmpty(msg_address)
                        && !TelephonyConstant.Mms.isEmailAddress(msg_address)
                        && MessageUtils.isExistApp(mContext, "com.welrerio.videocall")) {
                    Action Quick_Action = new DataAction(mContext, "video call", msg_t, msg_id,
                            msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "video call");
                }
                // Forward is offered for statuses 1, 2, 4, 5 and 6.
                if ((sr_stat == 1) || (sr_stat == 4)
                        || (sr_stat == 6)
                        || (sr_stat == 2)
                        || (sr_stat == 5)) {
                    String text_body = cursor.getString(cursor.getColumnIndex("body"));
                    // IM rows (msg_t 3) are forwardable only with a non-empty body; other types
                    // are forwardable for these statuses even with an empty body.
                    if (!TextUtils.isEmpty(text_body) || msg_t != 3) {
                        Action Quick_Action = new DataAction(mContext, "forward a message ", msg_t, msg_id, msg_address,
                                sr_stat, cursor);
                        considerAdd(Quick_Action, "forward a message ");
                    }
                }
                String content = cursor.getString(cursor.getColumnIndex("body"));
                // Share needs a non-empty body, for any status.
                if (!TextUtils.isEmpty(content)) {
                    Action Quick_Action = new DataAction(mContext, "share",
                            msg_t, msg_id, msg_address, sr_stat, cursor);
                    considerAdd(Quick_Action, "share");
                }
                // Delete is collected for every row in this branch, and it is the only action
                // built with mMids and isSpam.
                Action Quick_Action = new DataAction(mContext, "delete a message ",
                        msg_t, msg_id, mMids, msg_address, sr_stat, cursor, isSpam);

                considerAdd(Quick_Action, "delete a message ");

                // Add contact and the profile entry below exclude each other through
                // isNumberSavedInContact. The profile entry can also be suppressed by
                // setExcludeMimes.
                if (!multiAddr && !TextUtils.isEmpty(msg_address)
                        && !MessageUtils.isNumberSavedInContact(mContext, msg_address)) {
                    Quick_Action = new DataAction(mContext, "add to a contact ", msg_t,
                                    msg_id,
                                    msg_address, sr_stat, cursor);
                    considerAdd(Quick_Action, "add to a contact ");
                }
                if (!multiAddr && MessageUtils.isNumberSavedInContact(mContext, msg_address)
                        && !isMimeExcluded("vnd.android.cursor.item/contact")) {
                    Action action =
                            new ProfileAction(mContext,
                                    mMmsUri, msg_address);
                    mActions.collect("vnd.android.cursor.item/contact", action);
                }
                // An email address gets the email action; the phone-number check above decides
                // call, so one address can yield either, both, or neither.
                if (!multiAddr && TelephonyConstant.Mms.isEmailAddress(msg_address)) {
                    Quick_Action = new DataAction(mContext, "email to",
                            msg_t, msg_id,
                            msg_address, sr_stat, cursor);
                    considerAdd(Quick_Action, "email to");
                }
                // Edit, reply and resend each require one exact status: 4, 1 and 5 respectively.
                if (sr_stat == 4) {
                    Quick_Action = new DataAction(mContext, "edit to a message ", msg_t, msg_id, msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "edit to a message ");
                }
                if (sr_stat == 1) {
                    Quick_Action = new DataAction(mContext, "reply to a message ", msg_t, msg_id, msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "reply to a message ");
                }
                if (sr_stat == 5) {
                    Quick_Action = new DataAction(mContext, "resend to a message ", msg_t, msg_id, msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "resend to a message ");
                }
            } else if (msg_t == 1) {
                // Download state is read up front but used only to decide the resend action for
                // status 4.
                int mms_st = DownloadManager.getInstance().getState(mMmsUri);
                // Every MMS row gets delete, without the mids and spam arguments used for the
                // other message types.
                Action Quick_Action = new DataAction(mContext, "delete a message ",
                        msg_t, msg_id,
                        msg_address, sr_stat, cursor);
                considerAdd(Quick_Action, "delete a message ");

                if (!multiAddr && RecipientList.Recipient.isPhoneNumber(msg_address)) {
                    Quick_Action = new DataAction(mContext, "call a address ", msg_t, msg_id, msg_address,
                            sr_stat,
                            cursor);
                    considerAdd(Quick_Action, "call a address ");
                }
                if (!multiAddr && TelephonyConstant.Mms.isEmailAddress(msg_address)) {
                    Quick_Action = new DataAction(mContext, "email to",
                            msg_t, msg_id,
                            msg_address, sr_stat, cursor);
                    considerAdd(Quick_Action, "email to");
                }

                // Only received-status MMS rows read m_type, so the column is needed for status 1
                // alone.
                if (sr_stat == 1) {
                    int m_type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
                    // Forward and reply are withheld for received messages whose m_type is
                    // MESSAGE_TYPE_NOTIFICATION_IND.
                    if (m_type != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                        Quick_Action = new DataAction(mContext, "forward a message ", msg_t, msg_id, msg_address,
                                sr_stat, cursor);
                        considerAdd(Quick_Action, "forward a message ");

                        Quick_Action = new DataAction(mContext, "reply to a message ", msg_t, msg_id, msg_address,
                                sr_stat, cursor);
                        considerAdd(Quick_Action, "reply to a message ");
                    }
                } else if (sr_stat == 4) {
                    Quick_Action = new DataAction(mContext, "forward a message ", msg_t, msg_id, msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "forward a message ");

                    Quick_Action = new DataAction(mContext, "edit to a message ", msg_t, msg_id,
                            msg_address, sr_stat,
                            cursor);
                    considerAdd(Quick_Action, "edit to a message ");

                    // Status 4 always gets forward and edit, and gets resend only when the
                    // download state equals 130.
                    if (mms_st == 130) {
                        Quick_Action = new DataAction(mContext, "resend to a message ", msg_t, msg_id,
                                msg_address,
                                sr_stat, cursor);
                        considerAdd(Quick_Action, "resend to a message ");
                    }
                } else if (sr_stat == 2) {
                    Quick_Action = new DataAction(mContext, "forward a message ", msg_t, msg_id, msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "forward a message ");
                }

                if (!multiAddr && !TextUtils.isEmpty(msg_address)
                        && !MessageUtils.isNumberSavedInContact(mContext, msg_address)) {
                    Quick_Action = new DataAction(mContext, "add to a contact ", msg_t,
                                    msg_id,
                                    msg_address, sr_stat, cursor);
                    considerAdd(Quick_Action, "add to a contact ");
                }
                if (!multiAddr && MessageUtils.isNumberSavedInContact(mContext, msg_address)
                        && !isMimeExcluded("vnd.android.cursor.item/contact")) {
                    Action action = 
                                new ProfileAction(mContext,
                                        mMmsUri, msg_address);
                    mActions.collect("vnd.android.cursor.item/contact", action);
                }
                if (!multiAddr && !TextUtils.isEmpty(msg_address)
                        && !TelephonyConstant.Mms.isEmailAddress(msg_address)
                        && MessageUtils.isExistApp(mContext, "com.welrerio.videocall")) {
                    Quick_Action = new DataAction(mContext, "video call", msg_t, msg_id,
                            msg_address,
                            sr_stat, cursor);
                    considerAdd(Quick_Action, "video call");
                }
            } else {
                // No prefix matched, so mActions stays empty and any menu shown for it has no
                // items.
                Log.w(TAG, "msg_t is not valuable.");
            }

        }
    }

    /**
     * Collects the actions for the message row at the cursor, as a click does, and returns their
     * keys in menu order.
     */
    public ArrayList<String> collectActions(Cursor cursor) {
        // Classification uses mMmsUri, so it must already point at the row this cursor came from.
        // The caller keeps ownership of the cursor, which is not closed here.
        handleData_Message(cursor);
        ArrayList<String> keys = new ArrayList<String>();
        // Uses the same array order as the context menu, so the returned keys match the item order
        // a tap would show.
        for (String mimeType : QuickMessageWindow.MMSTYPE_MIMETYPES) {
            if (mActions.containsKey(mimeType)) {
                keys.add(mimeType);
            }
        }
        return keys;
    }

    /**
     * Runs the action collected under the key, as its menu item does.
     */
    public void runAction(String mimeType) {
        // The menu item is not read by the listener, so null is passed. The key must have been
        // collected by the latest handleData_Message, or the lookup finds no list.
        new ContextMenuItemClickListener(mimeType).onMenuItemClick(null);
    }

    /**
     * Checks whether the mimeType has been excluded, to avoid creating UI for it.
     *
     * @param mimeType
     * @return true if in mExcludeMimes
     */
    private boolean isMimeExcluded(String mimeType) {
        // A null exclusion list excludes nothing; matching uses TextUtils.equals, so a null entry
        // matches only a null type.
        if (mExcludeMimes != null) {
            for (String excludeMime : mExcludeMimes) {
                if (TextUtils.equals(excludeMime, mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the action under the given mime type.
     */
    private void considerAdd(Action action, String mimeType) {
        mActions.collect(mimeType, action);
    }

    /*
     * A list of actions collected for one mime type.
     */
    public class ActionList extends ArrayList<Action> {
        private String mTag = null;

        public void setTag(String tag) {
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }
    }

    /*
     * Maps mime types to the action lists collected for them.
     */
    private class ActionMap extends HashMap<String, ActionList> {
        /**
         * Creates the list on the first action for a key and appends later ones, so repeated keys
         * keep every action in insertion order.
         */
        public void collect(String mimeType, Action info) {
            ActionList collectList = this.get(mimeType);
            if (collectList == null) {
                collectList = new ActionList();
                this.put(mimeType, collectList);
            }
            collectList.add(info);
        }
    }

    /*
     * Handles clicks on the context menu items.
     */
    private class ContextMenuItemClickListener implements OnMenuItemClickListener {
        private String mMimeType = null;

        public ContextMenuItemClickListener(String mimeType) {
            mMimeType = mimeType;
        }

        public boolean onMenuItemClick(MenuItem item) {

            // Only the first action under the key runs. Within one handleData_Message call each
            // key is collected at most once, so that is the action built for this row.
            Action action = mActions.get(mMimeType).get(0);
            Log.d(TAG, "QuickAction click:" + action.getMimeType());
            Log.d(TAG, "action getIntent:" + action.getIntent());
            Log.d(TAG, "Quick_Mms_Action:" + "android.intent.action.QuickAction");
            // Intents with the QuickAction prefix are handled in-process by HandleActionQuick; any
            // other intent is started as an activity.
            if (action.getIntent().getAction().startsWith("android.intent.action.QuickAction")) {
                HandleActionQuick(action.getIntent());
            } else {
                try {
                    mContext.startActivity(action.getIntent());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.quickcontact_missing_app, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            // Returning true marks the click as handled whichever path ran.
            return true;
        }
    }

    /**
     * Receives the row URI after a delete has gone through HandleActionQuick.
     */
    public static interface OnDeleteListener {
        public void onDelete(Uri uri);
    }

    private OnDeleteListener mDeleteListener;

    public void setOnDeleteListener(OnDeleteListener l) {
        mDeleteListener = l;
    }

    /**
     * Does nothing when no listener is set; setOnDeleteListener replaces any earlier listener.
     */
    public void callDeleteListener(Uri uri) {
        if (mDeleteListener != null) {
            mDeleteListener.onDelete(uri);
        }
    }
}
