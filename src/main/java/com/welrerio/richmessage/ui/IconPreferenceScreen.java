/*
 * Preference row with a left icon. The icon comes from the first styleable attribute unless the
 * preference's title matches one of several known settings titles; in that case the matching
 * drawable is taken from ThemeManager instead. onBindView puts the icon in place and colors the
 * title and summary text from the theme. Icon selection happens once, in the constructor, so the
 * title must already be set from XML by then.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

public class IconPreferenceScreen extends Preference {

    private Context mContext;
    private Drawable mIconLeft;
    private ThemeManager mThemeManager;

    /**
     * Constructor used for XML inflation. It delegates with defStyle 0 and then keeps the context.
     */
    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        this(context,attrs,0);
        mContext = context;
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_icon);

        // Index 0 of the IconPreferenceScreen styleable supplies the default icon. The TypedArray
        // is recycled right after this read, so it must not be used again.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, defStyle, 0);

        mIconLeft = a.getDrawable(0);
        a.recycle();

        // The title is read once, at construction. A later setTitle call does not change the icon.
        final CharSequence settingName = getTitle();

        mThemeManager = ThemeManager.getInstance();

        // Each comparison uses a title string from the same resources, so the match holds in any
        // locale. When no title matches, the styleable icon is kept, which may be null.
        if(context.getString(R.string.pref_title_backup_restore).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("backup");
        }else if(context.getString(R.string.pref_im_settings_title).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("ip");
        }else if(context.getString(R.string.pref_sms_mms_settings_title).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("sms_mms");
        }else if(context.getString(R.string.pref_notification_settings_title).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("notification");
        }else if(context.getString(R.string.pref_title_check_update).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("check_update");
        }else if(context.getString(R.string.pref_title_feed_back).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("feedback");
        }else if(context.getString(R.string.title_activity_welcome_page).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("welcome");
        }else if(context.getString(R.string.title_activity_about_view).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("about");
        }else if(context.getString(R.string.title_activity_change_theme).equals(settingName)){
            mIconLeft = mThemeManager.getThemeDrawable("theme_logo");
        }

    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // Only a row layout that contains an icon view gets themed. In a layout without one, the
        // title and summary keep their default colors.
        if(view.findViewById(R.id.icon)!=null){
        ImageView Icon = (ImageView) view.findViewById(R.id.icon);
        // A null icon leaves whatever image the layout already shows.
        if (mIconLeft != null) {
            Icon.setImageDrawable(mIconLeft);
        }
        TextView textview = (TextView) view.findViewById(android.R.id.title);
        // The summary is recolored only when the title view exists, and only if the summary view
        // is present too.
        if (textview != null) {
            textview.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
            textview = (TextView)view.findViewById(android.R.id.summary);
            if(textview != null ){
                textview.setTextColor(mThemeManager.getThemeColor("list_item_line_two_color"));
            }
        }
        }
    }
}
