/*
 * Shows the app's version name on a themed screen. onCreate fetches the shared ThemeManager,
 * applies a slide window animation and themed backgrounds to the window and action bar, then
 * appends the version string to the text view in the layout.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

/**
 * 视图层. <br />
 * 提供一个视窗显示应用的版本号. <br />
 *
 */
public class AboutViewActivity extends Activity {

    private ThemeManager mThemeManager;
    /** the version number */
    private String versionN;
    /** the view showing the version number */
    private TextView version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme manager is fetched once here and reused for both background drawables below.
        if (null == mThemeManager) {
            mThemeManager = ThemeManager.getInstance();
        }
        //设置进入和退出动画效果
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);

        // 设置背景图片
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));

        setContentView(R.layout.activity_about_view);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));

        //Get the version number
        versionN = MessageUtils.getAppVersionName(this);
        version = (TextView) findViewById(R.id.textViewVersion);
        // append keeps whatever text the layout already holds, so the version string follows that
        // text rather than replacing it.
        version.append(this.versionN);
	}
}
