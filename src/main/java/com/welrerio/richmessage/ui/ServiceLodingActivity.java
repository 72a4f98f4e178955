/*
 * Shows a dialog-style prompt for a received link. It takes the href, sender address and timestamp
 * from intent extras, fills the from, date and message views, and offers yes to open the href with
 * ACTION_VIEW or no to close. Both buttons finish the activity.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welrerio.richmessage.R;

import java.sql.Date;

public class ServiceLodingActivity extends Activity{
    private TextView mMessageView;
    private TextView mFromView;
    private TextView mDateView;
    private Button mOkBtn;
    private Button mCancelBtn;
    
    private String mHref = null;
    private String mAddress = "";
    private long mDate;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);        
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.other_sms_view);
        // Views are bound before populateFields writes into them.
        setupView();
        // The intent must carry SL_HREF and SL_ADDRESS as char sequences; only SL_DATE falls back
        // to the current time.
        mHref = getIntent().getCharSequenceExtra("SL_HREF").toString();
        mAddress = getIntent().getCharSequenceExtra("SL_ADDRESS").toString();
        mDate = getIntent().getLongExtra("SL_DATE", System.currentTimeMillis());
        populateFields();
    }

    private void setupView() {
        mMessageView = (TextView) findViewById(R.id.text);
        mFromView = (TextView) findViewById(R.id.from);
        mDateView = (TextView) findViewById(R.id.date);
        mOkBtn = (Button) findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(mOkListener);
        mOkBtn.setVisibility(View.VISIBLE);
        mOkBtn.setText(android.R.string.yes);
        mCancelBtn = (Button) findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(mCancelListener);
        mCancelBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setText(android.R.string.no);
    }
    private void populateFields() {
        SpannableStringBuilder buf = new SpannableStringBuilder();
        SpannableStringBuilder dateBuf = new SpannableStringBuilder();
        
        int addressLabelId = R.string.FromLabel;
        formatHeaderLine(buf, addressLabelId, mAddress);
        mFromView.setText(buf);
        
        // java.sql.Date extends java.util.Date, so the platform date and time formatters accept
        // it; the two parts are joined by two spaces.
        Date d = new Date(mDate);
        String dateTime = DateFormat.getDateFormat(this).format(d) + "  " +
        DateFormat.getTimeFormat(this).format(d);
        formatHeaderLine(dateBuf, R.string.DateLabel, dateTime);
        mDateView.setText(dateBuf);
        String str = getResources().getString(R.string.goto_url);
        // The href follows the goto_url text directly, with no separator added.
        CharSequence charSequence = new StringBuilder(str).append(mHref).toString();
        mMessageView.setText(charSequence);
    }

    private final View.OnClickListener mOkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If no app can handle the link, the exception is swallowed and the screen still
            // closes.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHref));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app can open this link.
            }
            finish();
        }
    };
    private final View.OnClickListener mCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Appends the label, a space and the value as one line to the builder.
     */
    private void formatHeaderLine(SpannableStringBuilder buf, int labelId, String value) {
        StringBuilder stringBuilder = new StringBuilder();
        // Passing the label through StringBuilder keeps only its plain text, so any styling in the
        // resource is dropped.
        stringBuilder.append(getText(labelId));
        stringBuilder.append(' ');
        stringBuilder.append(value);
        SpannableString spannalblStr = new SpannableString(stringBuilder.toString());
        buf.append(spannalblStr);
    }
}
