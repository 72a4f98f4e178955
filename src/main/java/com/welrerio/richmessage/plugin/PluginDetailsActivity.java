/*
 * Shows one stored plugin's details and offers the action that fits its status. onCreate reads the
 * "package_name" extra, loads the matching record through PluginInfo.exportDB, and either shows a
 * toast and finishes or fills the layout and registers mReceiver for package added, removed and
 * replaced broadcasts. setupBottomButtons picks the buttons and listeners from the record's
 * status. The download and update listeners install a file already at Constant.PLUGIN_SAVE_PATH
 * plus the file name, or else hand off to PluginUtils to prompt the user. A broadcast naming this
 * plugin's package closes the screen, so a reopened screen reloads the new status.
 */
package com.welrerio.richmessage.plugin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

import java.text.DecimalFormat;

public class PluginDetailsActivity extends Activity {
	/**
	 * Loaded once in onCreate; it is null only when the lookup failed, and then the activity
	 * finishes before any listener, view setup or receiver can read it.
	 */
	private PluginInfo mInfo;
	private ThemeManager mThemeManager = ThemeManager.getInstance();

	private OnClickListener mDownloadButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The record's size is passed with the path so PluginUtils can judge whether the saved
            // file is already downloaded; if it is, installing starts at once instead of
            // downloading again.
            if (PluginUtils.isPluginDownloaded(PluginDetailsActivity.this, Constant.PLUGIN_SAVE_PATH + mInfo.getFileName(), mInfo.getSize())) {
                Toast.makeText(PluginDetailsActivity.this,
                        R.string.wait_to_install_plugin,
                        Toast.LENGTH_SHORT).show();
                PluginUtils.installdownloadPlugin(PluginDetailsActivity.this, Constant.PLUGIN_SAVE_PATH + mInfo.getFileName());
            }
            else {
                PluginUtils.notifyUserToDownload(PluginDetailsActivity.this, mInfo, Constant.PLUGIN_SAVE_PATH);
            }
        }
    };

    /**
     * Shared by the uninstall button (status 1) and the delete button (status 2); it uninstalls by
     * package name, and the resulting removal broadcast closes this screen through mReceiver.
     */
    private OnClickListener mUninstallButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PluginUtils.uninstallApp(PluginDetailsActivity.this, mInfo.getPackageName());
        }
    };

    private OnClickListener mUpdateButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same local-file check as the download listener; only the fallback differs, asking
            // the user to update rather than to download.
            if (PluginUtils.isPluginDownloaded(PluginDetailsActivity.this, Constant.PLUGIN_SAVE_PATH + mInfo.getFileName(), mInfo.getSize())) {
                Toast.makeText(PluginDetailsActivity.this,
                        R.string.wait_to_install_plugin,
                        Toast.LENGTH_SHORT).show();
                PluginUtils.installdownloadPlugin(PluginDetailsActivity.this, Constant.PLUGIN_SAVE_PATH + mInfo.getFileName());
            }
            else {
                PluginUtils.notifyUserToUpdate(PluginDetailsActivity.this, mInfo, Constant.PLUGIN_SAVE_PATH);
            }
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme takes effect only before super.onCreate and setContentView, so the non-black
        // action-bar style is applied first.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));

        String packageName = null;
        if (getIntent() != null) {
            packageName = getIntent().getStringExtra("package_name");
        }
        // exportDB returns null when no row has this package name, which sends control to the
        // failure branch.
        mInfo = PluginInfo.exportDB(this, packageName);
        if (mInfo == null) {
            Toast.makeText(this,
                    R.string.failed_to_obtain_plugin_details,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // Type 1 marks a theme rather than a plugin, so only the window title changes.
            if (mInfo.getType() == 1) {
                // this is a theme app
                setTitle(R.string.theme_details);
            }
            setContentView(R.layout.plugin_details_activity);
            setupView();

            // The data scheme is needed because package broadcasts carry "package:" URIs; a filter
            // without it would match none of them.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            registerReceiver(mReceiver, filter);
        }
    }

	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
	 * must mirror the condition under which onCreate registered it.
	 */
	@Override
    protected void onDestroy() {
        // the receiver is only registered when the plugin details were found
        if (mInfo != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The Up arrow enabled in setupActionBar just closes this screen.
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    private void setupView() {
    	setupActionBar();
    	setupBottomButtons();

        ImageView pluginIcon = (ImageView)findViewById(R.id.plugin_icon);
		pluginIcon.setImageBitmap(PluginUtils.getPluginIcon(this, mInfo.getIconName()));

		TextView pluginName = (TextView)findViewById(R.id.plugin_name);
		pluginName.setText(getString(R.string.name_is, mInfo.getName()));
		pluginName.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));

		DecimalFormat df = new DecimalFormat("0.00");
		// Converts bytes to megabytes with two decimals: 5,242,880 bytes gives "5.00MB", while
		// 3,000 bytes gives about 0.0029 and is raised to 0.01, so a small plugin shows "0.01MB"
		// rather than "0.00MB".
		float size = (float)mInfo.getSize()/1024/1024;
		if (size < 0.01) {
	    	size = (float) 0.01;
		}
		TextView pluginSize = (TextView)findViewById(R.id.plugin_size);
		pluginSize.setText(getString(R.string.size_is, df.format(size) + "MB"));
		pluginSize.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));

		TextView pluginVersion = (TextView)findViewById(R.id.plugin_version);
		pluginVersion.setText(getString(R.string.version_is, mInfo.getVersion()));
		pluginVersion.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));

		TextView pluginDescription = (TextView)findViewById(R.id.description);
		pluginDescription.setText(getString(R.string.description_is, mInfo.getDescription()));
		pluginDescription.setTextColor(mThemeManager.getThemeColor("message_activity_text_color"));
    }

    private void setupActionBar() {
    	final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));
    }

    private void setupBottomButtons() {
    	// Both buttons get the same themed background; bottomButton2 is made visible only for
    	// status 2, otherwise its visibility stays as the layout sets it.
    	Button bottomButton1 = (Button)findViewById(R.id.bottom_button_1);
		Button bottomButton2 = (Button)findViewById(R.id.bottom_button_2);
		bottomButton1.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
		bottomButton2.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
		ColorStateList colorStateList = mThemeManager.getButtonTextColors();
		// When the theme supplies no button text colors, the layout's own text color is kept.
		if (colorStateList != null) {
			bottomButton1.setTextColor(colorStateList);
			bottomButton2.setTextColor(colorStateList);
		}
		bottomButton1.setVisibility(View.VISIBLE);
		// Status 0 offers download, 1 offers uninstall, and 2 offers delete plus update; any other
		// value leaves button 1 visible with its layout text and no listener.
		switch (mInfo.getStatus()) {
        case 0:
            bottomButton1.setText(R.string.download);
            bottomButton1.setOnClickListener(mDownloadButtonOnClickListener);
            break;

        case 1:
            bottomButton1.setText(R.string.uninstall);
            bottomButton1.setOnClickListener(mUninstallButtonOnClickListener);
            break;

        case 2:
            bottomButton1.setText(R.string.delete);
            bottomButton1.setOnClickListener(mUninstallButtonOnClickListener);
            bottomButton2.setText(R.string.update);
            bottomButton2.setVisibility(View.VISIBLE);
            bottomButton2.setOnClickListener(mUpdateButtonOnClickListener);
            break;

        default:
           break;
        }
    }

    /**
     * Closes the screen when the package being added, removed or replaced is this plugin's, so its
     * status and buttons are never shown out of date.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For data "package:com.example.app" the scheme-specific part is "com.example.app",
            // the bare package name to compare.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (!TextUtils.isEmpty(packageName)) {
                if (packageName.equals(mInfo.getPackageName())) {
                    finish();
                }
            }
        }
    };
}
