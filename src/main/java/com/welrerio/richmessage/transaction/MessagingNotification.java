package com.welrerio.richmessage.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.backup.BackupRestoreActivity;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.plugin.DownloadInfo;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageListActivity;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.MessageViewManager;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is used to update the notification indicator. It will check whether
 * there are unread messages. If yes, it would show the notification indicator,
 * otherwise, hide the indicator.
 */
public class MessagingNotification {
    private static final String TAG = "MessagingNotification";

    public static final int NOTIFICATION_ID = 100123;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 100789;
    public static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 100531;
    public static final int ALERT_ONLY_NOTIFICATION_ID = 1002010;
    public static final int SIM_FULL_NOTIFICATION_ID = 100234;
    public static final int SIM_MESSAGE_FAILED_NOTIFICATION_ID = 100456;
    public static final int BACKUP_RESTORE_NOTIFICATION_ID = 100533;
    public static final int DOWNLOADING_NOTIFICATION_ID = 100534;
    private static int mMsgCount = 0;

    public static final String NOTIFICATION_DELETED_ACTION =
            "com.welrerio.richmessage.NOTIFICATION_DELETED_ACTION";
    
    public static final int DELIVERY_NOTIFICATION_ID = 1002014;

    private static final int COLUMN_THREAD_ID   = 0;
    private static final int COLUMN_DATE     = 1;
    private static final int COLUMN_MMS_ID     = 2;

    // For SMS Notification
    private static final int COLUMN_SMS_ADDRESS = 2;
    private static final int COLUMN_SUBJECT    = 3;
    private static final int COLUMN_SMS_BODY   = 4;
    
    private static final int COLUMN_SUBJECT_CS = 4;
    

    private static final String[] MMS_STATUS_PROJECTION = new String[] {
        "thread_id",
        "date",
        "_id",
        "sub",
        "sub_cs"
    };

    private static final String[] SMS_STATUS_PROJECTION = new String[] {
        "thread_id",
        "date",
        "address",
        "subject",
        "body"
    };

    // seen = 0 && read = 0: unread messages whose notification was not dismissed yet
    private static final String UNKOWN_INCOMING_MESSAGE_CONSTRAINT =
    	"(seen=0 and read=0 and type != 2 and category=0)";

    private static final String NEW_INCOMING_SM_CONSTRAINT =
            "(type = 1 AND read = 0)";
    
    private static final String UNKOWN_INCOMING_MESSAGE_IN_SIM =
            "(seen = 0 and read = 0 and type = 2)";

    private static final String NEW_INCOMING_MM_CONSTRAINT =
        "(msg_box=1 AND read=0 AND (m_type=130 OR m_type=132)"
        + " AND _id not in (select mid from message_summary where type = 1 and category=1))";

    private MessagingNotification() {
    }

    /**
     * Updates all pending notifications, clearing or updating them as appropriate. The caller
     * should be in a background thread.
     */
    public static void updateNewMessageIndicator(Context context) {
        updateNewMessageIndicator(context, false);
    }

