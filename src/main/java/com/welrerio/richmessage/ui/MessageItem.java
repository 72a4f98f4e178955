/*
 * Turns one row of the message-summary cursor into a display record for a message list row. It
 * reads the shared columns first, then branches on the "type" column: 0 short message, 3 IM, 1
 * multimedia message. Each branch builds the item's content URI from the parsed id, picks a
 * localized delivery-status string, and for vCard or walkie-talkie payloads fetches the cached
 * contact card or measures the clip's duration. The boolean methods then classify the finished
 * item from type, sr_stat and msg_box.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.VCardItemCache;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.model.SlideshowModel;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.VCardItem;

/**
 * Fields are filled once by the constructor and never recomputed, so a changed row needs a new
 * instance.
 */
class MessageItem {
    private static String TAG ="MessageItem";

    private final Context mContext;
    
    //实际上是消息的状态，发送，发送失败，草稿，接收
    public final int mMsgBox;
    /**
     * Values seen by the predicates below are 0 SMS, 1 MMS, 2 SIM SMS and 3 IM.
     */
    final int mType;
    /**
     * isReceivedMessage counts only 132, 133, 134 and 135 as received.
     */
    final int mSendRecvStatus;
    final long mMsgId;
    final long mDate;
    int mAttachmentType;
    String mAddress = "";
    String mMids = "";
    String mBody = "";
    boolean mReadReport;
    boolean mDeliveryReport;
    /**
     * Stays null for MMS notifications, for MMS rows in box 1 or with a null dr_stat, and for type
     * 2 rows.
     */
    String mDeliveryStatus;
    String mSubject;
    SlideshowModel mSlideshow;
    Uri mMessageUri;
    /**
     * Stays 0 unless the MMS branch marks the row as a notification.
     */
    int mMessageType;
    /**
     * Filled only from a loaded notification PDU; 0 otherwise.
     */
    int mMessageSize = 0;
    /**
     * Milliseconds from MediaPlayer.getDuration; stays 0 when the clip cannot be prepared.
     */
    int mWkVoiceDuration = 0;
    //file_uri，实际上就是图片路径
    String mImgSrc = null;
    String mMimeType = null;
    VCardItem mVCardItem = null;
    /**
     * Read only for MMS rows that are not notifications.
     */
    int mMmsComplexState = 0;
    private static final int MAX_FIRST_SLIDE_TEXT = 200; // chars

