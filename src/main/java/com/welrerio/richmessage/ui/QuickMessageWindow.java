package com.welrerio.richmessage.ui;

import java.util.Arrays;
import java.util.List;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welrerio.richmessage.providers.TelephonyConstant;

/**
 * The quick actions on a message: each action has a key (its "mime type") and the intent that
 * carries it out. Intents whose action starts with android.intent.action.QuickAction are handled
 * by the badge that offers them; the others start an activity.
 */
public class QuickMessageWindow {
    private static final String QUICK_DELETE = "android.intent.action.QuickAction.Quick_Mms_Delete_ACTION";
    private static final String QUICK_EDIT = "android.intent.action.QuickAction.Quick_Mms_Edit_ACTION";
    private static final String QUICK_RESEND = "android.intent.action.QuickAction.Quick_Mms_Resend_ACTION";
    private static final String CONTACT_MIMETYPE = "vnd.android.cursor.item/contact";

    /** The action keys, in the order a menu lists them. */
    public static final List<String> MMSTYPE_MIMETYPES = Arrays.asList(
            "call a address ", "video call", "reply to a message ", "forward a message ",
            "resend to a message ", "edit to a message ", "move to a message ",
            "delete a message ", "add to a contact ", CONTACT_MIMETYPE, "email to", "share");

    public interface Action {
        String getMimeType();

        Intent getIntent();
    }

    /**
     * An action on one message: msgType 0 sms, 1 mms, 2 sim sms, 3 im; msgId its row; srStat its
     * box; the cursor is on the message's row (its "body" is read for share).
     */
    public static class DataAction implements Action {
        private final String mMimeType;
        private final Intent mIntent;

        public DataAction(Context context, String mimeType, int msgType, long msgId,
                String address, int srStat, Cursor cursor) {
            this(context, mimeType, msgType, msgId, null, address, srStat, cursor, false);
        }

        public DataAction(Context context, String mimeType, int msgType, long msgId, String mids,
                String address, int srStat, Cursor cursor, boolean isSpam) {
            mMimeType = mimeType;
            Uri uri = isSpam ? ContentUris.withAppendedId(TelephonyConstant.SPAM.CONTENT_URI, msgId)
                    : TelephonyConstant.MessageSummary.getMessageUri(msgType, msgId);
            mIntent = buildIntent(context, mimeType, msgType, msgId, mids, address, srStat, cursor, uri);
        }

        private static Intent buildIntent(Context context, String mimeType, int msgType,
                long msgId, String mids, String address, int srStat, Cursor cursor, Uri uri) {
            Intent intent;
            if ("call a address ".equals(mimeType)) {
                intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", address, null));
            } else if ("video call".equals(mimeType)) {
                intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", address, null));
                intent.setPackage("com.welrerio.videocall");
            } else if ("reply to a message ".equals(mimeType)) {
                intent = new Intent(msgType == 1 ? ComposeMessageActivity.MMS_REPLY_ACTION
                        : msgType == 3 ? ComposeMessageActivity.IM_REPLY_ACTION
                        : ComposeMessageActivity.SMS_REPLY_ACTION, uri, context,
                        ComposeMessageActivity.class);
            } else if ("forward a message ".equals(mimeType)) {
                intent = new Intent(msgType == 1 ? ComposeMessageActivity.MMS_FORWARD_ACTION
                        : ComposeMessageActivity.SMS_FORWARD_ACTION, uri, context,
                        ComposeMessageActivity.class);
            } else if ("share".equals(mimeType)) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, cursor.getString(cursor.getColumnIndex("body")));
            } else if ("delete a message ".equals(mimeType)) {
                intent = new Intent(QUICK_DELETE, uri);
                intent.putExtra("mids", mids);
                intent.putExtra("msg_box", srStat);
                int thread = cursor.getColumnIndex("thread_id");
                intent.putExtra("thread_id", thread < 0 ? 0 : cursor.getLong(thread));
            } else if ("add to a contact ".equals(mimeType)) {
                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(TelephonyConstant.Mms.isEmailAddress(address)
                        ? ContactsContract.Intents.Insert.EMAIL
                        : ContactsContract.Intents.Insert.PHONE, address);
            } else if ("email to".equals(mimeType)) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
            } else if ("edit to a message ".equals(mimeType)) {
                intent = new Intent(QUICK_EDIT, uri, context, ComposeActivity.class);
                intent.putExtra("msg_type", msgType);
                intent.putExtra("msg_uri", uri);
                intent.putExtra("address", address);
            } else {
                intent = new Intent(QUICK_RESEND, uri);
                intent.putExtra("msg_type", msgType);
                intent.putExtra("msg_id", msgId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        public String getMimeType() {
            return mMimeType;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

    /** Shows the saved contact of an address. */
    public static class ProfileAction implements Action {
        private final Intent mIntent;

        public ProfileAction(Context context, Uri lookupUri, String address) {
            mIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                    TelephonyConstant.Mms.isEmailAddress(address)
                            ? Uri.fromParts("mailto", address, null)
                            : Uri.fromParts("tel", address, null));
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public String getMimeType() {
            return CONTACT_MIMETYPE;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
