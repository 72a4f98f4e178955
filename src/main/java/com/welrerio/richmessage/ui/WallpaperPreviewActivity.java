/*
 * Shows one candidate background full size and returns the user's answer to WallpaperPickActivity.
 * The PREVIEW_TYPE extra chooses the source: the theme drawable, a recommended wallpaper looked up
 * by server id, or an image decoded from the intent's data URI. Apply returns RESULT_OK carrying
 * that URI and finishes, and the caller decides what to store. A recommended wallpaper whose file
 * cannot be loaded returns RESULT_CANCELED with its server id instead.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.PluginUtils;
import com.welrerio.richmessage.plugin.WallpaperInfo;
import com.welrerio.richmessage.util.ThemeManager;

public class WallpaperPreviewActivity extends Activity implements View.OnClickListener {

    /**
     * Values must match how WallpaperPickActivity starts this screen: theme for reset, recommend
     * for a grid item, custom for a gallery image.
     */
    public final static String PREVIEW_TYPE = "preview_type";

    public final static int PREVIEW_TYPE_THEME = 0;
    public final static int PREVIEW_TYPE_RECOMMEND = 1;
    public final static int PREVIEW_TYPE_CUSTOM = 2;

    /**
     * Set only for the custom preview; it stays null for the other types, so apply then returns an
     * intent with no data.
     */
    private Uri mUri;
    private ThemeManager mThemeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_preview_activity);
        mThemeManager = ThemeManager.getInstance();
        getWindow().setBackgroundDrawable(
                mThemeManager.getThemeDrawable("activity_background"));
        setupActionBar();
        setupView();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager
                .getThemeDrawable("action_bar_item_background"));
    }

    private void setupView() {
        ImageView wallPaperItem = (ImageView) findViewById(R.id.wallpaper_item);
        Button buttonApply = (Button) findViewById(R.id.button_apply);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonApply
                .getLayoutParams();
        // The apply button is 65% of the second value from getPhoneHeightAndWidth, e.g. 1080 *
        // 0.65 = 702.
        params.width = (int) (MessageUtils.getPhoneHeightAndWidth(this)[1] * 0.65);
        buttonApply.setLayoutParams(params);
        buttonApply.setOnClickListener(this);
        Intent intent = getIntent();
        // With no intent or no extra, the theme preview is used.
        int previewType = PREVIEW_TYPE_THEME;
        if (intent != null) {
            previewType = intent.getIntExtra(PREVIEW_TYPE, PREVIEW_TYPE_THEME);
        }
        Bitmap wallpaper;
        switch (previewType) {
        case PREVIEW_TYPE_THEME:
            wallPaperItem.setImageDrawable(mThemeManager
                    .getThemeDrawable("activity_background"));
            break;
        case PREVIEW_TYPE_RECOMMEND:
            int wallpaper_server_id = intent.getIntExtra(
                    WallpaperPickActivity.WALLPAPER_SERVER_ID, 0);
            WallpaperInfo info = WallpaperInfo.exportDB(this,
                    wallpaper_server_id);
            wallpaper = PluginUtils.getWallpaper(info.getFileName());
            // finish() only schedules closing, so the method goes on and sets the null bitmap
            // before the activity leaves.
            if (wallpaper == null) {
                // The server id is sent back so the caller can mark that wallpaper failed in its
                // database and grid row.
                Intent result = new Intent().putExtra(
                        WallpaperPickActivity.WALLPAPER_SERVER_ID,
                        wallpaper_server_id);
                setResult(RESULT_CANCELED, result);
                finish();
            }
            wallPaperItem.setImageBitmap(wallpaper);
            break;
        case PREVIEW_TYPE_CUSTOM:
            mUri = intent.getData();
            // Decoded with the same 720 by 1280 arguments the caller uses when it saves the image
            // after apply.
            wallpaper = MessageUtils.createBitmapFromUri(this, mUri, 720, 1280);
            // Only a toast is shown; the activity stays open with an empty image.
            if (wallpaper == null) {
                Toast.makeText(this, R.string.apply_wallpaper_failed,
                        Toast.LENGTH_SHORT).show();
            }
            wallPaperItem.setImageBitmap(wallpaper);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // Leaving by Up sets no result, so the caller receives RESULT_CANCELED with null data and
        // changes nothing.
        case android.R.id.home:
            finish();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_apply:
            // Apply always returns RESULT_OK; the caller's request code, not this intent, tells
            // which type to store.
            Intent intent = new Intent().setData(mUri);
            setResult(RESULT_OK, intent);
            finish();
            break;
        }
    }

}
