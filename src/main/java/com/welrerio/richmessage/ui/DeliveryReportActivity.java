package com.welrerio.richmessage.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;

/**
 * The delivery report of a sent message: each recipient with its status. Extras: "message_id"
 * (or "message_uri" for an SMS to several recipients) and "message_type" ("mms"; any other value
 * is an SMS).
 */
public class DeliveryReportActivity extends ListActivity {
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_STATUS = "status";

    // SMS status column: -1 none, 0 received, 32 pending, 64 failed.
    private static final int SMS_STATUS_NONE = -1;
    private static final int SMS_STATUS_COMPLETE = 0;
    private static final int SMS_STATUS_PENDING = 32;
    // MMS delivery-report status: retrieved or rejected.
    private static final int MMS_STATUS_RETRIEVED = 129;
    private static final int MMS_STATUS_REJECTED = 130;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.view_delivery_report);
        Intent intent = getIntent();
        long msgId = intent.getLongExtra("message_id", 0);
        boolean isMms = "mms".equals(intent.getStringExtra("message_type"));
        List<Map<String, String>> rows = isMms ? getMmsReport(msgId) : getSmsReport(intent, msgId);
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { KEY_ADDRESS, KEY_STATUS },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    private List<Map<String, String>> getSmsReport(Intent intent, long msgId) {
        Uri uri = intent.getParcelableExtra("message_uri");
        if (uri == null) {
            uri = ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, msgId);
        }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Cursor c = getContentResolver().query(uri, new String[] { "address", "status" }, null,
                null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int status = c.isNull(1) ? SMS_STATUS_NONE : c.getInt(1);
                    int text;
                    if (status == SMS_STATUS_NONE) {
                        text = R.string.status_none;
                    } else if (status == SMS_STATUS_COMPLETE) {
                        text = R.string.status_received;
                    } else if (status == SMS_STATUS_PENDING) {
                        text = R.string.status_pending;
                    } else {
                        text = R.string.status_failed;
                    }
                    rows.add(row(c.getString(0), text));
                }
            } finally {
                c.close();
            }
        }
        return rows;
    }

    private List<Map<String, String>> getMmsReport(long msgId) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(TelephonyConstant.Mms.REPORT_STATUS_URI, msgId),
                new String[] { "address", "delivery_status" }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int text;
                    if (c.isNull(1)) {
                        text = R.string.status_pending;
                    } else if (c.getInt(1) == MMS_STATUS_RETRIEVED) {
                        text = R.string.status_received;
                    } else if (c.getInt(1) == MMS_STATUS_REJECTED) {
                        text = R.string.status_rejected;
                    } else {
                        text = R.string.status_failed;
                    }
                    rows.add(row(c.getString(0), text));
                }
            } finally {
                c.close();
            }
        }
        return rows;
    }

    private Map<String, String> row(String address, int status) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(KEY_ADDRESS, address);
        row.put(KEY_STATUS, getString(status));
        return row;
    }
}