    /**
     * Updates all pending notifications, clearing or updating them as
     * appropriate. The caller should be in a background thread.
     */
    public static void updateNewMessageIndicator(Context context, boolean isNew) {
        // Look at the messages in each conversation and organize them correctly
        // in the order in which notifications should be generated.

        // Add others to the notifications set.
        SortedSet<MmsSmsNotificationInfo> notificationSet =
                new TreeSet<MmsSmsNotificationInfo>(INFO_COMPARATOR);
        int msgcount = 0;

        msgcount += accumulateNotificationInfo(
        		notificationSet,
        		getSummaryKnownMessageNotificationInfo(context, UNKOWN_INCOMING_MESSAGE_CONSTRAINT));
        int simCount = accumulateNotificationInfo(notificationSet,
                getSummaryKnownMessageNotificationInfo(context, UNKOWN_INCOMING_MESSAGE_IN_SIM));
        msgcount += simCount;
        
        mMsgCount = msgcount;
        if (!notificationSet.isEmpty()) {
            notificationSet.first().deliver(context, isNew, msgcount, simCount);
        } else {
            cancelNotification(context, NOTIFICATION_ID);
        }
    }

    
    public static void updateNewSpamInfo(Context context, boolean isSpam) {
        // Look at the messages in each conversation and organize them correctly
        // in the order in which notifications should be generated.

        // Add others to the notifications set.
        SortedSet<MmsSmsNotificationInfo> notificationSet =
                new TreeSet<MmsSmsNotificationInfo>(INFO_COMPARATOR);
        int msgcount = 0;

        msgcount += accumulateNotificationInfo(
                notificationSet,
                getSpamMsgInfo(context, "(seen = 0 AND read = 0)"));
        
        mMsgCount = msgcount;
        if (!notificationSet.isEmpty()) {
            notificationSet.first().deliverSpam(context, msgcount);
        } else {
            cancelNotification(context, NOTIFICATION_ID);
        }
    }

    static void updateDeliveryIndicator(Context context) {
        Notification n = new Notification();

        // Update the notification.
        n.sound = getNotificationSound(context);

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(DELIVERY_NOTIFICATION_ID, n);
    }

    private static final int accumulateNotificationInfo(SortedSet set, MmsSmsNotificationInfo info) {
        if (info != null) {
            set.add(info);
            return info.mCount;
        }
        return 0;
    }

    private static final MmsSmsNotificationInfo getSummaryKnownMessageNotificationInfo(
            Context context, String selection) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(TelephonyConstant.MessageSummary.CONTENT_URI, null,
                selection, null, "date desc");
        
