package com.welrerio.richmessage.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageUtils;

/**
 * The catalogue of message views: each view id has a title and a selection on message_summary
 * (view 11, the conversations, selects main threads; view 10, the spam, is the spam table).
 */
public class MessageViewManager {
    public static final int VIEW_INBOX = 1;
    public static final int VIEW_SENT = 2;
    public static final int VIEW_OUTBOX = 3;
    public static final int VIEW_DRAFT = 4;
    public static final int VIEW_SIM = 5;
    public static final int VIEW_SEND_FAILED = 6;
    public static final int VIEW_DOWNLOAD_FAILED = 7;
    public static final int VIEW_ALL = 8;
    public static final int VIEW_IM = 9;
    public static final int VIEW_SPAM = 10;
    public static final int VIEW_CONVERSATION = 11;
    public static final int VIEW_UNREAD = 12;

    private static final String NORMAL = "type != 2 AND category = 0";

    public static int getViewNameById(int viewId) {
        switch (viewId) {
            case VIEW_INBOX: return R.string.st_view_inbox;
            case VIEW_SENT: return R.string.st_view_sent;
            case VIEW_OUTBOX: return R.string.st_view_outbox;
            case VIEW_DRAFT: return R.string.st_view_draft;
            case VIEW_SIM: return R.string.st_view_sim;
            case VIEW_SEND_FAILED: return R.string.st_view_send_failed;
            case VIEW_DOWNLOAD_FAILED: return R.string.st_view_download_failed;
            case VIEW_ALL: return R.string.st_view_all;
            case VIEW_IM: return R.string.st_view_im;
            case VIEW_SPAM: return R.string.st_view_spam;
            case VIEW_CONVERSATION: return R.string.st_view_conversation;
            case VIEW_UNREAD: return R.string.st_view_unread;
            default: return 0;
        }
    }

    public static String getSelWhereByViewId(int viewId) {
        switch (viewId) {
            case VIEW_INBOX: return "msg_box = 1 AND " + NORMAL;
            case VIEW_SENT: return "msg_box = 2 AND " + NORMAL;
            case VIEW_OUTBOX: return "msg_box IN (4, 6) AND " + NORMAL;
            case VIEW_DRAFT: return "msg_box = 3 AND " + NORMAL;
            case VIEW_SIM: return "type = 2";
            case VIEW_SEND_FAILED: return "sr_stat = 130 AND " + NORMAL;
            case VIEW_DOWNLOAD_FAILED: return "sr_stat = 133 AND " + NORMAL;
            case VIEW_IM: return "type = 3 AND category = 0";
            case VIEW_CONVERSATION: // a thread of only a draft too
                return "message_count > 0 OR _id IN (SELECT thread_id FROM message_summary"
                        + " WHERE msg_box = 3)";
            case VIEW_UNREAD: return "read = 0 AND " + NORMAL;
            case VIEW_SPAM: return null;
            default: return NORMAL;
        }
    }

    /** The view a message of this type (0 sms, 1 mms, 2 sim sms, 3 im) and box is listed in. */
    public static int getViewIDByType(int msgType, int msgBox) {
        if (msgType == 2) {
            return VIEW_SIM;
        }
        switch (msgBox) {
            case 1: return VIEW_INBOX;
            case 2: return VIEW_SENT;
            case 3: return VIEW_DRAFT;
            case 4:
            case 6: return VIEW_OUTBOX;
            case 5: return VIEW_SEND_FAILED;
            default: return VIEW_ALL;
        }
    }

    public static int getViewMsgCount(Context context, int viewId) {
        Uri uri = viewId == VIEW_CONVERSATION ? TelephonyConstant.MainThreads.CONTENT_URI
                : viewId == VIEW_SPAM ? TelephonyConstant.SPAM.CONTENT_URI
                : TelephonyConstant.MessageSummary.CONTENT_URI;
        Cursor c = context.getContentResolver().query(uri, new String[] { "_id" },
                getSelWhereByViewId(viewId), null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Loads the SIM card's messages into the SIM view when a card is present and the view asked
     * for is the SIM view or any view (-1); the handler, if given, then gets the view id.
     */
    public static void syncSimMessageIfNeed(final Context context, final Handler handler,
            final int viewId) {
        if (viewId != -1 && viewId != VIEW_SIM) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || !tm.hasIccCard()) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                MessageUtils.loadAllMessagesFromSim(context);
                if (handler != null) {
                    handler.sendEmptyMessage(viewId);
                }
            }
        }, "SyncSimMessage").start();
    }
}
