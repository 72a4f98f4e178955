/*
 * Asks the user whether to send read reports for a batch of MMS messages described by three
 * parallel list extras in the starting intent. Yes sends one report per index, pairing the
 * address, message id and status at the same position, then finishes; No finishes without sending
 * anything.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.transaction.MmsMessageSender;

import java.util.ArrayList;

public class ReadReportConfirmDialogActivity extends Activity {

    private Button mBtnYes;
    private TextView mInfo;
    private Button mBtnNo;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final ArrayList<String> addressList = getIntent().getStringArrayListExtra(
                "unread_mms_address_list");
        final ArrayList<String> mmsIdList = getIntent().getStringArrayListExtra("unread_mms_id_list");
        final ArrayList<Integer> statusList = getIntent().getIntegerArrayListExtra(
                "read_report_status_list");
        setContentView(R.layout.read_report_activity);
        mInfo = (TextView) findViewById(R.id.text_info);
        mBtnYes = (Button)findViewById(R.id.buttonYes);
        mBtnNo = (Button)findViewById(R.id.buttonNo);
        mBtnYes.setText(android.R.string.yes);
        mBtnNo.setText(android.R.string.no);
        setTitle(getString(R.string.confirm));
        mInfo.setText(getString(R.string.message_send_read_report));
        mBtnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loops by addressList's length; mmsIdList and statusList need at least as many
                // entries, or get(i) throws IndexOutOfBoundsException.
                for (int i = 0; i < addressList.size(); i++) {
                    Log.v("533", " send read report.." + addressList.get(i) + "  mmsIdList.get(i)="
                            + mmsIdList.get(i) + " statusList.get(i)=" + statusList.get(i));
                    // Each index i describes one message, and the reports are sent one after
                    // another on the UI thread before the activity closes.
                    MmsMessageSender.sendReadReport(ReadReportConfirmDialogActivity.this,
                             addressList.get(i), null, mmsIdList.get(i), statusList.get(i));
                }
                // Finishes only after every report in the loop has been handed to
                // MmsMessageSender.
                ReadReportConfirmDialogActivity.this.finish();
            }
        });

        mBtnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadReportConfirmDialogActivity.this.finish();
            }
        });
    }

    /**
     * Skips the base implementation, so a touch that no view handles, such as one outside a
     * dialog-style window, never closes the activity; only the two buttons end it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
