/*
 * Shares one incoming ACTION_SEND item, either text or a single media stream, with exactly one
 * recipient over IM or IP SMS. onCreate builds the views, and initRes signs in to ImTransport with
 * mImFunctionCallReceiver. After the first layout, addShareContent copies the stream to a local
 * file and shows a preview, and every onResume checks the account and the IM switch. Recipient
 * changes from RecipientsWatcher or the contact picker run through setRecipientByCounts or
 * addRecipients into checkAddressOnlineState. Its reply, result code 4 in ImResultReceiver, sets
 * mFriendOnLine and enables Send. The send listener then reads mFriendOnLine together with the
 * attachment fields that setShareAtt filled in to choose the sender.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.account.login.service.AccountService;
import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.http.IpSmsMessageSender;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessageSender;
import com.welrerio.richmessage.transaction.SmsMessageSender;
import com.welrerio.richmessage.util.AddressPadMini;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.xmessage.ImTransport;
import com.welrerio.richmessage.xmessage.ZipUtils;
import com.welrerio.richmessage.xmessage.transaction.ImMessageSender;
import com.welrerio.richmessage.xmessage.vcard.MessageVCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click listener only for the contact picker button; Discard and Send use separate
 * listener fields.
 */
public class ShareImActivity extends Activity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult in pickRecipients and matched again in onActivityResult and
     * onPickRecipientsResult.
     */
    private static final int REQUEST_CODE_PICK_TO_RECIPIENTS = 1;
    private static final int ADD_RECIPIENT = 0;
    private static final int MAX_CONTACT = 1;
    private static final int SHOW_TOAST = 2;

    private Intent mIntent;
    private int mStatusBarHeight;
    private int mScreenHeight;
    private int mScreenWidth;
    private int mImStatusHeight;
    private int mTopEditorHeight;
    private int mBottomHeight;
    private LinearLayout mBottom;
    private LinearLayout mTopEditorPanel;
    private AddressPadMini mRecipientsEditor;

    private RecipientsAdapter mRecipientsAdapter;
    /**
     * Comma-joined addresses from the editor that are not saved contacts, rebuilt each time the
     * picker opens. They are merged with the picker's numbers, or re-added alone when the picker
     * returns none.
     */
    private StringBuilder mNoInContactAddrs = new StringBuilder("");
    private ImTransport mImTransport;
    private AccountService mLoginService;
    /**
     * The shared stream Uri; getPathForImSender's final branch reads this field directly rather
     * than its parameter.
     */
    private Uri mUri = null;
    private String mAttachmentMimeType = null;
    /**
     * String form of the file Uri of the local copy made by getPathForImSender; null means text
     * only, which makes sendIpSmsMessage use plain SMS.
     */
    private String mImMediaFilePath = null;
    private String mImInfoFilePath = null;
    /**
     * Set once a stream passes the size check, passed to ImMessageSender, and cleared only after a
     * send that did not throw.
     */
    private boolean mImRequireMedia;
    /**
     * Written only by the result code 4 reply and reset in addRecipients; true routes Send to
     * sendImMessage, false to sendIpSmsMessage.
     */
    private boolean mFriendOnLine = false;
    private long mAttachTmpFileName = System.currentTimeMillis();
    private TextView mTextView;
    private Button mDiscard;
    private Button mSend;
    private int MAX_TEXT_SIZE = 10 * 1024; //传递过来的最大文本 10k
    private Handler mHandler = new Handler();
    private ImageButton mContactButton;
    private ThemeManager mThemeManager = null;
    private String TAG = "ShareImActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_im_activity);
        if (mThemeManager == null) {
            mThemeManager = ThemeManager.getInstance();
        }
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        // Index 0 is the height and index 1 the width; both bound the image and video previews in
        // setShareAtt.
        mScreenHeight = MessageUtils.getPhoneHeightAndWidth(this)[0];
        mScreenWidth = MessageUtils.getPhoneHeightAndWidth(this)[1];
        mStatusBarHeight = MessageUtils.getStatusBarHeight(this);
        // initRes must run first: it fills mIntent and mBottom, which the posted runnable and
        // addShareContent read, while initRecipientEditor fills mTopEditorPanel.
        initRes();
        initRecipientEditor();
        // Posted to the bottom panel so it runs after onCreate has returned and the first layout
        // pass is done. Panel heights that onWindowFocusChanged has not filled in yet are read here.
        mBottom.post(new Runnable() {
            public void run() {
                // Zero means the height was not measured yet, so a value already stored by
                // onWindowFocusChanged is kept.
                if (0 == mTopEditorHeight) {
                    mTopEditorHeight = mTopEditorPanel.getHeight();
                }
                if (0 == mBottomHeight) {
                    mBottomHeight = mBottom.getHeight();
                }
                // Runs only after the heights above are known, because setShareAtt subtracts them
                // to cap the preview height.
                addShareContent();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the login and IM dialogs come back if the user leaves and
        // returns without fixing the state.
        checkPreEnv();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Same fill-once rule as the runnable posted in onCreate; whichever runs first after
        // layout stores the panel heights.
        if (0 == mTopEditorHeight) {
            mTopEditorHeight = mTopEditorPanel.getHeight();
        }
        if (0 == mBottomHeight) {
            mBottomHeight = mBottom.getHeight();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Without a logged-in account, a non-cancelable dialog appears whose only button finishes the
     * activity. Otherwise the IM switch is checked.
     */
    private void checkPreEnv() {
        mLoginService = new AccountService(this);
        DialogInterface.OnClickListener checkAccountListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        if (!mLoginService.isAccountLogin()) {
            new AlertDialog.Builder(this).setIcon(R.drawable.art_dialog_notice)
                    .setTitle(R.string.im_account_warning_title)
                    .setMessage(R.string.im_account_warning_message)
                    .setPositiveButton(R.string.im_account_warning_positive, checkAccountListener)
                    .setCancelable(false)
                    .show();
        } else {
            checkImOn();
        }
    }

    /**
     * check im switch is open or not. If not set open and setting to open
     */
    private boolean checkImOn() {
        // Returns true only when IM is already on. When it is off, the method returns false at
        // once and the user's choice arrives later through the dialog listener.
        boolean result = false;
        if (!MessageUtils.isIMSettingOn(this)) {
            DialogInterface.OnClickListener checkImOnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Turns IM on and keeps the activity open; the negative button is the
                            // one that finishes it.
                            setImSetting(true);
                            break;
                        default:
                            break;
                    }
                }
            };
            new AlertDialog.Builder(this).setIcon(R.drawable.art_dialog_notice)
                    .setTitle(R.string.im_set_on_warning_title)
                    .setMessage(R.string.im_set_on_warning_message)
                    .setPositiveButton(R.string.im_set_on_warning_positive, checkImOnListener)
                    .setNegativeButton(R.string.im_set_on_warning_negtive, checkImOnListener)
                    .setCancelable(false)
                    .show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the IM switch under "pref_key_im_on" in the named preference file and then tells
     * ImTransport of the new value.
     */
    private void setImSetting(boolean value) {
        // commit writes synchronously before the dialog returns.
        SharedPreferences preferences = getSharedPreferences("com.welrerio.richmessage_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_key_im_on", value);
        editor.commit();
        // as the IM setting does: the service signs in again
        ImTransport.getInstance(this).setImEnable(value);
    }

    /**
     * Shows EXTRA_TEXT in the bottom text view. A missing extra leaves the view visible and empty,
     * so contentIsValid later blocks sending.
     */
    private void setText() {
        String text = mIntent.getStringExtra(Intent.EXTRA_TEXT);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(text);
    }

    /**
     * 设置共享过来的内容
     */
    private void addShareContent() {
        // An IOException from copying the stream is only printed, and the screen stays open
        // without a preview.
        try {
            setShareAtt(mIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setShareAtt(Intent intent) throws IOException {
        Bundle extras = intent.getExtras();
        // For ACTION_SEND the stream comes from EXTRA_STREAM, or from the intent data when that
        // extra is absent. For any other action mUri stays null and the text branch runs.
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
            mUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            mUri = intent.getData();
        }
        String mimeType = intent.getType();

        // Media is handled only when both a Uri and a MIME type are present; a stream without a
        // type falls back to showing EXTRA_TEXT.
        if (mUri != null && mimeType != null) {
            // When the media is too large, the error dialog finishes the activity on click, and no
            // attachment field is set.
            if (isTooLargeMedia(this, mUri, MmsConfig.getMaxXMessageSize())) {
                return;
            }
            mImRequireMedia = true;
            mImMediaFilePath = getPathForImSender(mUri);
            if (mImMediaFilePath != null) {
                // The MIME type sent later is read from the copied file, while the preview branch
                // below uses the type declared by the intent.
                mAttachmentMimeType = MessageUtils.getRealMimeType(this, mImMediaFilePath);
                mImInfoFilePath = MessageUtils.saveImInfoFile(mImMediaFilePath, mAttachmentMimeType);
                if (ContentType.isImageType(mimeType)) {
                    /**
                     * 限制 ImageView 的最大高度，避免图片上下过长
                     */
                    Bitmap thumbnail = MessageUtils.createThumbnailFromUri(this, mUri, 250000);
                    //这个大小设置给一般的屏幕使用
                    ImageView image = (ImageView) findViewById(R.id.im_image);
                    // Example: a 1920 px screen, top panel 150, bottom 120, status bar 72, and
                    // mImStatusHeight still 0 give 1920-150-0-120-72-25 = 1553 px. Any panel still
                    // unmeasured counts as 0.
                    int displayMaxHeight = mScreenHeight - mTopEditorHeight - mImStatusHeight - mBottomHeight - mStatusBarHeight - 25;
                    image.setMaxHeight(displayMaxHeight);
                    image.setMaxWidth(mScreenWidth);
                    image.setAdjustViewBounds(true);
                    image.setVisibility(View.VISIBLE);
                    //thumbnail 可能为 null
                    if (thumbnail == null) {
                        // With no thumbnail a placeholder is shown, and the dialog's OK button
                        // finishes the activity.
                        image.setImageResource(R.drawable.ic_missing_thumbnail_picture);
                        new AlertDialog.Builder(this).setIcon(R.drawable.art_dialog_notice)
                                .setTitle(R.string.invalid_file_type)
                                .setMessage(R.string.share_picture_failed)
                                .setPositiveButton(R.string.im_account_warning_positive, mFinishThisListener)
                                .setCancelable(false)
                                .show();
                    } else {
                        image.setImageBitmap(thumbnail);
                    }
                } else if (ContentType.isAudioType(mimeType)) {
                    View audioView = findViewById(R.id.im_attachment);
                    audioView.setVisibility(View.VISIBLE);
                    ImageView audioDrawable = (ImageView) findViewById(R.id.im_attachment_image);
                    Drawable audioIcon = getResources().getDrawable(R.drawable.msg_item_audio_icon);
                    audioDrawable.setImageDrawable(audioIcon);
                    TextView audioName = (TextView) findViewById(R.id.im_attachment_name);
                    // Takes the text after the last slash, so ".../music/song.mp3" becomes
                    // "song.mp3". With no slash, lastIndexOf gives -1 and the whole string is
                    // used.
                    String name = mImMediaFilePath.substring(
                            mImMediaFilePath.lastIndexOf("/") + 1, mImMediaFilePath.length());
                    audioName.setText(name);
                } else if (ContentType.isVideoType(mimeType)) {
                    // A null frame falls back to a fixed icon below, so the video share can still
                    // be sent.
                    Bitmap bitmap = MessageUtils.captureFrameFromVideo(this, mUri);
                    View videoView = findViewById(R.id.im_video);
                    videoView.setVisibility(View.VISIBLE);
                    ImageView videoImage = (ImageView) findViewById(R.id.im_video_image);
                    int displayMaxHeight = mScreenHeight - mTopEditorHeight - mImStatusHeight - mBottomHeight - mStatusBarHeight - 25;
                    videoImage.setMaxHeight(displayMaxHeight);
                    videoImage.setMaxWidth(mScreenWidth);
                    videoImage.setAdjustViewBounds(true);
                    if (bitmap != null) {
                        videoImage.setImageBitmap(bitmap);
                    } else {
                        videoImage.setImageResource(R.drawable.art_message_mms_move);
                    }
                } else if (ContentType.isVCardType(mimeType)) {
                    View vCardView = findViewById(R.id.im_attachment);
                    vCardView.setVisibility(View.VISIBLE);
                    ImageView vCardDrawable = (ImageView) findViewById(R.id.im_attachment_image);
                    vCardDrawable.setImageDrawable(getResources().getDrawable(R.drawable.vcard_icon));
                    TextView vCardName = (TextView) findViewById(R.id.im_attachment_name);
                    String name = mImMediaFilePath.substring(
                            mImMediaFilePath.lastIndexOf("/") + 1, mImMediaFilePath.length());
                    vCardName.setText(name);
                } else {
                    // Unsupported types end the activity through the dialog, although the file has
                    // already been copied and its info file saved.
                    showInvalidFileDialog();
                }
            } else {
                Toast.makeText(this, R.string.create_file_fail, Toast.LENGTH_SHORT).show();

            }
        } else {
            setText();
        }
    }

    /**
     * Returns true and shows an error dialog, whose button finishes the activity, when
     * MessageUtils judges the Uri larger than maxMessageSize.
     */
    private boolean isTooLargeMedia(Context context, Uri uri, int maxMessageSize) {
        boolean result;
        if (MessageUtils.isTooLargeMedia(context, uri, maxMessageSize)) {
            MessageUtils.showErrorDialog(this, getString(R.string.exceed_message_size_limitation),
                    getString(R.string.failed_to_add_media),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void showInvalidFileDialog() {
        new AlertDialog.Builder(this).setIcon(R.drawable.art_dialog_notice)
                .setTitle(R.string.invalid_file_type)
                .setMessage(R.string.file_is_not_supported)
                .setPositiveButton(R.string.im_account_warning_positive, mFinishThisListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Shared by the invalid-file, failed-picture and Back-confirmation dialogs; every use ends the
     * activity.
     */
    DialogInterface.OnClickListener mFinishThisListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    private void initRes() {
        // Login results and peer status replies arrive through mImFunctionCallReceiver, whose
        // Handler was created when this activity's fields were initialised.
        mImTransport = ImTransport.getInstance(this);
        if (null != mImTransport) {
            mImTransport.login(mImFunctionCallReceiver);
        }

        //init bottomView
        mIntent = getIntent();
        mTextView = (TextView) findViewById(R.id.share_text_message_bottom);
        int padding = MessageUtils.dp2Px(this, 6);
        mContactButton = (ImageButton) findViewById(R.id.btn_contact_picker);
        mContactButton.setImageDrawable(mThemeManager.getThemeDrawable("ic_add_contact"));
        mContactButton.setBackgroundDrawable(mThemeManager.getThemeDrawable("bottom_button_bg"));
        mContactButton.setPadding(padding, 0, padding, 0);
        mContactButton.setOnClickListener(this);
        mBottom = (LinearLayout) findViewById(R.id.art_screen_bottom_custom);

        mDiscard = (Button) findViewById(R.id.bottom_button_1);
        mDiscard.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        mDiscard.setVisibility(View.VISIBLE);
        mDiscard.setText(R.string.discard);
        mDiscard.setOnClickListener(discardOnClickListener);

        mSend = (Button) findViewById(R.id.bottom_button_2);
        mSend.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        mSend.setVisibility(View.VISIBLE);
        mSend.setText(R.string.send);
        mSend.setOnClickListener(sendOnClickListener);
        //配置的时候先确保没有联系人为空
        mSend.setEnabled(false);
        ColorStateList buttonColor = mThemeManager.getButtonTextColors();
        if (buttonColor != null) {
            mDiscard.setTextColor(buttonColor);
            mSend.setTextColor(buttonColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mContactButton) {
            // The current addresses go to the picker as its preselected list and also seed
            // mNoInContactAddrs in pickRecipients.
            String[] addressesArray = mRecipientsEditor.getAddressesArray();
            pickRecipients(REQUEST_CODE_PICK_TO_RECIPIENTS, addressesArray);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Asks for confirmation first: "yes" finishes through mFinishThisListener, and "no"
            // just dismisses the dialog.
            case KeyEvent.KEYCODE_BACK:
                new AlertDialog.Builder(this).setIcon(R.drawable.art_dialog_notice)
                        .setTitle(R.string.discard)
                        .setMessage(R.string.really_discard)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, mFinishThisListener)
                        .show();
                // consume the key so the activity stays until the user confirms
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Created during field initialisation, so it exists before initRes passes it to login.
     */
    private final ResultReceiver mImFunctionCallReceiver = new ImResultReceiver(new Handler());

    /**
     * Handles only result code 4, a status reply whose Bundle maps addresses to an int. A value of
     * 1 means online, and every other code is ignored.
     */
    private final class ImResultReceiver extends ResultReceiver {

        public ImResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case 4:
                    //此处是查看的一个地址的联系状态不要用来判断好友数量
                    mFriendOnLine = false;
                    if (resultData != null && resultData.size() > 0 && !TextUtils.isEmpty(getRecipients())) {
                        Iterator<String> iterator = resultData.keySet().iterator();
                        while (iterator.hasNext()) {
                            String address = iterator.next();
                            // Matches only when the whole recipient string equals a key. For
                            // example, the editor holding "123456" and a Bundle {"123456": 1} sets
                            // the flag to online.
                            if (getRecipients().equals((address))) {
                                int status = resultData.getInt(getRecipients(), 0);
                                mFriendOnLine = 1 == status ? true : false;
                            }
                        }
                    }
                    // Send depends only on whether a recipient exists; online status only picks
                    // the send path and the span colours.
                    if (TextUtils.isEmpty(getRecipients())) {
                        mSend.setEnabled(false);
                    } else {
                        mSend.setEnabled(true);
                        refreshFriendView(mFriendOnLine);
                    }
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Receives editor callbacks. mAddress holds at most one address, because onAccept clears the
     * list before adding.
     */
    final class RecipientsWatcher implements AddressPadMini.AddressWatcher {
        private List<String> mAddress = new ArrayList<String>();

        @Override
        public void onAccept(String address) {
            mAddress.clear();
            mAddress.add(address);
        }

        @Override
        public void onRemove(String address) {
            // The count comes from the removed address text; more than one entry brings a
            // one-contact-only toast.
            int recipientsCounts = calculateRecipientsCount(address);
            if (recipientsCounts > 1) {
                Toast.makeText(ShareImActivity.this, R.string.only_one_contact, Toast.LENGTH_SHORT).show();
            }
            String recipient = getRecipients();
            mAddress.remove(address);
            // An empty list disables Send. Otherwise the remaining editor text is checked again
            // through setRecipientByCounts.
            if (mAddress.isEmpty()) {
                mSend.setEnabled(false);
            } else {
                setRecipientByCounts(recipientsCounts, recipient);
            }
        }

        @Override
        public void onStopRefresh(String address) {

        }

        @Override
        public void onInput(String address) {
            // Each typed change is checked again: zero entries disable Send, several keep only the
            // first, and one triggers a status query.
            int recipientsCounts = calculateRecipientsCount(address);
            if (recipientsCounts > 1) {
                Toast.makeText(ShareImActivity.this, R.string.only_one_contact, Toast.LENGTH_SHORT).show();
            }
            String recipient = getRecipients();
            setRecipientByCounts(recipientsCounts, recipient);
        }
    }

    /**
     * Only the span whose address equals the full recipient string gets the online look, and only
     * while online is true. Every other span gets the offline look.
     */
    private void refreshFriendView(boolean online) {
        AddressPadMini.AddressSpan[] spans = mRecipientsEditor.getAddressesSpan();
        if (spans != null && spans.length > 0) {
            for (AddressPadMini.AddressSpan span : spans) {
                if (span != null) {
                    String address = span.getAddress();
                    if (getRecipients().equals(address) && online) {
                        span.setBackground(getResources().getDrawable(R.drawable.address_pad_online_bg));
                        span.setSelectedBackground(getResources().getDrawable(R.drawable.address_pad_online_bg_selected));
                        span.setUnSelectTextColor(getResources().getColor(R.color.online_unselect_address_text_color));
                    } else {
                        span.setBackground(getResources().getDrawable(R.drawable.address_pad_offline_bg));
                        span.setSelectedBackground(getResources().getDrawable(R.drawable.address_pad_offline_bg_selected));
                        span.setUnSelectTextColor(getResources().getColor(R.color.offline_unselect_address_text_color));
                    }
                }
            }
        }
    }

    private int getRecipientsCount() {
        int count = 0;
        String recipients = getRecipients();
        String[] recipientsArray = recipients.split(",");
        for (String item : recipientsArray) {
            item = item.trim();
            if (!TextUtils.isEmpty(item)) {
                count++;
            }
        }
        return count;
    }

    private final RecipientsWatcher mRecipientWatcher = new RecipientsWatcher();

    /**
     * The suggestion adapter is attached only when the screen is portrait at creation. In
     * landscape mRecipientsAdapter stays null, which the onDestroy null check allows for.
     */
    private void initRecipientEditor() {
        mTopEditorPanel = (LinearLayout) this.findViewById(R.id.recipient_panel);
        mTopEditorPanel.setBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));
        mTopEditorPanel.setVisibility(View.VISIBLE);
        mRecipientsEditor = (AddressPadMini) findViewById(R.id.recipients_editor);

        if (MessageUtils.ScreenOrient(this) == Configuration.ORIENTATION_PORTRAIT) {
            mRecipientsAdapter = new RecipientsAdapter(this);
            mRecipientsEditor.setAdapter(mRecipientsAdapter);
        }
        mRecipientsEditor.setMaxLines(1);
        mRecipientsEditor.setAddressWatcher(mRecipientWatcher);
    }

    /**
     * Example: "111,222" gives a count of 2, so addRecipients("111") replaces the editor content
     * with the first entry. A count of 1 looks the number up in ContactList first. If that finds
     * nothing, no status query is made and Send keeps its state.
     */
    private void setRecipientByCounts(int recipientsCounts, String recipient) {
        if (recipientsCounts <= 0) {
            mSend.setEnabled(false);
        } else if (recipientsCounts > 1) {
            String[] recipientsArray = recipient.split(",");
            addRecipients(recipientsArray[0]);
        } else {
            String nor_number = null;
            ContactList contactlist = ContactList.getByNumbers(recipient, true, true, -1);
            if (contactlist.size() > 0) {
                nor_number = contactlist.get(0).getNumber();
                checkAddressOnlineState(nor_number);
            }
        }
    }

    /**
     * Drops one leading comma, decorates each entry and keeps only phone numbers and email
     * addresses, joined with a trailing comma. When every entry is dropped the joined string is
     * empty, no query is sent, and so no reply arrives.
     */
    private void checkAddressOnlineState(String addresses) {
        if (addresses.startsWith(",")) {
            addresses = addresses.substring(1);
        }
        String[] addr = addresses.split(",");
        if (!TextUtils.isEmpty(addresses)) {
            StringBuffer add = new StringBuffer();
            for (int i = 0; i < addr.length; i++) {
                String cur_addr = addr[i].trim();
                //decorate phone number
                cur_addr = MessageUtils.getPhoneNumberDecorater(cur_addr);
                if (!TextUtils.isEmpty(cur_addr)) {
                    if (TelephonyConstant.Mms.isEmailAddress(cur_addr) || RecipientList.Recipient.isPhoneNumber(cur_addr))
                        add.append(cur_addr).append(",");
                }
            }
            checkRecipientsPeerStatus(add.toString());
        } else {
            // An empty address string disables Send directly, since no status reply will come to
            // do it.
            mSend.setEnabled(false);
        }
    }

    /**
     * The answer comes back later through mImFunctionCallReceiver and is handled in
     * ImResultReceiver, not returned here.
     */
    private void checkRecipientsPeerStatus(String addresses) {
        if (!TextUtils.isEmpty(addresses)) {
            mImTransport.checkRecipientsPeerStatus(addresses, mImFunctionCallReceiver);
        }
    }

    /**
     * Counts non-blank comma-separated entries. "a, ,b," splits into "a", " ", "b" and gives 2,
     * while an empty string gives 0.
     */
    public int calculateRecipientsCount(String recipients) {
        int count = 0;
        String[] recipientsArray = recipients.split(",");
        for (String item : recipientsArray) {
            item = item.trim();
            if (!TextUtils.isEmpty(item)) {
                count++;
            }
        }
        return count;
    }

    // validation
    protected boolean addressIsValid() {
        // Only the first comma-separated entry is checked, as a phone number or an email address.
        String[] recipient = getRecipients().split(",");
        return !"".equals(recipient) && recipient != null &&
                (RecipientList.Recipient.isPhoneNumber(recipient[0]) || TelephonyConstant.Mms.isEmailAddress(recipient[0]));
    }

    private final View.OnClickListener discardOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }

    };

    /**
     * Checks run in order: recipient, then content, then mFriendOnLine picks IM or IP SMS. Both
     * error dialogs leave the activity open.
     */
    private final View.OnClickListener sendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //send xmessage
            if (!addressIsValid()) {
                new AlertDialog.Builder(ShareImActivity.this).setIcon(R.drawable.art_dialog_notice)
                        .setTitle(R.string.cannot_send_message)
                        .setMessage(R.string.has_invalid_recipient)
                        .setPositiveButton(android.R.string.yes, null)
                        .show();
            } else if (!contentIsValid()) {
                new AlertDialog.Builder(ShareImActivity.this).setIcon(R.drawable.art_dialog_notice)
                        .setTitle(R.string.cannot_send_message)
                        .setMessage(R.string.content_is_null)
                        .setPositiveButton(android.R.string.yes, null)
                        .show();
            } else if (mFriendOnLine) {
                sendImMessage();
            } else {
                sendIpSmsMessage();
            }
        }

    };

    // validation
    protected boolean contentIsValid() {
        // Fails only when the text view is visible and blank; while the view is hidden any content
        // passes.
        String content = mTextView.getText().toString().trim();
        return !(mTextView.getVisibility() == View.VISIBLE && TextUtils.isEmpty(content));
    }

    private ImMessageSender msgSender;

    private void sendImMessage() {
        String[] recipient = getRecipients().split(",");
        String text = mTextView.getText().toString();
        // Text that MessageUtils treats as a map overrides the attachment's MIME type with
        // "text/map".
        if (MessageUtils.isMapText(text)) {
            mAttachmentMimeType = "text/map";
        }
        // Every attachment field filled in by setShareAtt is handed over here. These stay null or
        // false for a text-only share.
        msgSender = new ImMessageSender(this, recipient, text, mAttachmentMimeType, mImMediaFilePath, mImInfoFilePath, mImRequireMedia);
        try {
            msgSender.sendMessage(-1L);
        } catch (Exception e) {
            Log.e(TAG, "sendImMessage()", e);
            Toast.makeText(this, R.string.cannot_send_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // The activity finishes when sending did not throw. If it threw, the user is told and the
        // screen stays open.
        mImRequireMedia = false;
        finish();
    }

    /**
     * Same flow as sendImMessage, but the sender depends on whether a local file exists rather
     * than on online state.
     */
    private void sendIpSmsMessage() {
        String[] recipients = getRecipients().split(",");
        String text = mTextView.getText().toString();
        if (MessageUtils.isMapText(text)) {
            mAttachmentMimeType = "text/map";
        }
        // IP SMS shares a file through its link; a text with no file goes as a plain SMS.
        MessageSender sender = mImMediaFilePath == null ? new SmsMessageSender(this, recipients, text, 0L)
                : new IpSmsMessageSender(this, recipients, text, mAttachmentMimeType, mImMediaFilePath, mImInfoFilePath, 0L);
        try {
            sender.sendMessage(0L);
        } catch (Exception e) {
            Log.e(TAG, "sendIpSmsMessage()", e);
            Toast.makeText(this, R.string.cannot_send_message, Toast.LENGTH_SHORT).show();
            return;
        }
        mImRequireMedia = false;
        finish();
    }

    /**
     * Uses pure addresses while the editor has focus. A trailing ',' or ';' is dropped, and only
     * then are ';' turned into ','. For example, "111;222;" becomes "111,222" but "111;222" stays
     * unchanged.
     */
    private String getRecipients() {
        String address = "";
        if (mRecipientsEditor != null) {
            if (mRecipientsEditor.isFocused()) {
                address = mRecipientsEditor.getPureAddresses();
            } else {
                address = mRecipientsEditor.getAddresses();
            }
            int length = address.length();
            if (length > 0) {
                if (address.charAt(length - 1) == ','
                        || address.charAt(length - 1) == ';') {
                    address = address.substring(0, length - 1).replace(";", ",");
                }
            }
        }
        return address;
    }


    /**
     * Example: addresses "111" and "222" with only 222 saved as a contact leave mNoInContactAddrs
     * as "111". A missing picker activity gives a toast with %s replaced by the contacts app name.
     */
    private void pickRecipients(int requestCode, String[] addressesArray) {
        try {
            Intent intent = new Intent("com.welrerio.richmessage.action.SINGLE_PICK_CONTACTS");

            if (mNoInContactAddrs.length() > 0) {
                mNoInContactAddrs.delete(0, mNoInContactAddrs.length());
            }

            for (String address : addressesArray) {
                if (!MessageUtils.isNumberSavedInContact(this, address)) {
                    if (0 == mNoInContactAddrs.length()) {
                        mNoInContactAddrs.append(address);
                    } else {
                        mNoInContactAddrs.append(",").append(address);
                    }
                }
            }
            intent.putExtra("com.welrerio.richmessage.mutipicker.extra.SELECTED", addressesArray);
            intent.putExtra("com.welrerio.richmessage.mutipicker.extra.SINGLE", true);
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            String exist = getResources().getString(R.string.app_not_exists);
            String replacement = getResources().getString(R.string.contact_pkg_name);
            Toast.makeText(this, exist.replace("%s", replacement), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick leaves the editor unchanged. With no
        // numbers returned, only the non-contact addresses are added back.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_TO_RECIPIENTS:
                    String[] array_number = data.getStringArrayExtra("com.welrerio.richmessage.mutipicker.extra.NUMBERS");
                    if (array_number != null) {
                        onPickRecipientsResult(data, requestCode);
                    } else {
                        addRecipients(mNoInContactAddrs.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the editor content with one resolved contact, using the number as the name when
     * there is none, and then asks for its online status.
     */
    private void addRecipients(String addresses) {
        ArrayList<AddressPadMini.ContactInfo> ciList = new ArrayList<AddressPadMini.ContactInfo>();
        // Only the first entry of the comma list becomes the recipient. Nothing is added when
        // ContactList returns no entry.
        ContactList contactlist = ContactList.getByNumbers(addresses, true, true, -1);
        if (contactlist.size() == 0) return;
        AddressPadMini.ContactInfo ci = mRecipientsEditor.getContactInfo();
        ci.setAddress(contactlist.get(0).getNumber());
        ci.setName(contactlist.get(0).getName());
        if (TextUtils.isEmpty(ci.getName())) {
            ci.setName(ci.getAddress());
        }
        ciList.add(0, ci);
        if (mRecipientsEditor == null || mNoInContactAddrs == null) return;
        mRecipientsEditor.setAddresses(ciList);

        // In landscape the editor takes focus, so getRecipients then reads pure addresses.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mRecipientsEditor.requestFocus();
        }
        Log.d("checkstatus", "  ---addrecipients--  " + mFriendOnLine + "  --address is--- " + ciList.get(0).getAddress());
        // Cleared before the new query, so a true value left from an earlier recipient cannot send
        // by IM while the reply is pending.
        mFriendOnLine = false;
        checkAddressOnlineState(ciList.get(0).getAddress());
    }


    /**
     * Picked numbers come before the non-contact addresses, and getRecipientInLimit keeps one.
     * Example: picked {"333"} and stored "111" give ["333","111"], then {"333"} and a limit toast,
     * then addRecipients("333").
     */
    protected void onPickRecipientsResult(Intent data, int requestCode) {
        String[] pickEphone = data.getStringArrayExtra("com.welrerio.richmessage.mutipicker.extra.NUMBERS");
        String[] originEphone = null;
        String originalnum = mNoInContactAddrs.toString().trim();
        if (!TextUtils.isEmpty(originalnum)) {
            originEphone = originalnum.split(",");
        }

        int allEphoneSize;
        if (null != originEphone) {
            allEphoneSize = pickEphone.length + originEphone.length;
        } else {
            allEphoneSize = pickEphone.length;
        }
        String[] allEphone = new String[allEphoneSize];
        System.arraycopy(pickEphone, 0, allEphone, 0, pickEphone.length);
        if (null != originEphone)
            System.arraycopy(originEphone, 0, allEphone, pickEphone.length, originEphone.length);

        HashSet<String> receivedId = getRecipientInLimit(allEphone);

        switch (requestCode) {
            case REQUEST_CODE_PICK_TO_RECIPIENTS:
                StringBuilder receivedList = new StringBuilder("");
                // pickContact provides telephone number
                for (String number : receivedId) {
                    if (!TextUtils.isEmpty(receivedList.toString())) {
                        receivedList.append(",");
                    }
                    receivedList.append(number);
                }
                addRecipients(receivedList.toString());
                break;
            default:
                break;
        }
    }

    /**
     * 确定并返回选择的不超过最大接收者限制的接收者电话. 如果超出限制, 返回前几个并. 显示信息
     *
     * @param ephone : 选择的接收者电话
     */
    private HashSet<String> getRecipientInLimit(String[] ephone) {
        // The size is checked before each add, so only the first element is kept. The toast shows
        // whenever a second element exists, even a duplicate: ["333","333"] keeps {"333"} and
        // still shows it.
        HashSet<String> resulttable = new HashSet<String>();
        boolean isReachedMaxOfPhone = false;
        final int maxLimit = 1;
        for (int i = 0; i < ephone.length; i++) {
            String nephone = ephone[i];

            if (resulttable.size() >= maxLimit) {
                isReachedMaxOfPhone = true;
                break;
            }
            resulttable.add(nephone);
        }
        if (isReachedMaxOfPhone) {
            String showToastInfo = getResources().getString(R.string.exceed_max_recipients,maxLimit);
            if (!TextUtils.isEmpty(showToastInfo)) {
                Log.d(TAG, "Show Toast;");
                Toast.makeText(this, showToastInfo, Toast.LENGTH_SHORT).show();
            }
        }
        return resulttable;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (0 < getChangingConfigurations()) {

                Intent relaunchIntent = getIntent();
                if (relaunchIntent == null) {
                    relaunchIntent = new Intent(this, ShareImActivity.class);
                }
                relaunchIntent.setAction("");
            }
            if (null != mRecipientsEditor) {
                mRecipientsEditor.clearContentObserver(this);
            }
            if (null != mRecipientsAdapter) {
                mRecipientsAdapter.changeCursor(null);
            }

        } catch (Exception e) {
            Log.e(TAG, "--onDestroy--" + e);
        }
        System.gc();
    }

    /**
     * Need to get the absolute path of the attached file to be passed to the IM service
     *
     * @param uri contentUri
     * @return contentUri's file absolute path
     * @throws IOException
     */
    private String getPathForImSender(Uri uri) throws IOException {
        String result = null;
        if (uri == null) {
            result = null;
        } else if (uri.toString().startsWith("content://com.android.contacts/contacts/lookup/")
                || uri.toString().startsWith("content://com.android.contacts/contacts/as_vcard/")) {
            String lookupKey = Uri.encode(uri.getPathSegments().get(2));
            Uri attachmentUri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts/as_vcard"), lookupKey);

            String saveFilePath = ZipUtils.getFileName(MessageVCardUtils.getVCardName(this, attachmentUri), "vcf");
            Uri fileUri = MessageUtils.copyUriToFile(this, attachmentUri, saveFilePath);
            // On failure a toast is shown and null is returned, which makes setShareAtt show its
            // create-file toast as well.
            if (fileUri == null)
                Toast.makeText(this, R.string.failed_to_find_file, Toast.LENGTH_LONG).show();
            else
                result = fileUri.toString();
        } else if (uri.toString().startsWith("content://com.android.contacts/contacts/as_multi_vcard/")) {
            result = copyAllVcardToTmp(uri);
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            //not handle temply

        } else {
            String saveFilePath = MessageUtils.getImAttSavePath(this, mUri);

            if (!TextUtils.isEmpty(saveFilePath)) {
                Uri file_uri = MessageUtils.copyUriToFile(this, mUri, saveFilePath);
                // Returns the copied file's Uri string, or falls through to null when the save
                // path is empty or the copy fails.
                if (file_uri != null) return file_uri.toString();
            }
        }

        return result;
    }

    /**
     * Builds one .vcf from a ':'-separated list of lookup keys. For example, "k1:k2:k3" gives a
     * file named from "vcard3", filled with three exported contacts appended in order.
     */
    private String copyAllVcardToTmp(Uri uri) throws IOException {
        String result = null;
        String[] vcardList = Uri.decode(uri.getLastPathSegment()).split(":");
        if (vcardList.length == 0) return result;

        String saveFilePath = ZipUtils.getFileName("vcard" + vcardList.length, "vcf");
        File tmpFile = new File(saveFilePath);
        // Any earlier file of the same name is deleted first, because the stream below opens in
        // append mode.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        try {
            tmpFile.createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "create file fail " + e);
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(tmpFile, true);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "open file error " + e);
            // Returns null when the file cannot be opened for writing, and setShareAtt then shows
            // its failure toast.
            return result;
        }
        try {
            for (int idx = 0; idx < vcardList.length; idx ++) {
                Uri mUri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts/as_vcard"), vcardList[idx]);
                InputStream inStream = getContentResolver().openInputStream(mUri);
                // Each contact is copied in chunks until its stream ends.
                try {
                    byte[] vcardData = new byte[1024];
                    int len;
                    while ((len = inStream.read(vcardData)) != -1) {
                        out.write(vcardData, 0, len);
                    }
                } finally {
                    inStream.close();
                }
            }
        } catch (IOException e) {
            // A write failure is logged and the loop stops, but the file path is still returned
            // after the stream is closed.
            Log.e(TAG, " write file " + tmpFile + " exception :" + e);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                Log.e(TAG, " stream close error: " + e);
            }
        }
        result = tmpFile.getPath();

        return result;
    }

}
