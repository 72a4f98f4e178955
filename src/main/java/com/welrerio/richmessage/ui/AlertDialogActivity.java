/*
 * Shows a small dialog-styled screen whose title, message and left icon come from the launching
 * intent's "title", "message" and "iconid" extras; its single button only closes it.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welrerio.richmessage.R;

public class AlertDialogActivity extends Activity {
    private static String TAG = "AlertDialogActivity";
    
    private TextView mInfo;
    private Button mBtn;
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // The left-icon window feature has to be requested before setContentView, or the icon set
        // further down cannot be applied.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setContentView(R.layout.error_dialog_activity);
        
        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        // When the intent carries no icon id, the notice drawable is used.
        int iconId = intent.getIntExtra("iconid",R.drawable.art_dialog_notice);
        
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
        setTitle(title);

        mInfo = (TextView) findViewById(R.id.text_info);
        mBtn = (Button) findViewById(R.id.dialog_bottom_button);
        
        mInfo.setText(message);

        mBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }

        });
        
        mBtn.setText(android.R.string.yes);
    }
    
}
