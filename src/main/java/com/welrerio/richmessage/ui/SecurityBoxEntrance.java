/*
 * Controls entry to SecurityBox with a password whose MD5 digest is kept through MD5Manager under
 * "secbox_psw". On creation, checkEncrypto reveals one of two view sets: two entry fields with a
 * confirm button when no digest exists, otherwise one field with enter and reset buttons. Entering
 * checks the typed text against the stored digest and opens SecurityBox on a match. Confirming
 * stores the digest of a new password and opens SecurityBox. Reset, after a warning dialog,
 * deletes the provider's rows and the stored digest, then closes.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.util.MD5Manager;
import com.welrerio.richmessage.providers.SecurityBoxProvider;
import com.welrerio.richmessage.util.ThemeManager;

public class SecurityBoxEntrance extends Activity {

    private EditText passwordFrame;
    private EditText password1;
    private EditText password2;
    private TextView text;
    private Button mBtnOk;
    private Button mBtnConfirm;
    private Button mBtnReset;

    /**
     * Fetched at construction because onCreate consults it before super.onCreate runs.
     */
    private ThemeManager mThemeManager = ThemeManager.getInstance();
    /**
     * A key, not a password: it names the stored digest for MD5Manager and is the key removed on
     * reset.
     */
    private static final String PASSWORD = "secbox_psw";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate and setContentView to take effect; it is
        // applied only when the black theme is not active.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        
        super.onCreate(savedInstanceState);
        getWindow()
                .setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(
                mThemeManager
                        .getThemeDrawable("activity_background"));
        setContentView(R.layout.activity_security_entrance);
        setupActionBar();
        initRes();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.pref_title_security_box_entrance);
        // Showing only the custom view hides the default title, so the title text is set on the
        // custom view's R.id.title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_selected_item_count);
        actionBar.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));
        TextView titleView = (TextView) actionBar.getCustomView().findViewById(
                R.id.title);
        titleView.setText(R.string.pref_title_security_box_entrance);
    }

    /**
     * A null or empty digest means no password has been set yet. This method only makes one set of
     * views visible and never hides the other, so it relies on the layout's initial visibility.
     */
    private void checkEncrypto() {
        String md5 = MD5Manager.getMD5(this, PASSWORD);
        if (TextUtils.isEmpty(md5)) {
            text.setVisibility(View.VISIBLE);
            password1.setVisibility(View.VISIBLE);
            password2.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.VISIBLE);
        } else {
            passwordFrame.setVisibility(View.VISIBLE);
            mBtnOk.setVisibility(View.VISIBLE);
            mBtnReset.setVisibility(View.VISIBLE);
        }
    }

    private void initRes() {
        passwordFrame = (EditText) findViewById(R.id.password);
        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        
        text = (TextView) findViewById(R.id.text);
        
        mBtnOk = (Button) findViewById(R.id.yes);
        mBtnOk.setOnClickListener(enterListener);
        mBtnConfirm = (Button) findViewById(R.id.confirm);
        mBtnConfirm.setOnClickListener(confirmListener);
        mBtnReset = (Button) findViewById(R.id.reset);
        mBtnReset.setOnClickListener(resetListener);

        // Runs last because it touches every view field assigned above.
        checkEncrypto();
    }

    /**
     * Only the positive button runs DeleteListener; the negative button just dismisses the dialog.
     */
    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String showMessageSec = getResources().getString(
                    R.string.security_box_reset_warning);
            DeleteListener delete = new DeleteListener();
            new AlertDialog.Builder(SecurityBoxEntrance.this)
                    .setTitle(R.string.title_warning)
                    .setMessage(showMessageSec)
                    .setIcon(R.drawable.art_dialog_notice)
                    .setPositiveButton(android.R.string.yes, delete)
                    .setNegativeButton(android.R.string.no, null).show();
        }
    };

    private class DeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Uri uri = SecurityBoxProvider.CONTENT_URI;
            getContentResolver().delete(uri, null, null);
            SharedPreferences prefs = getSharedPreferences(
                    "com.welrerio.richmessage_preferences", MODE_PRIVATE);
            prefs.edit().remove(PASSWORD).commit();
            SecurityBoxEntrance.this.finish();
        }
    }

    private View.OnClickListener enterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty input is verified like any other text; a mismatch shows a toast and keeps the
            // user on this screen.
            String psw = passwordFrame.getText().toString();
            if (MD5Manager.MD5Verify(psw,
                    MD5Manager.getMD5(SecurityBoxEntrance.this, PASSWORD))) {
                Intent i = new Intent(SecurityBoxEntrance.this, SecurityBox.class);
                startActivity(i);
                SecurityBoxEntrance.this.finish();
            } else {
                Toast.makeText(SecurityBoxEntrance.this,
                        R.string.password_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String psw1 = password1.getText().toString();
            final String psw2 = password2.getText().toString();
            if (TextUtils.isEmpty(psw1) || TextUtils.isEmpty(psw2)) {
                return;
            } else {
                if (psw1.equals(psw2)) {
                    new Thread() {
                        public void run() {
                            super.run();
                            MD5Manager.saveMD5(SecurityBoxEntrance.this,
                                    PASSWORD, MD5Manager.MD5Encrypt(psw2));
                        }
                    }.start();
                    Intent i = new Intent(SecurityBoxEntrance.this, SecurityBox.class);
                    startActivity(i);
                    SecurityBoxEntrance.this.finish();
                } else {
                    Toast.makeText(SecurityBoxEntrance.this,
                            R.string.password_not_identical, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };
}