        try {
            String address = null;
            String sub = null;
            String body = null;
            int resourceId = R.drawable.stat_notify_sms;
            long threadId = -1;
            long timeMillis = 0;
            if (cursor != null && cursor.moveToFirst()) {
                
                address = cursor.getString(cursor
                    .getColumnIndexOrThrow("address"));
                if (cursor.getInt(
                        cursor.getColumnIndexOrThrow("type")) == 1) {
                    body = cursor.getString(
                            cursor.getColumnIndexOrThrow("subject"));
                    resourceId = R.drawable.stat_notify_mms;
                }else {
                    body = cursor.getString(
                            cursor.getColumnIndexOrThrow("text_body"));
                    
                    String mms_type = cursor.getString(cursor
                            .getColumnIndexOrThrow("mimetype"));
                    if (!TextUtils.isEmpty(mms_type)) {
                        if (ContentType.isImageType(mms_type)) {
                            body = context.getResources().getString(R.string.Im_Attachment_Image);
                        } else if (ContentType.isAudioType(mms_type)) {
                            body = context.getResources().getString(R.string.Im_Attachment_Audio);
                        } else if (ContentType.isVideoType(mms_type)) {
                            body = context.getResources().getString(R.string.Im_Attachment_Video);
                        } else if (ContentType.isVCardType(mms_type)) {
                            body = context.getResources().getString(R.string.Im_Attachment_Vcard);
                        } else {
                            body = context.getResources().getString(R.string.Im_Attachment);
                        }
                        resourceId = R.drawable.stat_notify_mms;
                    }
                }

                threadId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("thread_id"));
                timeMillis = cursor.getLong(cursor
                    .getColumnIndexOrThrow("date"));
                return getNewMessageNotificationInfo(address, body, context,
                        resourceId, sub, threadId, timeMillis, cursor.getCount());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    
    private static final MmsSmsNotificationInfo getSpamMsgInfo(
            Context context, String selection) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(TelephonyConstant.SPAM.CONTENT_URI, null,
                selection, null, "date desc");
        
        try {
            String address = null;
            String sub = null;
            String body = null;
            int resourceId = R.drawable.stat_notify_sms;
            long threadId = -1;
            long timeMillis = 0;
            if (cursor != null && cursor.moveToFirst()) {
                
                address = cursor.getString(cursor
                    .getColumnIndexOrThrow("address"));
                body = cursor.getString(
                            cursor.getColumnIndexOrThrow("body"));
                    
                threadId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("thread_id"));
                timeMillis = cursor.getLong(cursor
                    .getColumnIndexOrThrow("date"));
                return getSpamNotiInfo(address, body, context,
                        resourceId, sub, threadId, timeMillis, cursor.getCount());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static final MmsSmsNotificationInfo getNewMessageNotificationInfo(
            String address, String body, Context context, int resourceId, String sub,
            long threadId, long timeMillis, int count) {
        return getNewMessageNotificationInfo(address, body, context,
                resourceId, sub, threadId, timeMillis, count, null);
    }

    private static final MmsSmsNotificationInfo getNewMessageNotificationInfo(
            String address, String body, Context context, int resourceId, String sub,
            long threadId, long timeMillis, int count, Intent clickIntent) {
        clickIntent = new Intent(context, MmsSystemEventReceiver.class);
        clickIntent.setAction("com.welrerio.richmessage.notification.action");
        clickIntent.setData(Uri.parse("" + System.currentTimeMillis()));

        String sender = buildTickerMessage(
            context, address, null, null).toString();
        String senderInfo = sender.substring(0, sender.length() - 2);

        CharSequence ticker = buildTickerMessage(
            context, address, sub, body);

        return new MmsSmsNotificationInfo(
                clickIntent, body, resourceId, ticker, timeMillis, senderInfo, count);
    }
    
    private static final MmsSmsNotificationInfo getSpamNotiInfo(
            String address, String body, Context context, int resourceId, String sub,
            long threadId, long timeMillis, int count) {
        Intent clickIntent;
        clickIntent = new Intent(context, MmsSystemEventReceiver.class);
        clickIntent.setAction("com.welrerio.richmessage.notification.action");
        clickIntent.setData(Uri.parse("" + System.currentTimeMillis()));
        clickIntent.putExtra("spam_new", true);
        String sender = buildTickerMessage(
            context, address, null, null).toString();
        String senderInfo = sender.substring(0, sender.length() - 2);

        CharSequence ticker = buildTickerMessage(
            context, address, sub, body);

        return new MmsSmsNotificationInfo(
                clickIntent, body, resourceId, ticker, timeMillis, senderInfo, count);
    }

    private static final class MmsSmsNotificationInfo {
        public Intent mClickIntent;
        public String mDescription;
        public int mIconResourceId;
        public CharSequence mTicker;
        public long mTimeMillis;
        public String mTitle;
        public int mCount;

        public MmsSmsNotificationInfo(Intent clickIntent, String description,
                int iconResourceId, CharSequence ticker, long timeMillis, String title,
                int count) {
            mClickIntent = clickIntent;
            mDescription = description;
            mIconResourceId = iconResourceId;
            mTicker = ticker;
            mTimeMillis = timeMillis;
            mTitle = title;
            mCount = count;
        }

        public void deliver(Context context, boolean isNew, int count, int simCount) {
            updateNotification(context, mClickIntent, mDescription, mIconResourceId,
                    isNew, mTicker, mTimeMillis, mTitle, count, simCount);
        }
        
        public void deliverSpam(Context context, int count) {
            notifySpamInfo(context, mClickIntent, mDescription, mIconResourceId,
                    mTicker, mTimeMillis, mTitle, count);
        }

        public long getTime() {
            return mTimeMillis;
        }
    }

    private static final class MmsSmsNotificationInfoComparator
    implements Comparator<MmsSmsNotificationInfo> {
        public int compare(MmsSmsNotificationInfo info1, MmsSmsNotificationInfo info2) {
            return Long.signum(info2.getTime() - info1.getTime());
        }
    }

    private static final MmsSmsNotificationInfoComparator INFO_COMPARATOR =
            new MmsSmsNotificationInfoComparator();
    
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    private static Intent getAppIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, TelephonyConstant.Threads.CONTENT_URI);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
 
    private static Intent sNotificationOnDeleteIntent =
        new Intent(NOTIFICATION_DELETED_ACTION);
    
	private static void updateNotification(Context context,
                                           Intent clickIntent,
                                           String description,
                                           int iconResourceId,
                                           boolean isNew,
                                           CharSequence ticker,
                                           long timeMillis, 
                                           String title,
                                           int count, 
                                           int simCount) {
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strValue = prefs.getString("pref_key_notifications_setting", "1");
        int iValue = Integer.parseInt(strValue);
        if (iValue == 3) {
            return;
        }
        
        CharSequence tic = ticker;
        if (iValue == 2) {
            tic = ticker.subSequence(0, ticker.toString().indexOf(":"));
        }
		Notification n = new Notification(iconResourceId, tic, timeMillis);
		if(count>1){        	
			String mDescription =context.getString(R.string.notification_multiple);
			String mTitle= context.getString(R.string.notification_multiple_title);
			String sim_des= context.getString(R.string.notification_sim);
            if (simCount > 0) {
                mDescription = new StringBuilder(
                        mDescription.replaceAll("%s", Integer.toString(count)))
                        .append(" ").append(sim_des.replaceAll("%s", Integer.toString(simCount)))
                        .toString();
            } else {
                mDescription = mDescription.replaceAll("%s", Integer.toString(count));
            }
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
			n.setLatestEventInfo(context, mTitle,
	                mDescription,
	                pendingIntent);
		}else{		    
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					clickIntent, 0);
			if (iValue == 2) {
		            description = "";
		    }
            n.setLatestEventInfo(context, title,
                description,
                pendingIntent);
		}
		        
        if (isNew) {
            // Vibrate when and if the preference is set.
            String vibrateWhen;
            if (prefs.contains("pref_key_vibrateWhen")) {
                vibrateWhen = prefs.getString("pref_key_vibrateWhen", null);
            } else if (prefs.contains("pref_key_vibrate")) {
                boolean vibrate = prefs.getBoolean("pref_key_vibrate", false);
                if (vibrate) {
                    vibrateWhen =
                        context.getString(R.string.prefDefault_vibrate_true);
                } else {
                    vibrateWhen =
                        context.getString(R.string.prefDefault_vibrate_false);
                }
            } else {
                vibrateWhen =
                    context.getString(R.string.prefDefault_vibrateWhen);
            }
            
            String[] stringArray = context.getResources().getStringArray(R.array.prefValues_vibrateWhen);
            String vibrateAlways = stringArray[0];
            String vibrateSilent = stringArray[1];
            
            boolean vibrateAlwaysBoolean = vibrateWhen.equals(vibrateAlways);
            boolean vibrateSilentBoolean = vibrateWhen.equals(vibrateSilent);
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean nowSilent =
                    audioManager.getRingerMode() ==
                            AudioManager.RINGER_MODE_VIBRATE;
            if (vibrateAlwaysBoolean || (vibrateSilentBoolean && nowSilent)) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            n.sound = getNotificationSound(context);
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledARGB = 0xff00ff00;
            n.ledOnMS = 200;
            n.ledOffMS = 4000;
        }

        n.deleteIntent = PendingIntent
                .getBroadcast(context, 0, sNotificationOnDeleteIntent, 0);
        NotificationManager nm = (NotificationManager)
    		        context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, n);
        return;
	}
    
	private static void notifySpamInfo(Context context,
                                           Intent clickIntent,
                                           String description,
                                           int iconResourceId,
                                           CharSequence ticker,
                                           long timeMillis, 
                                           String title,
                                           int count
                                           ) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strValue = prefs.getString("pref_key_notifications_setting", "1");
        int iValue = Integer.parseInt(strValue);
        if (iValue == 3) {
            return;
        }
        CharSequence tic = ticker;
        if (iValue == 2) {
            tic = ticker.subSequence(0, ticker.toString().indexOf(":"));
        }
		Notification n = new Notification(iconResourceId, tic, timeMillis);
		if(count>0){        	
			String mDescription =context.getString(R.string.notification_spam);
			String mTitle= context.getString(R.string.notification_spam_title);
			mDescription = mDescription.replaceAll("%s", Integer.toString(count));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
			n.setLatestEventInfo(context, mTitle,
	                mDescription,
	                pendingIntent);
		}

        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean nowSilent =
                audioManager.getRingerMode() ==
                        AudioManager.RINGER_MODE_VIBRATE;
        if (nowSilent) {
        }
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.ledARGB = 0xff00ff00;
        n.ledOnMS = 200;
        n.ledOffMS = 4000;
        
        n.deleteIntent = PendingIntent
        .getBroadcast(context, 0, sNotificationOnDeleteIntent, 0);
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, n);
        return;
	}


	private static CharSequence buildTickerMessage(Context context, String address,
    		String subject, String body) {
    	
    	String displayAddress = MessageUtils.getContactNameByAddress(context, address);
        StringBuilder buf = new StringBuilder(
                displayAddress == null
                ? ""
                        : displayAddress.replace('\n', ' '));
        buf.append(':').append(' ');

        int offset = buf.length();
        if (!TextUtils.isEmpty(subject)) {
            subject = subject.replace('\n', ' ');
            buf.append(subject);
            buf.append(' ');
        }

        if (!TextUtils.isEmpty(body)) {
            body = body.replace('\n', ' ');
            buf.append(body);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanText;
    }

    private static String getMmsSubject(String sub, int charset) {
        return TextUtils.isEmpty(sub) ? ""
                : new EncodedStringValue(charset, PduPersister.getBytes(sub)).getString();
    }

    public static void notifyDownloadFailed(Context context) {
        notifyFailed(context, true, true/* need isDownload to distinguish
                                         * the "transaction" is sending or
                                         * downloading */);
    }

    static void notifySendFailed(Context context, boolean isMms) {
        notifyFailed(context, isMms, false);
    }

    private static void notifyFailed(Context context, boolean isMms, boolean isDownload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strValue = prefs.getString("pref_key_notifications_setting", "1");
        int iValue = Integer.parseInt(strValue);
        if (iValue == 3) {
            return;
        }
        NotificationManager notificationMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent failedIntent = new Intent();
        failedIntent.setClass(context, MessageListActivity.class);
        failedIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        failedIntent.putExtra("viewIndex", isDownload?MessageViewManager.VIEW_DOWNLOAD_FAILED:MessageViewManager.VIEW_SEND_FAILED);
        PendingIntent failedPendingIntent;
        
        if (isDownload) {
            failedPendingIntent = PendingIntent.getActivity(context,
                    7, 
                    failedIntent,
                    0);
        } else {
            failedPendingIntent= PendingIntent.getActivity(context,
                    6,
                    failedIntent,
                    0);
        }
                 
        Notification failedNotification = new Notification();
        failedNotification.icon = isMms?R.drawable.stat_notify_mms_failed:R.drawable.stat_notify_sms_failed;
        String title;
        if (isDownload) { 
            title = context.getString(R.string.message_download_failed_title);
        } else {
            title = context.getString(R.string.message_send_failed_title);
        }
        
        failedNotification.tickerText = title;
        
        failedNotification.setLatestEventInfo(context,
                title,
                context.getString(R.string.message_failed_body),
                failedPendingIntent);

        boolean vibrate = prefs.getBoolean("pref_key_vibrate", true);

        if (vibrate) {
            failedNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        failedNotification.sound = getNotificationSound(context);

        if (isDownload) {
            notificationMgr.notify(DOWNLOAD_FAILED_NOTIFICATION_ID, failedNotification);
        } else {
            notificationMgr.notify(MESSAGE_FAILED_NOTIFICATION_ID, failedNotification);
        }
    }

    public static void updateSendFailedNotification(Context context) {
        final String selection =
            "sr_stat=130 and category=0 and type != 2";
        Cursor mmsCursor = SqliteWrapper.query(context, context.getContentResolver(),
        		TelephonyConstant.MessageSummary.CONTENT_URI,
                null, selection, null, null);
        try {
            if (mmsCursor != null && mmsCursor.getCount() >= 1) {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent failedIntent = new Intent();
                failedIntent.setClass(context, MessageListActivity.class);
                failedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                failedIntent.putExtra("viewIndex", MessageViewManager.VIEW_SEND_FAILED);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        6,
                        failedIntent, 0);

                Notification failedNotification = new Notification();
                failedNotification.icon = R.drawable.stat_notify_sms_failed;
                String title = context.getString(R.string.message_send_failed_title);
                failedNotification.tickerText = title;
                
                failedNotification.setLatestEventInfo(context,
                        title,
                        context.getString(R.string.message_failed_body),
                        pendingIntent);

                nm.notify(MESSAGE_FAILED_NOTIFICATION_ID, failedNotification);
            } else {
                cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
            }
        } finally {
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }

    }
    
    public static void updateSimSendFailedNotification(Context context) {
        final String selection =
            "sr_stat=130 and category=0 and type=2";
        Cursor mmsCursor = SqliteWrapper.query(context, context.getContentResolver(),
        		TelephonyConstant.MessageSummary.CONTENT_URI,
                null, selection, null, null);
        if (mmsCursor != null && mmsCursor.getCount() >= 1) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent failedIntent = new Intent();
            failedIntent.setAction(Intent.ACTION_VIEW);
            failedIntent.setClass(context, MessageListActivity.class);
            failedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            failedIntent.putExtra("viewIndex", MessageViewManager.VIEW_SIM);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    5,
                    failedIntent, 0);

            Notification failedNotification = new Notification();
            failedNotification.icon = R.drawable.stat_notify_sms_failed;
            String title = context.getString(R.string.sim_message_send_failed_title);
            failedNotification.tickerText = title;
            
            failedNotification.setLatestEventInfo(context,title,
                    context.getString(R.string.message_failed_body), pendingIntent);
            nm.notify(SIM_MESSAGE_FAILED_NOTIFICATION_ID, failedNotification);
        } else {
            cancelNotification(context, SIM_MESSAGE_FAILED_NOTIFICATION_ID);
        }
        if (mmsCursor != null) {
            mmsCursor.close();
        }

    }

    public static void updateDownloadFailedNotification(Context context) {
        final String selection =
                "sr_stat=133 and seen=0 and category=0";

        Cursor mmsCursor = SqliteWrapper.query(context, context.getContentResolver(),
        		TelephonyConstant.MessageSummary.CONTENT_URI,
                null, selection, null, "date desc");

        if (mmsCursor != null && mmsCursor.getCount() >= 1) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent failedIntent = new Intent(context, MessageListActivity.class);
            failedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            failedIntent.putExtra("viewIndex", MessageViewManager.VIEW_DOWNLOAD_FAILED);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    7, failedIntent,
                    0);

            Notification failedNotification = new Notification();
            failedNotification.icon = R.drawable.stat_notify_mms_failed;
            String title = context.getString(R.string.message_download_failed_title);
            failedNotification.tickerText = title;
            
            failedNotification.setLatestEventInfo(context,
                    title,
                    context.getString(R.string.message_failed_body),
                    pendingIntent);


            nm.notify(DOWNLOAD_FAILED_NOTIFICATION_ID, failedNotification);
        } else {
            cancelNotification(context, DOWNLOAD_FAILED_NOTIFICATION_ID);
        }

        if (mmsCursor != null) {
            mmsCursor.close();
        }

    }

    /**
     * Play the new message alert sound/vibration and lights only, without
     * showing any notification content.
     * @param context the context to use
     */
    static void alert(Context context) {
        Notification alertNotification = new Notification();
        boolean vibrate =
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        if (vibrate) {
            alertNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        alertNotification.sound = getNotificationSound(context);

        alertNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        alertNotification.ledARGB = 0xff00ff00;
        alertNotification.ledOnMS = 200;
        alertNotification.ledOffMS = 4000;

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ALERT_ONLY_NOTIFICATION_ID, alertNotification);
    }
    private static Uri getNotificationSound(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ringtoneURI = prefs.getString("pref_key_ringtone", null);
        Uri ringtoneUri;
        if (!TextUtils.isEmpty(ringtoneURI) && ringtoneURI.equals("art_mms_notification_silent")){
            ringtoneUri = null;
        }else if (!TextUtils.isEmpty(ringtoneURI) && MessageUtils.checkRingtoneExist(context, ringtoneURI)){
            ringtoneUri = Uri.parse(ringtoneURI); 
        } else if (ringtoneURI == null) {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        } else {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        }
        
        return ringtoneUri;
    }
    
    public static void notifyUserInfo(Context context, BackupRestoreActivity.NotifyInfo notifyInfo) {
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notifyInfo.intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (notifyInfo.showProgress) {
            notification = new Notification.Builder(context)
             .setAutoCancel(notifyInfo.canClear)
             .setContentTitle(notifyInfo.title)
             .setContentInfo(notifyInfo.percent + "%")
             .setContentText(notifyInfo.text)
             .setContentIntent(contentIntent)
             .setOngoing(notifyInfo.canClear ? false : true)
             .setProgress(100, notifyInfo.percent, false)
             .setSmallIcon(notifyInfo.iconId)
             .setWhen(0)
             .getNotification();
        } else {
            notification = new Notification.Builder(context)
             .setAutoCancel(notifyInfo.canClear)
             .setContentTitle(notifyInfo.title)
             .setContentText(notifyInfo.text)
             .setContentIntent(contentIntent)
             .setOngoing((notifyInfo.canClear? false:true))
             .setSmallIcon(notifyInfo.iconId)
             .setSound(getNotificationSound(context))
             .getNotification();
        }
        
        if (notifyInfo.cancelPrev) {
            notification.tickerText = notifyInfo.title;
            nm.cancel(notifyInfo.id);
        }
        nm.notify(notifyInfo.id, notification);
    }
    
    public static void notifyUserAboutDownload(Context context, DownloadInfo notifyInfo) {
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notifyInfo.intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (notifyInfo.showProgress) {
            notification = new Notification.Builder(context)
             .setAutoCancel(notifyInfo.canClear)
             .setContentTitle(notifyInfo.title)
             .setContentInfo(notifyInfo.percent + "%")
             .setContentText(notifyInfo.text)
             .setOngoing(notifyInfo.canClear ? false : true)
             .setProgress(100, notifyInfo.percent, false)
             .setSmallIcon(notifyInfo.iconId)
             .setWhen(0)
             .getNotification();
        } else {
            notification = new Notification.Builder(context)
             .setAutoCancel(notifyInfo.canClear)
             .setContentTitle(notifyInfo.title)
             .setContentText(notifyInfo.text)
             .setContentIntent(contentIntent)
             .setOngoing((notifyInfo.canClear? false:true))
             .setSmallIcon(notifyInfo.iconId)
             .setSound(getNotificationSound(context))
             .getNotification();
        }
        
        if (notifyInfo.cancelPrev) {
            notification.tickerText = notifyInfo.title;
            nm.cancel(notifyInfo.id);
        }
        nm.notify(notifyInfo.id, notification);

    }
}
