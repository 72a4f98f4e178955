/*
 * Shows one class-zero SMS passed in through intent extras and lets the user save or discard it.
 * onCreate must run setupView before populateFields, because populateFields writes into the views
 * setupView looks up. The OK button writes the message, marked read, into the SMS inbox on a
 * background thread. If the insert returns a row URI, it then refreshes the new-message indicator.
 * Both buttons and any key press cancel the alert-only notification.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;

import java.sql.Date;

public class ClassZeroActivity extends Activity {
	private TextView mMessageView;
	private TextView mFromView;
	private TextView mDateView;
	private Button mOkBtn;
	private Button mCancelBtn;

	private String mBody;
	private String mAddress;
	private long mDate;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.other_sms_view);
		setTitle(R.string.TypeSms);

		// Must follow setContentView, since findViewById only works once the layout is inflated.
		setupView();

		mBody = getIntent().getStringExtra("CLASS_ZERO_BODY");
		mAddress = getIntent().getStringExtra("CLASS_ZERO_ADDRESS");
		// A missing CLASS_ZERO_TIME falls back to the moment the activity is created.
		mDate = getIntent().getLongExtra("CLASS_ZERO_TIME",
				System.currentTimeMillis());
		populateFields();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupView() {
		mMessageView = (TextView) findViewById(R.id.text);
		mFromView = (TextView) findViewById(R.id.from);
		mDateView = (TextView) findViewById(R.id.date);

		mOkBtn = (Button) findViewById(R.id.ok_btn);
		mOkBtn.setOnClickListener(mOkListener);
		mOkBtn.setVisibility(View.VISIBLE);
		// The OK button is relabelled with the save string because pressing it stores the message.
		mOkBtn.setText(R.string.menu_save_attachment);

		mCancelBtn = (Button) findViewById(R.id.cancel_btn);
		mCancelBtn.setOnClickListener(mCancelListener);
		mCancelBtn.setVisibility(View.VISIBLE);
		mCancelBtn.setText(android.R.string.no);
	}

	private void populateFields() {

		SpannableStringBuilder buf = new SpannableStringBuilder();
		SpannableStringBuilder buf_date = new SpannableStringBuilder();
		formatHeaderLine(buf, R.string.FromLabel, mAddress);
		mFromView.setText(buf);
		// java.sql.Date extends java.util.Date, so the locale date and time formatters accept it;
		// the two parts are joined with two spaces.
		Date date_temp = new Date(mDate);
		String str = DateFormat.getDateFormat(this).format(date_temp) + "  "
				+ DateFormat.getTimeFormat(this).format(date_temp);
		formatHeaderLine(buf_date, R.string.DateLabel, str);
		mDateView.setText(buf_date);
		mMessageView.setText(mBody);
	}

	/**
	 * Appends "label value" to buf as a SpannableString with no spans; a null value comes out as
	 * the text "null" through StringBuilder.
	 */
	private void formatHeaderLine(
			SpannableStringBuilder buf,
			int lineLabel,
			String address) {

		StringBuilder buffer = new StringBuilder();

		buffer.append(getText(lineLabel));
		buffer.append(' ');
		int headerStart = buffer.length();
		buffer.append(address);
		SpannableString nameString = new SpannableString(buffer.toString());
		buf.append(nameString);
	}

	private final View.OnClickListener mOkListener = new View.OnClickListener() {
		public void onClick(View v) {
			// read is set to 1 so the saved copy is not counted as unread.
			final ContentValues values = new ContentValues();
			values.put("address",
					mAddress);
			values.put("date",
					mDate);
			values.put("body",
					mBody);
			values.put("read", 1);

			// The insert runs off the UI thread; finish() below does not wait for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Uri rowUri = getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, values);
					// The indicator is refreshed only when the provider returned a row URI.
					if (rowUri != null) {
						MessagingNotification.updateNewMessageIndicator(ClassZeroActivity.this, true);
					}
				}
			}, "Class_Zero_SMS_Save").start();

			// Every exit cancels the same alert-only notification.
			MessagingNotification.cancelNotification(ClassZeroActivity.this,
					MessagingNotification.ALERT_ONLY_NOTIFICATION_ID);
			finish();
		}
	};

	private final View.OnClickListener mCancelListener = new View.OnClickListener() {
		// Discarding writes nothing; it only clears the alert and closes.
		public void onClick(View v) {
			MessagingNotification.cancelNotification(ClassZeroActivity.this,
					MessagingNotification.ALERT_ONLY_NOTIFICATION_ID);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, clears the alert before the default handling runs.
		MessagingNotification.cancelNotification(this,
				MessagingNotification.ALERT_ONLY_NOTIFICATION_ID);
		return super.onKeyDown(keyCode, event);
	}
}
