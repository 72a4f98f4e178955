package com.welrerio.sync.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.welrerio.contacts_plus.R;

/**
 * Opens a companion app: the one its manifest entry names in the meta-data "plus.package". When
 * that app is not installed it offers the download at "plus.download_url", asking with the text
 * "plus.message", and closes either way.
 */
public class WelrerioPlusTransitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle meta;
        try {
            meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            finish();
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(meta.getString("plus.package"));
        if (launch != null) {
            startActivity(launch);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_download_dialog_title)
                .setMessage(meta.getInt("plus.message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(meta.getString("plus.download_url"))));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(WelrerioPlusTransitActivity.this, R.string.text_download_invalid_url,
                                    Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
