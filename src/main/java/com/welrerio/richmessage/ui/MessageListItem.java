/*
 * Renders one row of a conversation list as a chat bubble. bind takes a MessageItem and the
 * previous row's timestamp, hides views left by an earlier binding, then picks a branch by message
 * kind: MMS download notice, map text, IP SMS, SMS, MMS or IM. The branch fills a plain text view,
 * a scaled thumbnail, a combined image-and-text view, a vCard panel or a map panel. Most branches
 * go through adapterContentView, which shows one content view, hides the others and records
 * mViewType; onMessageListItemClick later reads mViewType and the bound item to open links, maps,
 * attachments, downloads or voice playback. Walkie-talkie rows share playback state with the
 * static Walkietalkie player and register as its listener, so the bubble animation follows start
 * and stop events. onFinishInflate must run before bind, and setThumbnail and setTextSize take
 * effect only when called before bind.
 */
package com.welrerio.richmessage.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.Telephony.TextBasedSmsColumns;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.map.GoogleMapActivity;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.transaction.TransactionService;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.view.ImageTextView;
import com.welrerio.richmessage.xmessage.transaction.ImDownloadService;
import com.welrerio.richmessage.xmessage.walkietalkie.Walkietalkie;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the audio status callbacks, so a voice row can switch between its animated and static
 * icons, and the contact update callback, which it leaves empty.
 */
class MessageListItem extends RelativeLayout implements Walkietalkie.AudioStatusListener, Contact.UpdateListener {
	private static final String TAG = "MessageListItem";

	/**
	 * Length in pixels of the longer edge of a scaled thumbnail; setThumbnailViewScale fits the
	 * other edge to keep the aspect ratio.
	 */
	private static final int THUMBNAIL_FIX_SIZE = 160;

	/**
	 * Values of mViewType naming the content the row shows; CONTENT_VCARD and CONTENT_MAP are set
	 * by the panel methods, not by adapterContentView.
	 */
	private static final int CONTENT_TEXT = 0;
	private static final int CONTENT_THUMBNAIL = 1;
	private static final int CONTENT_MMS = 2;
	private static final int CONTENT_VCARD = 3;
	private static final int CONTENT_MAP = 4;

	/**
	 * Pixel margin kept on the side opposite the edge the bubble is aligned to;
	 * setWkVoiceThumbnailView later zeroes it for voice rows.
	 */
	private static final int MESSAGE_ITEM_PADDING = 60;
	/**
	 * Read by onMessageListItemClick: only text, MMS and map rows trigger link handling.
	 */
	private int mViewType = CONTENT_TEXT;

	private ImageView mRightStatusIndicator;
	private TextView mStatusInformation;
	private ImageView mDownloadButton;

	private LinearLayout mMessageItemView;
	private TextView mTextContentView;
	private ImageView mThumbnailView;
	private ImageTextView mMmsBodyView;

	private TextView mTimeInfoView;

	private TextView mMapAddress;
	private LinearLayout mMapPage = null;

	private Context mContext;

	/**
	 * Bounds in pixels for the padding that stretches a voice bubble with clip length; see
	 * calculateVoiceLength.
	 */
	private static final int WK_VOICE_MAX_WIDTH = 240;
	private static final int WK_VOICE_MIN_WIDTH = 90;
	private TextView mWkDurationText;
	/**
	 * Handler on the thread that creates the row; the failed-indicator click posts its edit
	 * request here.
	 */
	private Handler mHandler = new Handler();

	/**
	 * what codes of the Message posted by the failed-indicator click, chosen from the item's
	 * mType.
	 */
	private static final int MSG_LIST_EDIT_MMS = 1;
	private static final int MSG_LIST_EDIT_SMS = 2;

	/**
	 * Item from the last bind; click handling and the public queries read it, so they need bind to
	 * have run.
	 */
	private MessageItem mMsgItem = null;
	/**
	 * Formatted time of the bound message, shown by the time header.
	 */
	private String mTime = "";

	/**
	 * Text size in pixels shared by text, MMS body and vCard views; values below 3 count as unset
	 * and are replaced by the text view's own size on first use.
	 */
	private float mCurrentTextSize = 0;
	private boolean mMultiChoice = false;