    /**
     * The cursor must already be positioned on a row; every column is looked up with
     * getColumnIndexOrThrow, so a missing column throws IllegalArgumentException.
     */
    MessageItem(Context context, Cursor cursor) {
        mContext = context;
        mMsgBox = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
        mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        //mSendRecvStatus; 消息的发送状态（成功，失败，草稿等）
        mSendRecvStatus = cursor.getInt(cursor.getColumnIndexOrThrow("sr_stat"));
        mMimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        mImgSrc = cursor.getString(cursor.getColumnIndexOrThrow("file_uri"));
        mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        // Normalized so callers can use string methods on the address without a null check.
        if (mAddress == null) {
            mAddress = "";
        }
        mMids = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
        // Long.valueOf throws NumberFormatException if the chosen id is not numeric, and that
        // escapes the constructor.
        if (mMids.contains(","))
            // comma-separated ids: use the first valid one
            mMsgId = Long.valueOf(MessageUtils.getFirstVaildFromArray(mMids.split(",")));
        else
            mMsgId = Long.valueOf(mMids);
        mBody = cursor.getString(cursor.getColumnIndexOrThrow("text_body"));
        mDate = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        //Short Message类型
        if (mType == 0) {
            mReadReport = false;
            // dr_stat 0 gives status_none and no report flag, 1 pending, 4 failed, and any other
            // value received; for example 2 sets mDeliveryReport true with status_received.
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("dr_stat"));
            mDeliveryReport = status != 0;
            switch (status) {
                case 0:
                    mDeliveryStatus = mContext.getString(R.string.status_none);
                    break;
                case 1:
                    mDeliveryStatus = mContext.getString(R.string.status_pending);
                    break;
                case 4:
                    mDeliveryStatus = mContext.getString(R.string.status_failed);
                    break;
                default:
                    mDeliveryStatus = mContext.getString(R.string.status_received);
                    break;
            }
            // For id 57 this is the SMS content URI followed by "/57".
            mMessageUri = Uri.parse(TelephonyConstant.Sms.CONTENT_URI + "/" + mMsgId);
            mSubject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
         // ipmessage
             if (ContentType.isVCardType(mMimeType)){
                // The file_uri value is the cache key for the parsed contact card.
                mVCardItem = VCardItemCache.getInstance(mContext).getItem(mImgSrc);
            } else if(MessageUtils.isWalkieTalkieMessage(mMimeType)){
                // Only the SMS branch rewrites the mime type; IM walkie-talkie items keep their
                // stored type.
                mMimeType = "audio/ptt";
                // prepare runs synchronously on the constructing thread; any failure is printed
                // and the duration stays 0, and the player is released on every path.
                MediaPlayer mp=new MediaPlayer();
                try {
                    mp.setDataSource(context, Uri.parse(mImgSrc));
                    mp.prepare();
                    mWkVoiceDuration = mp.getDuration();
                } catch (Exception e) {
                   e.printStackTrace();
                } finally {
                    mp.release();
                }
          }

        } else if(mType == 3) { // IPMesage
            // IM status comes from msg_box, not dr_stat: 4 pending, 5 failed, anything else
            // received. mDeliveryReport is never set here, so it stays false.
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
                 switch (status) {
                     case 4:
                         mDeliveryStatus = mContext.getString(R.string.status_pending);
                         break;
                     case 5:
                         mDeliveryStatus = mContext.getString(R.string.status_failed);
                         break;
                     default:
                         mDeliveryStatus = mContext.getString(R.string.status_received);
                     break;
                 }

            mMessageUri = Uri.parse(TelephonyConstant.IM.CONTENT_URI + "/" + mMsgId);

            if (ContentType.isVCardType(mMimeType)){
                mVCardItem = VCardItemCache.getInstance(mContext).getItem(mImgSrc);
            }else if(MessageUtils.isWalkieTalkieMessage(mMimeType)){
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(context, Uri.parse(mImgSrc));
                    mp.prepare();
                    mWkVoiceDuration = mp.getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mp.release();
                }
            }
 
        } else if (mType == 1) { //Multimedia Message
            mMessageUri = Uri.parse(TelephonyConstant.Mms.CONTENT_URI + "/" + mMsgId);
            // sr_stat 132, 133 or 135 marks the row as a notification (type
            // MESSAGE_TYPE_NOTIFICATION_IND). Any other value leaves mMessageType at 0.
            if (mSendRecvStatus == 133 ||  
                        mSendRecvStatus == 135 || 
                        mSendRecvStatus == 132)
                mMessageType = PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND;
            mSubject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
            // Used only for notifications; other MMS rows are built from cursor columns alone.
            PduPersister persister = PduPersister.getPduPersister(mContext);
            if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mMessageType) {
                mDeliveryReport = false;
                try {
                    // Any exception, including a failed cast or a null content location, is logged
                    // and leaves mBody with the text_body value and mMessageSize at 0.
                    NotificationInd notifInd = (NotificationInd) persister.load(mMessageUri);
                      //对于messagetype为MESSAGE_TYPE_NOTIFICATION_IND的数据来说，他的body的值是contentlocation
                    mBody = new String(notifInd.getContentLocation());
                    mMessageSize = (int) notifInd.getMessageSize();
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            } else {
            		//复杂短信存储状态
                mMmsComplexState = cursor.getInt(cursor.getColumnIndexOrThrow("complex"));
                
                // Read as a string so that non-numeric values reach the NumberFormatException
                // handler. Rows in box 1 skip this and keep no delivery report.
                String report = cursor.getString(cursor.getColumnIndexOrThrow("dr_stat"));
                if (report != null && mMsgBox!=1) {
                    try {
                        int status = Integer.parseInt(report);
                        mDeliveryReport = status != 0;
                        // "2" gives received, "1" or "-1" pending, "3" rejected; "0" clears the
                        // report flag yet still sets the status text to failed through the default
                        // case.
                        switch (status) {
                            case 3:
                                mDeliveryStatus = mContext.getString(R.string.status_rejected);
                                break;
                            case 2:
                                mDeliveryStatus = mContext.getString(R.string.status_received);
                                break;
                            case -1:
                            case 1:
                                mDeliveryStatus = mContext.getString(R.string.status_pending);
                                break;
                            default:
                                mDeliveryStatus = mContext.getString(R.string.status_failed);
                                break;
                        }
                        Log.d(TAG, "status = " + status);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Value for delivery report was invalid.");
                        mDeliveryReport = false;
                    }
                } else
                    mDeliveryReport = false;

                // A non-null rr_stat is parsed the same way; null or non-numeric values clear the
                // read-report flag.
                report = cursor.getString(cursor.getColumnIndexOrThrow("rr_stat"));
                if (report == null) {
                    Log.e(TAG, "Value for read report was null.");
                    mReadReport = false;
                } else {
                    try {
                        int status = Integer.parseInt(report);
                        // Only READ_STATUS_READ and READ_STATUS__DELETED_WITHOUT_BEING_READ count
                        // as a read report. Any other number clears the flag.
                        mReadReport = status == PduHeaders.READ_STATUS_READ || status == PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Value for read report was invalid.");
                        mReadReport = false;
                    }
                }
                
                // vCard lookup happens only for non-notification MMS rows.
                if (ContentType.isVCardType(mMimeType)){
                    mVCardItem = VCardItemCache.getInstance(mContext).getItem(mImgSrc);
                }
            }
            
        }
    }

    public boolean isMms() {
        return mType == 1;
    }

    public boolean isSms() {
        return mType == 0;
    }
    
    public boolean isIM() {
        return mType == 3;
    }

    public boolean isSimSms() {
        return mType == 2;
    }
    
    /**
     * An SMS counts as IP only when both the mime type and file_uri are non-empty.
     */
    public boolean isIpSms() {
        return isSms() && !TextUtils.isEmpty(mMimeType) &&!TextUtils.isEmpty(mImgSrc);
    }
    
    public boolean isReceivedMessage() {
        return mSendRecvStatus == 134 
                || mSendRecvStatus == 132
                || mSendRecvStatus == 133 
                || mSendRecvStatus == 135;
    }

    /**
     * MMS is outgoing only in box 4, while SMS and IM are outgoing in boxes 4, 5 or 6; type 2 rows
     * are never outgoing.
     */
    public boolean isOutgoingMessage() {
        boolean ongoingMms = isMms() && mMsgBox == 4;
        boolean ongoingSms = isSms() && 
                (mMsgBox == 5 
                || mMsgBox == 4
                || mMsgBox == 6);
        boolean ongoingIm = isIM() && 
                (mMsgBox == 5 
                || mMsgBox == 4
                || mMsgBox == 6);

        return ongoingMms || ongoingSms ||ongoingIm;
    }

    public int getMsgBox() {
        return mMsgBox;
    }
}
