package com.welrerio.richmessage.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.quickmms.QuickMmsBadge;

/**
 * The quick actions on a message: each action has a key (its "mime type") and the intent that
 * carries it out. Intents whose action starts with android.intent.action.QuickAction are handled
 * by the badge that offers them; the others start an activity. The window itself pops up over a
 * message and lists the actions that fit it, as the message's badge offers them.
 */
public class QuickMessageWindow implements AdapterView.OnItemClickListener {
    private static final String QUICK_DELETE = "android.intent.action.QuickAction.Quick_Mms_Delete_ACTION";
    private static final String QUICK_EDIT = "android.intent.action.QuickAction.Quick_Mms_Edit_ACTION";
    private static final String QUICK_RESEND = "android.intent.action.QuickAction.Quick_Mms_Resend_ACTION";
    private static final String CONTACT_MIMETYPE = "vnd.android.cursor.item/contact";

    /** The action keys, in the order a menu lists them. */
    public static final List<String> MMSTYPE_MIMETYPES = Arrays.asList(
            "call a address ", "video call", "reply to a message ", "forward a message ",
            "resend to a message ", "edit to a message ", "move to a message ",
            "delete a message ", "add to a contact ", CONTACT_MIMETYPE, "email to", "share");
    /** The label of each key, in the same order. */
    private static final int[] LABELS = { R.string.menu_call_back, R.string.menu_video_call,
            R.string.reply, R.string.forward, R.string.resend, R.string.edit,
            R.string.move_to_simcard, R.string.delete, R.string.address_pad_add_contact,
            R.string.address_pad_view_contact, R.string.send_email, R.string.share_message };

    public interface OnDismissListener {
        void onDismiss(QuickMessageWindow window);
    }

    private final Context mContext;
    private final OnDismissListener mDismissListener;
    private final Dialog mWindow;
    private final ListView mList;
    /** The message's badge, never shown: it collects and runs the actions as its menu does. */
    private final QuickMmsBadge mBadge;
    private ArrayList<String> mKeys = new ArrayList<String>();

    public QuickMessageWindow(Context context, OnDismissListener listener) {
        mContext = context;
        mDismissListener = listener;
        mBadge = new QuickMmsBadge(context);
        mList = (ListView) LayoutInflater.from(context).inflate(R.layout.quick_message_window, null);
        mList.setOnItemClickListener(this);
        mWindow = new Dialog(context);
        mWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWindow.setContentView(mList);
        mWindow.setCanceledOnTouchOutside(true);
        mWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mDismissListener.onDismiss(QuickMessageWindow.this);
            }
        });
    }

    /**
     * Pops up the actions of the message at lookupUri below the target rectangle (centred without
     * one). The window has one size and the message's kind is read from its Uri, so mode and type
     * change nothing. A message that no longer exists shows a toast and closes at once.
     */
    public void show(Uri lookupUri, Rect target, int mode, int type, String[] excludeMimes,
            String mids) {
        mBadge.setMode(mode);
        mBadge.setExcludeMimes(excludeMimes);
        mBadge.assignMidsIfBroadcastSMS(mids);
        mBadge.assignMmsContactUri(lookupUri);
        Cursor cursor = lookupUri == null ? null
                : mContext.getContentResolver().query(lookupUri, null, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            Toast.makeText(mContext, R.string.message_not_exist, Toast.LENGTH_SHORT).show();
            mDismissListener.onDismiss(this);
            return;
        }
        try {
            mKeys = mBadge.collectActions(cursor);
        } finally {
            cursor.close();
        }
        ArrayList<String> labels = new ArrayList<String>(mKeys.size());
        for (String key : mKeys) {
            // The call label holds a %s that the menu leaves empty.
            labels.add(mContext.getString(LABELS[MMSTYPE_MIMETYPES.indexOf(key)])
                    .replace("%s", "").trim());
        }
        mList.setAdapter(new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, labels));
        if (target != null) {
            WindowManager.LayoutParams lp = mWindow.getWindow().getAttributes();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = target.left;
            lp.y = target.bottom;
            mWindow.getWindow().setAttributes(lp);
        }
        mWindow.show();
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    /** Runs the tapped action and closes the window. */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mBadge.runAction(mKeys.get(position));
        dismiss();
    }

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