	public MessageListItem(Context context) {
		super(context);
		mContext = context;

		if (mThemeManager == null) {
			mThemeManager = ThemeManager.getInstance();
		}
	}

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		if (mThemeManager == null) {
			mThemeManager = ThemeManager.getInstance();
		}
	}

	/**
	 * Looks up the fixed child views once after inflation; bind and every content method use them
	 * without null checks, so the layout must contain all six ids.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mRightStatusIndicator = (ImageView) findViewById(R.id.right_status_indicator);
		mStatusInformation = (TextView) findViewById(R.id.status_information);

		mMessageItemView = (LinearLayout) findViewById(R.id.message_item_view);
		mTextContentView = (TextView) findViewById(R.id.text_content);
		mThumbnailView = (ImageView) findViewById(R.id.thumbnail_content);
		mMmsBodyView = (ImageTextView) findViewById(R.id.mms_content);
		mTextContentView.setTextColor(mThemeManager.getThemeColor("message_item_text_color"));
	}

	/**
	 * Format supplied by the list; when left null, setMessageItemView falls back to the device
	 * time format on the first bind.
	 */
	private DateFormat mTimeFormat = null;

	void setTimeFormat(DateFormat timeFormat) {
		mTimeFormat = timeFormat;
	}

	public float getCurrentTextSize() {
		return mCurrentTextSize;
	}

	public void setTextSize(float size) {
		mCurrentTextSize = size;
	}

	/**
	 * Timestamp of the row above; zero forces the time header to show.
	 */
	private long mPreviousItemTime;

	/**
	 * Entry point for each row. The reset must come first so download buttons, panels and duration
	 * labels from the message shown here before are hidden, and mPreviousItemTime must be stored
	 * before the branch because setMessageItemView reads it.
	 */
	public void bind(MessageItem msgItem, long previousTimeStamp) {
		mMsgItem = msgItem;

		resetMessageItemView();

		mPreviousItemTime = previousTimeStamp;

		// Only MMS notification indications take the download branch; every other type, SMS and IM
		// included, goes through bindCommonMessage.
		switch (mMsgItem.mMessageType) {
		case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: // MMS notification indication
			bindNotifInd(mMsgItem);
			break;

		default:
			bindCommonMessage(mMsgItem);
			break;
		}
	}

	/**
	 * Lays out bubble side and status before the content. The map check comes first, so a body
	 * recognized as map text is drawn as a map whatever the message kind; items matching no kind
	 * get only bubble and indicator.
	 */
	private void bindCommonMessage(final MessageItem msgItem) {
		setMessageItemView(msgItem);
		setRightStatusIndicator(msgItem);

		if (MessageUtils.isMapText(msgItem.mBody)) {
			displayMapView(msgItem);
		} else if (msgItem.isIpSms()) {
			bindIpSmsMessage(msgItem);
		} else if (msgItem.isSms()) {
			setTextContent(msgItem.mBody);
		} else if (msgItem.isMms()) {
			bindMms(msgItem);
		} else if (msgItem.isIM()) {
			bindImMessage(msgItem);
		}
	}

	/**
	 * Chooses the view by mMmsComplexState: 1 shows the lone attachment as a thumbnail or vCard, 2
	 * shows formatted body and subject as plain text, any other value uses the combined
	 * image-and-text view.
	 */
	private void bindMms(MessageItem msgItem) {
		if (msgItem == null) {
			return;
		}

		if (1 == msgItem.mMmsComplexState) {
			// single attachment
			String contentType = msgItem.mMimeType;
			if (ContentType.isImageType(contentType)) {
				// Image and video use the drawable set through setThumbnail when present, else a
				// placeholder, scaled to THUMBNAIL_FIX_SIZE; the fixed icons for audio, calendar
				// and other types show at natural size.
				setThumbnailViewScale(mThumbnail != null ? mThumbnail : getResources().getDrawable(
						R.drawable.default_bitmap));
			} else if (ContentType.isVideoType(contentType)) {
				setThumbnailViewScale(mThumbnail != null ? mThumbnail : getResources().getDrawable(
						R.drawable.default_video_bitmap));
			} else if (ContentType.isAudioType(contentType)) {
				setThumbnailView(R.drawable.msg_item_audio_icon);
			} else if (ContentType.isVCalenderType(contentType)) {
				setThumbnailView(R.drawable.vcalendar_icon);
			} else if (ContentType.isVCardType(contentType)) {
				displayVCardInfo(msgItem);
			} else {
				setThumbnailView(R.drawable.ic_attachment);
			}
		} else if (2 == msgItem.mMmsComplexState) {
			// text only
			String text = MessageUtils.formatMessage(mContext, msgItem.mBody, msgItem.mSubject, "").toString();
			setTextContent(text);
		} else {
			bindCompoundMms(msgItem);
		}
	}

	/**
	 * Fills the combined view with smiley-parsed body and subject plus one picture chosen by MIME
	 * type. adapterContentView resets the view first, so nothing from a previous message stays.
	 */
	private void bindCompoundMms(MessageItem msgItem) {
		if (msgItem == null) {
			return;
		}

		ImageTextView mmsBodyView = (ImageTextView) adapterContentView(CONTENT_MMS);
		String text = MessageUtils.formatMessage(mContext, msgItem.mBody, msgItem.mSubject, "").toString();
		CharSequence bodyText = SmileyParser.getInstance().addSmileySpans(text);
		mmsBodyView.setText(bodyText);
		mmsBodyView.setTextColor(getResources().getColor(R.color.message_item_text_color));
		// Same size rule as setTextContent: a cached size below 3 px is replaced by this view's
		// default before being applied.
		if (mCurrentTextSize < 3) {
			mCurrentTextSize = mmsBodyView.getTextSize();
		}
		mmsBodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentTextSize);

		String contentType = msgItem.mMimeType;
		if (ContentType.isImageType(contentType)) {
			mmsBodyView.setImageDrawable(mThumbnail != null ? mThumbnail : mContext.getResources().getDrawable(
					R.drawable.default_bitmap));
		} else if (ContentType.isVideoType(contentType)) {
			// The video frame overlay is used only with a real thumbnail; a placeholder is passed
			// with a null frame.
			Drawable videoFrame = null;
			Drawable thumbnail;
			if (mThumbnail != null) {
				thumbnail = mThumbnail;
				videoFrame = getResources().getDrawable(R.drawable.art_message_video_frame_small);
			} else {
				thumbnail = getResources().getDrawable(R.drawable.default_bitmap);
			}
			mmsBodyView.setVideoImageDrawable(thumbnail, videoFrame);
		} else if (ContentType.isAudioType(msgItem.mMimeType)) {
			mmsBodyView.setImageAttachmentDrawable(getResources().getDrawable(R.drawable.msg_item_audio_icon));
		} else if (ContentType.isVCalenderType(contentType)) {
			mmsBodyView.setImageAttachmentDrawable(getResources().getDrawable(R.drawable.vcalendar_icon));
		} else if (ContentType.isVCardType(contentType)) {
			// The vCard panel hides the combined view only when body and subject are both empty,
			// so formatted text can stay beside the card.
			displayVCardInfo(msgItem);
		} else {
			mmsBodyView.setImageAttachmentDrawable(getResources().getDrawable(R.drawable.ic_attachment));
		}
	}

	/**
	 * Reads the MIME type from mMsgItem, which bind set to this same item. Image and video become
	 * scaled thumbnails, audio becomes a plain icon or, for walkie-talkie clips, a voice bubble,
	 * and vCards open the card panel; other types set no content.
	 */
	private void bindIpSmsMessage(MessageItem msgItem) {
		if (msgItem == null) {
			return;
		}

		if (ContentType.isImageType(mMsgItem.mMimeType)) {
			setThumbnailViewScale(mThumbnail != null ? mThumbnail : getResources().getDrawable(
					R.drawable.default_bitmap));
		} else if (ContentType.isVideoType(mMsgItem.mMimeType)) {
			setThumbnailViewScale(mThumbnail != null ? mThumbnail : getResources().getDrawable(
					R.drawable.default_video_bitmap));
		} else if (ContentType.isAudioType(mMsgItem.mMimeType)) {
			if (!MessageUtils.isWalkieTalkieMessage(mMsgItem.mMimeType)) {
				setThumbnailView(R.drawable.msg_item_audio_icon);
			} else {
				AnimationDrawable animation = null;
				int drawResId = -1;
				int leftPadding = 0;
				int rightPadding = 0;
				// mWkVoiceDuration is in milliseconds; integer division gives whole seconds, so
				// 2500 ms becomes 2.
				int duration = msgItem.mWkVoiceDuration / 1000;
				// Sent clips pad on the left and received clips on the right, so the bubble grows
				// away from its aligned edge. A status neither method matches leaves both paddings
				// 0, an icon id of -1 and no animation.
				if (isSentMessage(msgItem)) {
					leftPadding = calculateVoiceLength(msgItem.mWkVoiceDuration);
					rightPadding = 0;
					drawResId = R.drawable.walkie_talkie_send;
					animation = (AnimationDrawable) mContext.getResources().getDrawable(R.anim.voice_send_playing);
				} else if (isReceivedMessage(msgItem)) {
					leftPadding = 0;
					rightPadding = calculateVoiceLength(msgItem.mWkVoiceDuration);
					drawResId = R.drawable.walkie_talkie_recv;
					animation = (AnimationDrawable) mContext.getResources().getDrawable(R.anim.voice_recv_playing);
				}
				mWkVoice = new WkVoice(duration, leftPadding, rightPadding, drawResId, animation);
				// If the shared player is already playing this message, the running animation is
				// shown and this row becomes the listener, so the stop callback reaches the row
				// that now displays the clip.
				if (Walkietalkie.sPlayingMsgId == msgItem.mMsgId && Walkietalkie.sIsPlayingAudio) {
					setWkVoiceThumbnailView(mWkVoice, true);
					mWkVoice.animation.start();
					Walkietalkie.setAudioListener(MessageListItem.this);
				} else {
					setWkVoiceThumbnailView(mWkVoice, false);
				}
			}
		} else if (ContentType.isVCardType(mMsgItem.mMimeType)) {
			displayVCardInfo(msgItem);
		}
	}

	private void bindImMessage(final MessageItem msgItem) {
		if (msgItem == null) {
			return;
		}

		if (TextUtils.isEmpty(msgItem.mImgSrc)) {
			if (ContentType.isMapType(msgItem.mMimeType)) {
				displayMapView(msgItem);
			} else {
				setTextContent(msgItem.mBody);
			}
		} else if (msgItem.mImgSrc.startsWith("file:///")) {
			String contentType = msgItem.mMimeType;
			if (ContentType.isImageType(contentType)) {
				setThumbnailViewScale(mThumbnail != null ? mThumbnail : getResources().getDrawable(
						R.drawable.default_bitmap));
			} else if (ContentType.isVideoType(contentType)) {
				setThumbnailViewScale(mThumbnail != null ? mThumbnail : getResources().getDrawable(
						R.drawable.default_video_bitmap));
			} else if (ContentType.isAudioType(contentType)) {
				if (!MessageUtils.isWalkieTalkieMessage(contentType)) {
					setThumbnailView(R.drawable.msg_item_audio_icon);
				} else {
					AnimationDrawable animation = null;
					int drawResId = -1;
					int leftPadding = 0;
					int rightPadding = 0;
					int duration = msgItem.mWkVoiceDuration / 1000;
					if (isSentMessage(msgItem)) {
						leftPadding = calculateVoiceLength(msgItem.mWkVoiceDuration);
						rightPadding = 0;
						drawResId = R.drawable.walkie_talkie_send;
						animation = (AnimationDrawable) mContext.getResources().getDrawable(R.anim.voice_send_playing);
					} else if (isReceivedMessage(msgItem)) {
						leftPadding = 0;
						rightPadding = calculateVoiceLength(msgItem.mWkVoiceDuration);
						drawResId = R.drawable.walkie_talkie_recv;
						animation = (AnimationDrawable) mContext.getResources().getDrawable(R.anim.voice_recv_playing);
					}
					mWkVoice = new WkVoice(duration, leftPadding, rightPadding, drawResId, animation);
					if (Walkietalkie.sPlayingMsgId == msgItem.mMsgId && Walkietalkie.sIsPlayingAudio) {
						setWkVoiceThumbnailView(mWkVoice, true);
						mWkVoice.animation.start();
						Walkietalkie.setAudioListener(MessageListItem.this);
					} else {
						setWkVoiceThumbnailView(mWkVoice, false);
					}
				}
			} else if (ContentType.isVCardType(contentType)) {
				displayVCardInfo(msgItem);
			}
		} else if (msgItem.mImgSrc.startsWith("http")) {
			// remote content not downloaded yet
			switch (msgItem.mSendRecvStatus) {
			// 132 shows the downloading note; 133 and 135 show the failure note with a download
			// button; other codes add nothing.
			case 132:
				setWarningTextContent(R.string.downloading);
				break;
			case 133:
			case 135:
				setWarningTextContent(R.string.message_download_failed_title);
				initDownloadButton();
				// The download starts only when MessageUtils.hasSDCard is true at click time;
				// otherwise a toast appears and the button stays visible.
				mDownloadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MessageUtils.hasSDCard()) {
							startDownloadImFile(msgItem.mMessageUri);
						} else {
							String showToastInfo = mContext.getString(R.string.no_external_storage);
							Toast.makeText(mContext, showToastInfo, Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Hides text and thumbnail, hides the combined view only when body and subject are both empty,
	 * then inflates the map stub on first use and fills the address. mViewType becomes
	 * CONTENT_MAP, so a later click opens the map.
	 */
	private void displayMapView(MessageItem msgItem) {
		if (mTextContentView.getVisibility() != View.GONE) {
			mTextContentView.setVisibility(View.GONE);
		}

		if (mThumbnailView.getVisibility() != View.GONE) {
			mThumbnailView.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(msgItem.mBody) && TextUtils.isEmpty(msgItem.mSubject)) {
			if (mMmsBodyView.getVisibility() != View.GONE) {
				mMmsBodyView.setVisibility(View.GONE);
			}
		}

		// findViewById returns the stub only before its first inflation; later binds find the
		// inflated panel directly by map_bottom_panel.
		ViewStub viewStub = (ViewStub) findViewById(R.id.im_map_panel);
		if (viewStub != null) {
			viewStub.setVisibility(View.VISIBLE);
		}

		mMapPage = (LinearLayout) findViewById(R.id.map_bottom_panel);
		if (mMapPage != null) {

			mMapPage.setVisibility(View.VISIBLE);
			mMapAddress = (TextView) mMapPage.findViewById(R.id.location_address);
			mMapAddress.setVisibility(View.VISIBLE);
			mMapAddress.setText(getPlace(msgItem));
		}
		mViewType = CONTENT_MAP;
	}

	/**
	 * Takes the text between the first character and the first ", http", so the body must contain
	 * that marker after index 0. A body of one leading character, then Main Square, then ", http"
	 * and the link, yields Main Square.
	 */
	private CharSequence getPlace(MessageItem msgItem) {
		return msgItem.mBody.substring(1, msgItem.mBody.indexOf(", http"));
	}

	/**
	 * Sets bubble side, background and time header from mSendRecvStatus, falling back to the SMS
	 * message box for other codes.
	 */
	private void setMessageItemView(MessageItem msgItem) {
		int sendRecvStatus = msgItem.mSendRecvStatus;
		int messageBox = msgItem.mMsgBox;

		if (mTimeFormat == null) {
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
		}

		// The header shows when this time and the previous row's time format to different strings,
		// or when there is no previous time. With an hours-and-minutes format, messages at
		// 10:15:05 and 10:15:50 share one header, while 10:15 and 10:16 each get one.
		Date date = new Date(msgItem.mDate);
		mTime = mTimeFormat.format(date);
		boolean showTime = false;
		String messageDate = mTimeFormat.format(new Date(mPreviousItemTime));
		if (!messageDate.equals(mTime) || mPreviousItemTime == 0) {
			//show time header view .
			showTime = true;
		}

		switch (sendRecvStatus) {
		// 129 and 130 go on the sent side and never show the header; 133 to 135 go on the received
		// side and 131 on the sent side, both with the header. Only these status branches can use
		// the IM background.
		case 129:
		case 130: {
			setSendMessageView(mMessageItemView, msgItem.isIM());
			setTimeInfoView(false);
		}
			break;
		case 133:
		case 134:
		case 135: {
			setReceivedMessageView(mMessageItemView, msgItem.isIM());
			setTimeInfoView(showTime);
		}
			break;
		case 131:
			setSendMessageView(mMessageItemView, msgItem.isIM());
			setTimeInfoView(showTime);
			break;
		// Other codes fall back to the message box: sent, outbox, failed and queued boxes go on
		// the sent side, everything else on the received side, always with the non-IM background.
		default: {
			switch (messageBox) {
			case TextBasedSmsColumns.MESSAGE_TYPE_SENT:
			case TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
			case TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
			case TextBasedSmsColumns.MESSAGE_TYPE_QUEUED: {
				setSendMessageView(mMessageItemView, false);
				setTimeInfoView(showTime);
			}
				break;
			default:
				setReceivedMessageView(mMessageItemView, false);
				setTimeInfoView(showTime);
			}
			break;
		}
		}
	}

	/**
	 * Outgoing items get a failure icon or a looping sending animation; incoming items show
	 * delivery status only when a delivery report is present. The status text is cleared first so
	 * no earlier text remains.
	 */
	private void setRightStatusIndicator(MessageItem msgItem) {
		mStatusInformation.setVisibility(View.VISIBLE);
		mStatusInformation.setText(null);

		if (msgItem.isOutgoingMessage()) {
			mRightStatusIndicator.setVisibility(View.VISIBLE);

			if (isFailedMessage(msgItem)) {
				// A failed item recenters the message_info block horizontally and makes the
				// indicator clickable to request editing.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				RelativeLayout messageInfo = (RelativeLayout) findViewById(R.id.message_info);
				messageInfo.setLayoutParams(params);
				mRightStatusIndicator.setBackgroundDrawable(mThemeManager
						.getThemeDrawable("art_list_message_sms_not_delivered"));
				mStatusInformation.setText(getResources().getString(R.string.status_failed));

				setErrorIndicatorClickListener(msgItem);
			} else {
				// sending
				AnimationDrawable sendingAnim = new AnimationDrawable();
				sendingAnim.setOneShot(false);
				for (int i = 1; i <= 5; i++) {

					Drawable draw = null;
					int id_draw = ThemeManager.getInstance().getThemeDrawableInteger("send_msg_" + i);
					try {
						draw = mThemeManager.getThemeContext().getResources().getDrawable(id_draw);
					} catch (Exception e) {
						int d = mContext.getResources().getIdentifier("send_msg_" + i, "drawable",
								"com.welrerio.richmessage");
						draw = mContext.getResources().getDrawable(d);
					}
					if (draw == null) {
						mRightStatusIndicator.setBackgroundDrawable(mThemeManager
								.getThemeDrawable("art_list_message_sms_sending"));
						return;
					}
					sendingAnim.addFrame(draw, 300);
				}
				mRightStatusIndicator.setBackgroundDrawable(sendingAnim);
				// Removing before adding keeps a single registration of opdl per indicator across
				// rebinds; the listener starts the animation when the view is about to draw.
				mRightStatusIndicator.getViewTreeObserver().removeOnPreDrawListener(opdl);
				mRightStatusIndicator.getViewTreeObserver().addOnPreDrawListener(opdl);
				sendingAnim.setVisible(true, true);

			}

		} else {
			// When a report exists but the status is 134, this method leaves the indicator as it
			// was.
			if (msgItem.mDeliveryReport) {
				if (msgItem.mSendRecvStatus != 134) {
					mRightStatusIndicator.setBackgroundDrawable(mThemeManager
							.getThemeDrawable("ic_mms_message_details"));
					mRightStatusIndicator.setVisibility(View.VISIBLE);

					mStatusInformation.setText(msgItem.mDeliveryStatus);

				}
			} else {
				mRightStatusIndicator.setBackgroundDrawable(null);
				mRightStatusIndicator.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Shows subject and size of an MMS not yet fetched, then a downloading note or a download
	 * button. The status indicator is hidden and the bubble is laid out last.
	 */
	private void bindNotifInd(final MessageItem msgItem) {
		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.message_size_label));
		// Sizes below 1023 bytes divide to 0; larger sizes round up: 1023 gives 2046 / 1024 = 1,
		// 1500 gives 2523 / 1024 = 2, 2048 gives 3071 / 1024 = 2.
		builder.append((msgItem.mMessageSize < (1023) ? msgItem.mMessageSize : msgItem.mMessageSize + 1023) / 1024);
		builder.append(getResources().getString(R.string.kilobyte));
		String messageSize = builder.toString();

		String text = MessageUtils.formatMessage(mContext, null, msgItem.mSubject, messageSize).toString();
		setTextContent(text);

		switch (msgItem.mSendRecvStatus) {
		case 132:
			setWarningTextContent(R.string.downloading);
			break;

		default:
			initDownloadButton();
			// Expiry is checked at click time; an expired message only shows an alert and no
			// download starts.
			mDownloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MessageUtils.isMmsAtExpiry(mContext, msgItem.mMessageUri)) {
						new AlertDialog.Builder(mContext)
								.setTitle(R.string.title_alert)
								.setMessage(R.string.message_mms_at_expiry)
								.setPositiveButton(android.R.string.yes, null)
								.show();
					} else {
						startDownloadMms(msgItem.mMessageUri);
					}
				}
			});
			break;
		}

		mRightStatusIndicator.setBackgroundDrawable(null);
		mRightStatusIndicator.setVisibility(View.GONE);
		mStatusInformation.setVisibility(View.GONE);

		setMessageItemView(msgItem);
	}

	/**
	 * Runs the action for a tap on the row. IP SMS voice taps toggle playback; text, MMS and map
	 * rows then handle links or open the map; finally MMS and IM items open attachments, report
	 * download state or play voice. Returns at once when nothing is bound.
	 */
	void onMessageListItemClick() {

		if (mMsgItem == null)
			return;

		if (mMsgItem.isIpSms()) {
			if (!MessageUtils.isWalkieTalkieMessage(mMsgItem.mMimeType)) {
				if (!TextUtils.isEmpty(mMsgItem.mImgSrc)) {
					MessageUtils.viewAttachement(mContext, Uri.parse(mMsgItem.mImgSrc), mMsgItem.mMimeType);
				}
			} else {
				// Tapping the clip that is playing stops it and returns; tapping another clip
				// stops the current one and starts this one with this row as listener.
				if (Walkietalkie.sIsPlayingAudio) {
					Walkietalkie.stopAudio();
					if (mMsgItem.mMsgId == Walkietalkie.sPlayingMsgId) {
						return;
					}
				}
				Walkietalkie.setAudioListener(MessageListItem.this);
				Walkietalkie.setAudio(mContext, Uri.parse(mMsgItem.mImgSrc), mMsgItem.mMsgId);
				Walkietalkie.startAudio();
			}
		}

		// Also runs after the IP SMS step above, which returns only when it stops the same clip.
		if (mViewType == CONTENT_TEXT || CONTENT_MMS == mViewType || CONTENT_MAP == mViewType) {
			handleLinksInTextView();
		}

		if (mMsgItem.isSms()) {
			// plain SMS has nothing more to open
		} else if (mMsgItem.isMms()) {
			// A notification has nothing to open here; its download goes through the row's button.
			if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mMsgItem.mMessageType) {
				return;
			}

			// State 1 opens the single attachment at mImgSrc; states other than 1 and 2 open
			// MmsActivity with the message URI and attachment type.
			if (1 == mMsgItem.mMmsComplexState) {
				MessageUtils.viewAttachement(mContext, Uri.parse(mMsgItem.mImgSrc), mMsgItem.mMimeType);
			} else if (2 == mMsgItem.mMmsComplexState) {
				// text only, nothing to open
			} else {
				Intent intent = new Intent(mContext, MmsActivity.class);
				intent.setData(mMsgItem.mMessageUri);
				intent.putExtra("attachment type", mMsgItem.mAttachmentType);
				mContext.startActivity(intent);
			}
		} else if (mMsgItem.isIM()) {
			// A remote IM file that failed or is still downloading only shows a toast;
			// walkie-talkie clips toggle playback; anything else with a source opens in a viewer.
			if (mMsgItem.mSendRecvStatus == 133
					|| mMsgItem.mSendRecvStatus == 135) {
				MessageUtils.showToast(mContext, R.string.message_download_failed_title);
			} else if (mMsgItem.mSendRecvStatus == 132) {
				MessageUtils.showToast(mContext, R.string.downloading_now);

			} else if (MessageUtils.isWalkieTalkieMessage(mMsgItem.mMimeType)) {
				// Same toggle as for IP SMS voice clips.
				if (Walkietalkie.sIsPlayingAudio) {
					Walkietalkie.stopAudio();
					if (mMsgItem.mMsgId == Walkietalkie.sPlayingMsgId) {
						return;
					}
				}
				Walkietalkie.setAudioListener(MessageListItem.this);
				Walkietalkie.setAudio(mContext, Uri.parse(mMsgItem.mImgSrc), mMsgItem.mMsgId);
				Walkietalkie.startAudio();
			} else if (!TextUtils.isEmpty(mMsgItem.mImgSrc)) {
				MessageUtils.viewAttachement(mContext, Uri.parse(mMsgItem.mImgSrc), mMsgItem.mMimeType);
			}
		}
	}

	/**
	 * Hides views a previous binding may have shown and drops references to lazily found ones, so
	 * the next bind finds them again. The duration label is removed from the layout, not just
	 * hidden, since each voice binding adds a new one.
	 */
	private void resetMessageItemView() {
		if (mTimeInfoView != null && mTimeInfoView.getVisibility() != View.GONE) {
			mTimeInfoView.setVisibility(View.GONE);
			mTimeInfoView = null;
		}

		if (mDownloadButton != null && mDownloadButton.getVisibility() != View.GONE) {
			mDownloadButton.setVisibility(View.GONE);
			mDownloadButton = null;
		}

		if (mVCardPage != null && mVCardPage.getVisibility() != View.GONE) {
			mVCardPage.setVisibility(View.GONE);
			mVCardPage = null;
		}

		if (mMapPage != null && mMapPage.getVisibility() != View.GONE) {
			mMapPage.setVisibility(View.GONE);
			mMapPage = null;
		}

		if (mMmsBodyView != null && mMmsBodyView.getVisibility() != View.GONE) {
			mMmsBodyView.setVisibility(View.GONE);
		}

		if (mWkDurationText != null) {
			mWkDurationText.setText(null);
			mWkDurationText.setVisibility(View.GONE);
			removeView(mWkDurationText);
			mWkDurationText = null;
		}
	}

	/**
	 * Looks the button up each time because the reset drops the reference; callers set the click
	 * listener right after, so the layout must contain btn_download_msg.
	 */
	private void initDownloadButton() {
		mDownloadButton = (ImageView) findViewById(R.id.btn_download_msg);
		if (mDownloadButton != null) {
			mDownloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.download_btn));
			mDownloadButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the header only when it must show; hiding also clears the reference.
	 */
	private void setTimeInfoView(boolean show) {
		if (show) {
			mTimeInfoView = (TextView) findViewById(R.id.time_information);
			mTimeInfoView.setTextColor(mThemeManager.getThemeColor("time_header_background_color"));
			if (mTimeInfoView != null) {
				mTimeInfoView.setText(mTime);
				mTimeInfoView.setVisibility(View.VISIBLE);
			}
		} else if (mTimeInfoView != null) {
			mTimeInfoView.setVisibility(View.GONE);
			mTimeInfoView = null;
		}
	}

	/**
	 * Rule value 0 clears the left alignment a received binding may have set, then the bubble
	 * aligns right with a 60 px left margin. The layout params object is changed in place.
	 */
	private void setSendMessageView(View view, boolean isIm) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(MESSAGE_ITEM_PADDING, 0, 0, 0);
		view.setLayoutParams(params);
		if (isIm) {
			view.setBackgroundDrawable(mThemeManager.getThemeDrawable("item_bg_im_send"));
		} else {
			view.setBackgroundDrawable(mThemeManager.getThemeDrawable("item_bg_msg_send"));
		}
	}

	/**
	 * Mirror of setSendMessageView: clears right alignment, aligns left and keeps the 60 px margin
	 * on the right.
	 */
	private void setReceivedMessageView(View view, boolean isIm) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(0, 0, MESSAGE_ITEM_PADDING, 0);
		view.setLayoutParams(params);
		if (isIm) {
			view.setBackgroundDrawable(mThemeManager.getThemeDrawable("item_bg_im_receive"));
		} else {
			view.setBackgroundDrawable(mThemeManager.getThemeDrawable("item_bg_msg_receive"));
		}
	}

	/**
	 * Hides the button and shows the downloading note at once, then hands the message URI to
	 * ImDownloadService as a Parcelable extra.
	 */
	private void startDownloadImFile(Uri uri) {
		if (mDownloadButton != null) {
			mDownloadButton.setVisibility(View.GONE);
			mDownloadButton = null;
		}

		setWarningTextContent(R.string.downloading);

		Intent intent = new Intent(mContext, ImDownloadService.class);
		intent.putExtra("uri", uri);
		mContext.startService(intent);
	}

	/**
	 * Same pattern for MMS, but TransactionService receives the URI as a string plus a type extra
	 * of 1.
	 */
	private void startDownloadMms(Uri uri) {
		if (mDownloadButton != null) {
			mDownloadButton.setVisibility(View.GONE);
			mDownloadButton = null;
		}

		setWarningTextContent(R.string.downloading);

		Intent intent = new Intent(mContext, TransactionService.class);
		intent.putExtra("uri", uri.toString());
		// retrieve transaction
		intent.putExtra("type", 1);
		mContext.startService(intent);
	}

	/**
	 * True for MMS or IM items with an image or video MIME type; bind must have run, since
	 * mMsgItem is read directly.
	 */
	public boolean haveImageOrVideo() {
		return (mMsgItem.isMms() || mMsgItem.isIM())
				&& (ContentType.isImageType(mMsgItem.mMimeType) || ContentType.isVideoType(mMsgItem.mMimeType));
	}

	/**
	 * Map rows open the map whatever spans exist. Otherwise no link does nothing, one link opens
	 * directly with ACTION_VIEW, and several open a chooser dialog. Spans come from the plain text
	 * view, which adapterContentView empties for combined MMS rows, so those contribute none.
	 */
	private void handleLinksInTextView() {
		URLSpan[] spans = mTextContentView.getUrls();
		// if it is map messsage item.
		if (mViewType == CONTENT_MAP) {
			startMap();
		} else if (spans.length == 0) {
			return;
		} else if (spans.length == 1) {
			Uri uri = Uri.parse(spans[0].getURL());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The application id extra names this package to the browser, and the flag marks the
			// opened activity to be cleared when the task is reset.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			mContext.startActivity(intent);
		} else {
			final ArrayList<String> uris = MessageUtils.extractUris(spans);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item,
					uris) {
				// Each row gets the icon of the activity that would handle the link, sized square
				// by its intrinsic height, and tel: links show the formatted number. If no
				// activity resolves, the exception is swallowed and the row keeps the plain link
				// text.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					try {
						String url = getItem(position).toString();
						TextView tv = (TextView) v;
						Drawable d = mContext.getPackageManager().getActivityIcon(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						if (d != null) {
							d.setBounds(0, 0, d.getIntrinsicHeight(), d.getIntrinsicHeight());
							tv.setCompoundDrawablePadding(10);
							tv.setCompoundDrawables(d, null, null, null);
						}
						final String telPrefix = "tel:";
						if (url.startsWith(telPrefix)) {
							url = PhoneNumberUtils.formatNumber(url.substring(telPrefix.length()));
						}
						tv.setText(url);

					} catch (PackageManager.NameNotFoundException ex) {
					}
					return v;
				}
			};

			AlertDialog.Builder b = new AlertDialog.Builder(mContext);

			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Negative which values come from dialog buttons rather than list rows, so
					// only list taps open a link.
					if (which >= 0) {
						Uri uri = Uri.parse(uris.get(which));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						mContext.startActivity(intent);
					}
					dialog.dismiss();
				}
			};

			b.setTitle(R.string.select_link_title);
			b.setCancelable(true);
			b.setAdapter(adapter, click);
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.show();

		}

	}

	/**
	 * Needs both packages checked below. Without the first a toast is shown and nothing opens;
	 * without only the second, MessageUtils opens its map dialog; with both, GoogleMapActivity
	 * receives latitude, longitude and place parsed from the bound body.
	 */
	private void startMap() {
		boolean googleServices = false;
		try {

			mContext.getPackageManager().getApplicationInfo("com.android.vending", 0);
			try {
				mContext.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
				googleServices = true;
			} catch (PackageManager.NameNotFoundException e) {
			}

		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(mContext, R.string.google_service_inavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		if (googleServices) {
			Intent intentM = new Intent(mContext, GoogleMapActivity.class);
			String[] latlng = parseMapLink(mMsgItem.mBody);
			intentM.putExtra("com.welrerio.richmessage.loadmap.extras.OPEN_LOCATION", true);
			intentM.putExtra("com.welrerio.richmessage.loadmap.extras.LATITUDE", latlng[0]);
			intentM.putExtra("com.welrerio.richmessage.loadmap.extras.LONGTITUDE", latlng[1]);
			intentM.putExtra("com.welrerio.richmessage.loadmap.extras.PLACE", getPlace(mMsgItem));
			mContext.startActivity(intentM);
		} else {
			MessageUtils.startMapDialog(mContext);
		}
	}

	/**
	 * Cuts the text from "ll=" up to "&spn", drops the three-character key and splits on commas. A
	 * link holding ll=12.5,45.25&spn gives {"12.5", "45.25"}. Both markers must be present, in
	 * that order.
	 */
	private String[] parseMapLink(String mapLink) {
		mapLink = mapLink.substring(mapLink.indexOf("ll="), mapLink.indexOf("&spn"));
		String ll = mapLink.substring(3);
		return ll.split(",");
	}

	/**
	 * SMS counts as failed on status 130, IM on message box 5, and any other kind on status 133 or
	 * 130.
	 */
	private boolean isFailedMessage(MessageItem msgItem) {
		boolean isFailed = false;
		if (msgItem.isSms()) {
			isFailed = (msgItem.mSendRecvStatus == 130);
		} else if (msgItem.isIM()) {
			isFailed = msgItem.getMsgBox() == 5;
		} else {
			isFailed = msgItem.mSendRecvStatus == 133
					|| msgItem.mSendRecvStatus == 130;
		}
		return isFailed;
	}

	/**
	 * Same bind requirement as haveImageOrVideo.
	 */
	public boolean isImVoice() {
		return (mMsgItem.isIM() && MessageUtils.isWalkieTalkieMessage(mMsgItem.mMimeType));
	}

	/**
	 * mType 0 maps to the SMS edit code, 1 to the MMS edit code and anything else to -1; the click
	 * posts that code with the message id to mHandler.
	 */
	private void setErrorIndicatorClickListener(final MessageItem msgItem) {
		int type = msgItem.mType;
		final int i;
		if (type == 0) {
			i = MSG_LIST_EDIT_SMS;
		} else if (1 == type) {
			i = MSG_LIST_EDIT_MMS;
		} else {
			i = -1;
		}

		mRightStatusIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mHandler != null) {
					Message msg = Message.obtain(mHandler, i);
					msg.obj = msgItem.mMsgId;
					msg.sendToTarget();
				}
			}
		});
	}

	/**
	 * Preview drawable set before bind; null makes image and video rows use placeholders.
	 */
	private Drawable mThumbnail = null;

	public void setThumbnail(Drawable thumbnail) {
		mThumbnail = thumbnail;
	}

	private void setWarningTextContent(int id) {
		setWarningTextContent(getResources().getString(id));
	}

	/**
	 * adapterContentView resets the color to the theme text color, so the warning color has to be
	 * applied after setTextContent.
	 */
	private void setWarningTextContent(CharSequence text) {
		TextView view = setTextContent(text);
		view.setTextColor(getResources().getColor(R.color.message_item_warning_text_color));
	}

	/**
	 * Routes text through the smiley parser into the plain text view and applies the shared size;
	 * returns the view so callers can restyle it.
	 */
	private TextView setTextContent(CharSequence text) {
		CharSequence textBody = SmileyParser.getInstance().addSmileySpans(text);
		TextView tv = (TextView) adapterContentView(CONTENT_TEXT);
		tv.setText(textBody);
		if (mCurrentTextSize < 3) {
			mCurrentTextSize = tv.getTextSize();
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentTextSize);
		return tv;
	}

	private ImageView setThumbnailView(Object obj) {
		return setThumbnailView(obj, null);
	}

	/**
	 * Fits the drawable into a THUMBNAIL_FIX_SIZE box by its longer edge: a 320 x 640 drawable
	 * gets 160 / 640 * 320 = 80, so 80 x 160, and a 400 x 300 one gets 160 x 120. Objects that are
	 * neither a resource id nor a drawable return null. Square and zero-size drawables take the
	 * else branch; 0 / 0 gives NaN, which the int cast turns into 0.
	 */
	private ImageView setThumbnailViewScale(Object obj) {
		Drawable drawable = null;
		if (obj instanceof Integer) {
			int imgResId = ((Integer) obj).intValue();
			drawable = getResources().getDrawable(imgResId);
		} else if (obj instanceof Drawable) {
			drawable = (Drawable) obj;
		}

		if (drawable == null) {
			return null;
		}

		int width = drawable.getMinimumWidth();
		int height = drawable.getMinimumHeight();

		LinearLayout.LayoutParams params;
		if (width < height) {
			width = (int) (THUMBNAIL_FIX_SIZE / (float) height * width);
			params = new LinearLayout.LayoutParams(width, THUMBNAIL_FIX_SIZE);
		} else {
			height = (int) (THUMBNAIL_FIX_SIZE / (float) width * height);
			params = new LinearLayout.LayoutParams(THUMBNAIL_FIX_SIZE, height);
		}

		return setThumbnailView(obj, params);
	}

	/**
	 * adapterContentView resets layout to wrap content and padding to 0, so without params the
	 * image shows at natural size; with params it is fitted inside them.
	 */
	private ImageView setThumbnailView(Object obj, LinearLayout.LayoutParams layoutParams) {
		if (obj == null) {
			return null;
		}

		ImageView iv = (ImageView) adapterContentView(CONTENT_THUMBNAIL);
		if (obj instanceof Integer) {
			int imgResId = ((Integer) obj).intValue();
			iv.setImageResource(imgResId);
		} else if (obj instanceof Drawable) {
			iv.setImageDrawable((Drawable) obj);
		}

		if (layoutParams != null) {
			iv.setLayoutParams(layoutParams);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		return iv;
	}

	/**
	 * Shows the animation while playing, else the static icon, with padding that sets the bubble
	 * length. It then inflates a new duration label, zeroes the bubble margins and places the
	 * label bottom-aligned beside the bubble on the side of the larger padding, left for sent and
	 * right for received; equal paddings get no side rule.
	 */
	private void setWkVoiceThumbnailView(WkVoice wv, boolean isStart) {
		int resId;
		if (isStart) {
			resId = -1;
		} else {
			resId = wv.thumbnailResId;
		}

		ImageView imageView = setThumbnailView(isStart ? (Object) wv.animation : (Object) resId);
		imageView.setPadding(wv.leftPadding, 5, wv.rightPadding, 5);

		// Inflating with this view as parent but not attaching gives the label RelativeLayout
		// params, which the cast below relies on.
		mWkDurationText = (TextView) LayoutInflater.from(mContext).inflate(R.layout.wk_voice_duration_text, this, false);
		mWkDurationText.setTextColor(mThemeManager.getThemeColor("message_item_wk_duration_text_color"));
		if (mMessageItemView != null) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mMessageItemView.getLayoutParams();
			param.setMargins(0, 0, 0, 0);
			mMessageItemView.setLayoutParams(param);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWkDurationText.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (wv.leftPadding > wv.rightPadding) {
			params.addRule(RelativeLayout.LEFT_OF, mMessageItemView.getId());
			mWkDurationText.setPadding(0, 0, 10, 20);
		} else if (wv.leftPadding < wv.rightPadding) {
			params.addRule(RelativeLayout.RIGHT_OF, mMessageItemView.getId());
			mWkDurationText.setPadding(10, 0, 0, 20);
		}

		mWkDurationText.setLayoutParams(params);

		StringBuilder timeText = new StringBuilder();
		// Seconds are clamped to 1..60 for display and followed by a double-quote mark, so 0 shows
		// as 1 and 75 as 60.
		if (wv.duration < 1) {
			timeText.append(1);
		} else if (wv.duration > MAX_VOICE_TIMES_IN_SECOND) {
			timeText.append(MAX_VOICE_TIMES_IN_SECOND);
		} else {
			timeText.append(wv.duration);
		}

		timeText.append("\"");
		mWkDurationText.setText(timeText.toString());
		// Old labels are stripped from the end of the child list before the new one is added, so
		// repeated start and stop callbacks leave a single label.
		removePreWkDurationTextIfNeed();
		addView(mWkDurationText);
	}

	/**
	 * Removes children from the end while they carry the duration label id and stops at the first
	 * other child; with no children getChildAt returns null and the loop ends.
	 */
	private void removePreWkDurationTextIfNeed() {
		int childCount = getChildCount();
		View view = getChildAt(childCount - 1);
		while (view != null && view.getId() == R.id.wk_voice_duration_text_view) {
			removeViewAt(childCount - 1);
			childCount = getChildCount();
			view = getChildAt(childCount - 1);
		}
	}

	/**
	 * Scales like an image thumbnail, then sets the small video frame as background with padding
	 * so the picture sits inside the frame.
	 */
	private void setVideoThumbnailView(Object obj) {
		ImageView iv = setThumbnailViewScale(obj);
		iv.setBackgroundResource(R.drawable.art_message_video_frame_small);
		iv.setPadding(11, 20, 11, 20);
		return;
	}

	/**
	 * Makes one of the text, thumbnail or combined views visible, hides and clears the other two,
	 * sets mViewType and returns the shown view. Thumbnail and combined views are also cleared
	 * when chosen, so callers fill them from scratch. Any other code, CONTENT_VCARD and
	 * CONTENT_MAP included, behaves like CONTENT_TEXT.
	 */
	private View adapterContentView(int contentType) {
		View view = null;
		switch (contentType) {
		case CONTENT_TEXT:
			if (mTextContentView.getVisibility() != View.VISIBLE) {
				mTextContentView.setVisibility(View.VISIBLE);
			}
			if (mThumbnailView.getVisibility() != View.GONE) {
				mThumbnailView.setImageDrawable(null);
				mThumbnailView.setBackgroundDrawable(null);
				mThumbnailView.setVisibility(View.GONE);
			}
			if (mMmsBodyView.getVisibility() != View.GONE) {
				mMmsBodyView.reset();
				mMmsBodyView.setVisibility(View.GONE);
			}
			view = mTextContentView;
			mViewType = CONTENT_TEXT;
			mTextContentView.setTextColor(mThemeManager.getThemeColor("message_item_text_color"));
			break;

		case CONTENT_THUMBNAIL:
			if (mTextContentView.getVisibility() != View.GONE) {
				mTextContentView.setText(null);
				mTextContentView.setVisibility(View.GONE);
			}
			if (mThumbnailView.getVisibility() != View.VISIBLE) {
				mThumbnailView.setVisibility(View.VISIBLE);
			}
			if (mMmsBodyView.getVisibility() != View.GONE) {
				mMmsBodyView.reset();
				mMmsBodyView.setVisibility(View.GONE);
			}
			view = mThumbnailView;
			mViewType = CONTENT_THUMBNAIL;
			mThumbnailView.setImageDrawable(null);
			mThumbnailView.setBackgroundDrawable(null);
			mThumbnailView.setPadding(0, 0, 0, 0);
			// Undoes any fixed size an earlier scaled thumbnail set on this view.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mThumbnailView.setLayoutParams(params);
			break;

		case CONTENT_MMS:
			if (mTextContentView.getVisibility() != View.GONE) {
				mTextContentView.setText(null);
				mTextContentView.setVisibility(View.GONE);
			}
			if (mThumbnailView.getVisibility() != View.GONE) {
				mThumbnailView.setImageDrawable(null);
				mThumbnailView.setBackgroundDrawable(null);
				mThumbnailView.setVisibility(View.GONE);
			}
			if (mMmsBodyView.getVisibility() != View.VISIBLE) {
				mMmsBodyView.setVisibility(View.VISIBLE);
			}
			mViewType = CONTENT_MMS;
			view = mMmsBodyView;
			mMmsBodyView.reset();
			break;

		default:
			if (mTextContentView.getVisibility() != View.VISIBLE) {
				mTextContentView.setVisibility(View.VISIBLE);
			}
			if (mThumbnailView.getVisibility() != View.GONE) {
				mThumbnailView.setImageDrawable(null);
				mThumbnailView.setBackgroundDrawable(null);
				mThumbnailView.setVisibility(View.GONE);
			}
			if (mMmsBodyView.getVisibility() != View.GONE) {
				mMmsBodyView.reset();
				mMmsBodyView.setVisibility(View.GONE);
			}
			view = mTextContentView;
			mViewType = CONTENT_TEXT;
			mTextContentView.setTextColor(mThemeManager.getThemeColor("message_item_text_color"));
			break;
		}
		return view;
	}

	/**
	 * Voice display is capped at 60 seconds, and a full 60 s adds 150 px of padding, which is 2.5
	 * px per second.
	 */
	private static final int MAX_VOICE_TIMES_IN_SECOND = 60;
	private static final float PIXEL_PER_SECOND = 150;
	private WkVoice mWkVoice;

	/**
	 * Display data for one voice bubble: whole seconds, side paddings, static icon id and the
	 * animation used while playing. mWkVoice keeps the last one built so the audio callbacks can
	 * redraw it.
	 */
	private class WkVoice {
		int thumbnailResId;
		int leftPadding;
		int rightPadding;
		int duration;
		AnimationDrawable animation;

		public WkVoice(int duration, int leftPadding, int rightPadding, int thumbnailResId, AnimationDrawable animation) {
			super();
			this.thumbnailResId = thumbnailResId;
			this.leftPadding = leftPadding;
			this.rightPadding = rightPadding;
			this.duration = duration;
			this.animation = animation;
		}
	}

	private boolean isSentMessage(MessageItem msgItem) {
		return (msgItem.mSendRecvStatus == 131)
				|| (msgItem.mSendRecvStatus == 130)
				|| (msgItem.mSendRecvStatus == 129);
	}

	private boolean isReceivedMessage(MessageItem msgItem) {
		return (msgItem.mSendRecvStatus == 134)
				|| (msgItem.mSendRecvStatus == 133)
				|| (msgItem.mSendRecvStatus == 135)
				|| (msgItem.mSendRecvStatus == 132);
	}

	/**
	 * 90 px plus 150 px scaled by the share of 60 s, clamped to 90..240: 30 000 ms gives 90 + 75 =
	 * 165, and 60 000 ms or more gives 240.
	 */
	private int calculateVoiceLength(int wkVoiceDuration) {
		int length = (int) (WK_VOICE_MIN_WIDTH + wkVoiceDuration / 1000f / MAX_VOICE_TIMES_IN_SECOND * PIXEL_PER_SECOND);
		if (length < WK_VOICE_MIN_WIDTH) {
			length = WK_VOICE_MIN_WIDTH;
		} else if (length > WK_VOICE_MAX_WIDTH) {
			length = WK_VOICE_MAX_WIDTH;
		}
		return length;
	}

	/**
	 * Contact changes trigger nothing in this row.
	 */
	@Override
	public void onUpdate(Contact updated) {
	}

	private LinearLayout mVCardPage = null;
	private LinearLayout mVCardViewRoot = null;
	private TextView mVCardTitle;
	private TextView mVCardContentEllipsis;
	private ThemeManager mThemeManager = null;

	/**
	 * Shows the card panel and one entry per card up to MmsConfig.getMaxVCardCountPerPage, with an
	 * ellipsis line when more exist. With 3 cards the title gets :(3) appended; with one it is the
	 * plain title. A null card list leaves the panel shown but unfilled and mViewType unchanged.
	 */
	private void displayVCardInfo(final MessageItem msgItem) {
		boolean ret = initVCardResource(msgItem);
		if (!ret) {
			return;
		}

		if (msgItem.mVCardItem != null) {
			String title = null;
			if (msgItem.mVCardItem.size() == 1) {
				title = mContext.getString(R.string.vcard_title);
			} else if (msgItem.mVCardItem.size() > 1) {
				title = String.format("%s:(%s)", mContext.getString(R.string.vcard_title),
						String.valueOf(msgItem.mVCardItem.size()));
			}
			mVCardTitle.setText(title);

			// Entries from an earlier binding are removed before new ones are added.
			mVCardViewRoot.removeAllViews();

			for (int i = 0; i < msgItem.mVCardItem.size() && i + 1 <= MmsConfig.getMaxVCardCountPerPage(); ++i) {
				View view = getVCardView(i, msgItem);
				mVCardViewRoot.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			}

			mVCardContentEllipsis.setVisibility(msgItem.mVCardItem.size() <= MmsConfig.getMaxVCardCountPerPage() ? View.GONE
					: View.VISIBLE);

			mViewType = CONTENT_VCARD;
		}

		invalidate();
	}

	/**
	 * Applies the same visibility rules as displayMapView, then inflates the card stub on first
	 * use and caches its child views. Returns false when the panel cannot be found, and
	 * displayVCardInfo then stops.
	 */
	private boolean initVCardResource(MessageItem msgItem) {
		if (mTextContentView.getVisibility() != View.GONE) {
			mTextContentView.setVisibility(View.GONE);
		}

		if (mThumbnailView.getVisibility() != View.GONE) {
			mThumbnailView.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(msgItem.mBody) && TextUtils.isEmpty(msgItem.mSubject)) {
			if (mMmsBodyView.getVisibility() != View.GONE) {
				mMmsBodyView.setVisibility(View.GONE);
			}
		}

		ViewStub viewStub = (ViewStub) findViewById(R.id.im_vcard_panel);
		if (viewStub != null) {
			viewStub.setVisibility(View.VISIBLE);
		}

		boolean ret = true;
		mVCardPage = (LinearLayout) findViewById(R.id.vcard_bottom_panel);
		if (mVCardPage != null) {
			mVCardPage.setVisibility(View.VISIBLE);

			mVCardViewRoot = (LinearLayout) mVCardPage.findViewById(R.id.im_vcard_root);
			mVCardViewRoot.setVisibility(View.VISIBLE);

			mVCardTitle = (TextView) mVCardPage.findViewById(R.id.vcard_title);
			mVCardTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentTextSize);
			mVCardContentEllipsis = (TextView) mVCardPage.findViewById(R.id.vcard_content_ellipsis);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * ConstantState.newDrawable gives each entry its own drawable built from the stored state;
	 * without an avatar a default picture is used.
	 */
	private View getVCardView(int vcardId, MessageItem msgItem) {
		LinearLayout itemView = newVCardLayout();
		ImageView vcardAvatar = (ImageView) itemView.findViewById(R.id.vcard_avatar);
		TextView vcardContent = (TextView) itemView.findViewById(R.id.vcard_content);
		Drawable.ConstantState state = msgItem.mVCardItem.getAvatar(vcardId);
		if (state != null) {
			vcardAvatar.setImageDrawable(state.newDrawable());
		} else {
			vcardAvatar.setImageResource(R.drawable.receiver_picture_normal);
		}
		vcardContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentTextSize);
		vcardContent.setText(msgItem.mVCardItem.getDisplayVCardContent(vcardId));
		return itemView;
	}

	/**
	 * Inflated without a parent; displayVCardInfo supplies match-parent width params when adding
	 * it.
	 */
	private LinearLayout newVCardLayout() {
		LinearLayout itemView = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.art_vcard_item_view, null);
		return itemView;
	}

	/**
	 * Starts the indicator's background animation whenever the view is about to draw, if that
	 * background is an AnimationDrawable; returning true lets drawing proceed.
	 */
	private ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			Drawable drawable = mRightStatusIndicator.getBackground();
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
			return true;
		}
	};

	/**
	 * Callback from Walkietalkie; the isRunning check keeps repeated starts from rebuilding the
	 * icon and label.
	 */
	@Override
	public void onStartAudio() {
		if (!mWkVoice.animation.isRunning()) {
			setWkVoiceThumbnailView(mWkVoice, true);
			mWkVoice.animation.start();
		}
	}

	/**
	 * Stops the animation and returns to the static icon; does nothing if it is already stopped.
	 */
	@Override
	public void onStopAudio() {
		if (mWkVoice.animation.isRunning()) {
			mWkVoice.animation.stop();
			setWkVoiceThumbnailView(mWkVoice, false);
		}
	}

}
