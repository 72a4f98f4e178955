/*
 * Resolves drawables, colors, layouts, styles, menus and view ids either from an installed skin
 * package or from the app's own package. init reads the selected package name from a content
 * provider, seeds the provider's theme list, builds a package context for that package and probes
 * fixed name arrays with getIdentifier to fill one name-to-id map per resource type. Each public
 * getTheme* method branches on mIsDefaultTheme: the default branch resolves the name against the
 * app package, and the other branch prefers the stored skin id read through mThemeContext, falling
 * back to the app package. The singleton's maps and contexts are shared by every caller, and init
 * must run before any lookup because mContext stays null until then.
 */
package com.welrerio.richmessage.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One shared instance holds the active theme's state, so a lookup made anywhere in the app sees
 * whatever the last init call loaded.
 */
public class ThemeManager {

    /**
     * Created by the first getInstance call; the constructor is private, so this field is the only
     * instance.
     */
    private static ThemeManager mThemeManager;

    /**
     * App context stored by init; every default-theme lookup and every fallback resolves names
     * against its package name and resources.
     */
    private Context mContext;
    /**
     * Context of the selected theme package once createPackageContext succeeds, otherwise left
     * equal to mContext; ids stored in the maps belong to this package's resource table and must
     * be read through its resources.
     */
    private Context mThemeContext;

    /**
     * Chooses the lookup path in every getTheme* method; init sets it to true only when the
     * current package name equals the app's own package name.
     */
    private boolean mIsDefaultTheme = true;

    private static final String TAG = "ThemeManager";

    /**
     * Name-to-id maps filled by loadDrawables and loadIds; an id is stored only when it is above
     * 0, so a name is in a map exactly when the theme package defines it.
     */
    HashMap<String, Integer> colorMaps = new HashMap<String, Integer>();
    HashMap<String, Integer> drawableMaps = new HashMap<String, Integer>();
    HashMap<String, Integer> layoutMaps = new HashMap<String, Integer>();
    HashMap<String, Integer> styleMaps = new HashMap<String, Integer>();
    HashMap<String, Integer> menuMaps = new HashMap<String, Integer>();
    HashMap<String, Drawable.ConstantState> preloadDrawableMaps = new HashMap<String, Drawable.ConstantState>();
    HashMap<String, Drawable.ConstantState> cacheDrawableMaps = new HashMap<String, Drawable.ConstantState>();

    /**
     * SharedPreferences file read by isBlackTheme; THEME_SWITCH is the key inside it holding the
     * selected package name.
     */
    public static final String THEME_PREFERENCES = "com.welrerio.richmessage.theme";
    public static final String THEME_SWITCH = "now_theme_is";
    public static final String THEME_LIST = "themelist";
    /**
     * Table of theme package names held by the theme content provider; initThemeList writes the
     * two built-in names here when the table is empty.
     */
    public static final String mThemeUri="content://com.welrerio.richmessage.theme/list";
    public static final String BLACK_SKIN_PACKAGE_NAME = "com.welrerio.richmessage.skin.Black";
    /**
     * init declares a local of the same name, so init's package lookup never writes this static
     * field.
     */
    public static String newThemePackageName =  "com.welrerio.richmessage";
    
    /**
     * The app package and the black skin package are the two names filled in by the static block
     * below.
     */
    public static final ArrayList<String> resThemeList = new ArrayList<String>();
    static{
        resThemeList.add("com.welrerio.richmessage");
        resThemeList.add( BLACK_SKIN_PACKAGE_NAME); 
    }

    /**
     * Drawable names probed in the theme package by loadDrawables; some names appear twice (for
     * example "art_list_sms_sent" and "item_bg_im_receive"), which is harmless because a name
     * already in drawableMaps is skipped.
     */
    public String[] drawableNames = { "ab_solid_shadow_holo",
                                        "actionbar_call",
                                        "action_bar_item_background",
                                        "action_bar_item_pressed_holo_light",
                                        "app_icon",
                                        "application_bottom_panel",
                                        "art_list_message_draftbox_mms",
                                        "art_list_message_draftbox_sms",
                                        "art_list_message_normal",
                                        "art_list_message_readmms",
                                        "art_list_message_readsms",
                                        "art_list_message_sms_unsend",
                                        "art_list_message_unreadmms",
                                        "art_list_message_unreadsms",
 
                                        "art_list_mms_sending",
                                        "art_list_sms_sent",
                                        "art_list_sms_sending",
                                        "art_list_sms_sent",

                                        "art_message_list_shadow",
                                        "art_message_list_shadow_up",
                                        "art_send_failed_sms",
                                        "art_toolbar_message_attach",
                                        "avatar_unread",
                                        "avatar_view_background",
                                        "backup_button_disable",
                                        "backup_button_focused",
                                        "backup_button_normal",
                                        "backup_button_press",

                                        "bottom_bg",
                                        "download_btn1",
                                        "download_btn_nor",
                                        "download_button_normal",
                                        "download_button_pressed",
                                        "list_divider",
                                        "list_pressed_holo_light",
                                        "list_selected_holo_light",
                                        "recent_recipient_avatar_bg",
                                        "receiver_picture_normal",
                                        "receiver_picture_detail",
                                        "receiver_picture_shadow",
                                        "selector",
                                        "message_list_selector",
                                        "skin_black_icon",
                                        "status_user_offline",
                                        "send_btn_background",
                                        
                                        "backup",
                                        "ip",
                                        "sms_mms",
                                        "notification",
                                        "check_update",
                                        "feedback",
                                        "welcome",
                                        "about",
                                        "theme_logo",

                                        "activity_background",
                                        "bottom_button_pressed",
                                        "item_bg_im_send",
                                        "item_bg_msg_send",
                                        "item_bg_im_receive",
                                        "item_bg_msg_receive",
                                        "art_screen_bottom_button",
                                        "pick_all",
                                        "un_pick_all",
                                        "pick_done",
                                        
                                        "spam_badge", 
                                        "popup_top_bg", 
                                        "left_bottom_button", 
                                        "right_bottom_button", 
                                        "middle_bottom_button", 
                                        
                                        "ic_add_contact", 
                                          "ic_menu_search", 
                                          "compose_message_button_send",
                                          
                                          "im_menu_audio",
                                          "im_menu_camera",
                                          "im_menu_camera_video",
                                          "im_menu_graffiti",
                                          "im_menu_map",
                                          "im_menu_picture",
                                          "im_menu_vcard",
                                          "im_menu_video",
                                          "im_mode_input",
                                          "im_mode_talk",
                                          "im_online" ,
                                          "im_online_enable",
                                          
                                          "compose_new_message",
                                          "art_has_draft",
                                          "preview1",
                                          "preview2",
                                          "preview3",
                                          "im_menu_abg" ,     "menu_smiley",  "menu_compose_mms",  "menu_discard",  "menu_reply",    "menu_delete_thread",    "menu_settings",
                                        "menu_with_delivery_report",   "menu_set_wallpaper",  "menu_background",  "menu_account",  "menu_theme",   "menu_manage_sim",
                                        "menu_mark_as_read_normal",   "menu_backup",  "menu_checkupdate",  "menu_welcome",  "menu_feedback", "menu_rating",
                                        "menu_share",   "menu_about",  "menu_record_audio",  "menu_add_video",  "menu_record_video",    "menu_add_other",
                                        "menu_back",   "menu_add_location",    "menu_add_picture",  "menu_take_photo",  "menu_add_vcard",   "menu_add_vcalendar",  
                                         "menu_add_audio",    "menu_add_more",    "menu_add_page",    "menu_delete_page",    "menu_set_duration",  "menu_preview",  
                                         "menu_manage_subject" ,      "menu_text_loation",
                                                                          
                                          "item_bg_im_receive",
                                          "item_bg_im_send",
                                          "item_bg_msg_receive",
                                          "item_bg_msg_send",
                                          "walkie_talkie_bg",
                                          "walkie_talkie_pressed",
                                          "ic_send_holo_light",
                                          
                                          
                                          "recent_recipients_dialog_top_bg",
                                          "recent_recipients_dialog_bottom_bg",
                                          "recipient_dialog_line",
                                          "label_fragment_unread",
                                          "read_smspopup",
                                          "delete_smspopup",
                                          "reply_smspopup",
                                          "popup_bottom_bg",
                                          "popup_middle2",

                                          "menutitle_select", 
                                          "menutitle_normal",
                                          "theme_pick_done",
                                          "backup_cloud",
                                          
                                          "backup_background_color",
                                          "backup_icon_local",
                                          "backup_icon_cloud",
                                          "graffiti_button_back",
                                          "graffiti_button_cancel",
                                          "graffiti_button_clear",
                                          "graffiti_button_forward",
                                          "graffiti_button_send",
                                          "symbol_button",
                                          "smiley_view_bg",
                                          "smiley_view_del_button",
        "smiley_view_bottom_bg",
        "btn_tabmenu_press",
        "time_header_background_color",
        "menu_button_bg",
        "bottom_button_bg",
        "actionbar_button_bg"
        }; 


    /**
     * These are the color names probed in the theme package. A name missing from the skin is
     * not stored.
     */
    public String[] colorNames = { 
            "search_result_highlight", 
            "list_item_color", 
            "compose_activity_divider", 
            "list_item_line_two_color",  
            "detail_content_text_color",
            "list_item_line_one_color",
                                       "list_item_line_one_color_reverse",
                                       "action_bar_text_color",
                                       "button_text_color",
                                       "list_entry_text_color",  
                                       "conversation_list_item_above_text_color",
                                       "compose_message_entry_text_color",
                                       "action_bar_count_text_color",
                                       "conversation_list_item_below_text_color",
                                       "message_item_text_color",
                                       "theme_color",
                                       "time_header_background_color",
                                       "list_item_subject_color",
                                       "list_item_time_color",
                                       "list_item_location_color",
                                       "menu_color",
                                       "message_item_wk_duration_text_color",
                                       "message_activity_text_color",
                                       "subject_text_color" ,
                                       "edit_text"  ,
                                       "attachment_name_color",
                                       "recipient_dialog_color",
                                       "recipient_dialog_title_color",
                                       "blue_line",
                                       "popup_button_text_color",
                                       "conversation_list_item_above_text_color",
                                       "wall_pick_title",
                                       "backup_color",
		"blue_lighter",

    "unchoosed_menu_text_color",
        "symbol_button_text_color",
        "smiley_tab_text_choose_color", 
        "smiley_tab_text_unchoose_color",         
        "drop_down_list_name",
        "drop_down_list_number",
        "drop_down_list_location"              
            };

    /**
     * Style names probed by loadStyles; only one entry, so styleMaps holds at most one id.
     */
    public String[] styleNames = { "MmsThemeWithActionBar",
            };

    /**
     * Layout names probed by loadLayouts; "art_screen_bottom_custom" is listed twice and the
     * second probe is skipped once the first has stored it.
     */
    public String[] layoutNames = { "activity_about_view",
            "message_list_switcher", 
            "sms_view",
            "im_view", 
            "compose_activity", 
            "conversation_activity", 
            "message_detail_title", 
            "message_compose_recipients_editor", 
            "art_screen_bottom_custom", 
            "avatar_view_full_size", 
            "art_screen_bottom_custom", 
            "art_list_conversation",
            "preference_icon",
            "pref_custom"  };

    /**
     * Menu names probed by loadMenus; a name not listed here always resolves to the app's menu.
     */
    public String[] menuNames = { "compose_message_activity_menu", };

    /**
     * Private so the instance is only reached through getInstance.
     */
    private ThemeManager() {
        // do nothing
    }

    /**
     * Reads the SharedPreferences value, not the provider that init uses; a missing key defaults
     * to the app package name, so the result is false until BLACK_SKIN_PACKAGE_NAME is stored.
     */
    public boolean isBlackTheme(Context context) {
        return context.getSharedPreferences(THEME_PREFERENCES, Context.MODE_PRIVATE)
                .getString(THEME_SWITCH, "com.welrerio.richmessage")
                .equals(BLACK_SKIN_PACKAGE_NAME);
    }

    /**
     * Returns the current_theme column of the provider's first row, or null when the query returns
     * no cursor or no rows; getColumnIndexOrThrow throws IllegalArgumentException if that column
     * is absent.
     */
    private String getCurrentThemePkg(Context ctx) {
        Uri uri = Uri.parse("content://com.welrerio.richmessage.theme/current");
        String currentTheme = null;
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        if (c!=null) {
            if (c.moveToNext()) {
                currentTheme = c.getString(c.getColumnIndexOrThrow("current_theme"));
            }
            // The cursor is closed on both the empty and the non-empty path before returning.
            c.close();
        }
        return currentTheme;
        
    }
    /**
     * Seeds the theme list only when the table exists and is empty, so calling init repeatedly
     * does not add duplicate rows.
     */
    private void initThemeList(Context context) {
        ContentResolver cr =  context.getContentResolver();
        ContentValues cv = new ContentValues();
        Cursor c = cr.query(Uri.parse(mThemeUri),null,null,null,null);
        if (c!=null && c.getCount()==0) {
            cv.put("name", "com.welrerio.richmessage");
            cr.insert(Uri.parse(mThemeUri), cv);
            
            // The same ContentValues is reused; this put replaces the "name" value, so each insert
            // carries exactly one name.
            cv.put("name", "com.welrerio.richmessage.skin.Black");
            cr.insert(Uri.parse(mThemeUri), cv);
        }
        // A null cursor means the provider answered nothing, and no rows are inserted in that
        // case.
        if (c!=null)
            c.close();
    }

    /**
     * Lazily creates the instance on first call; later calls return the same object with whatever
     * state init left in it.
     */
    public static ThemeManager getInstance() {
        if (mThemeManager == null) {
            mThemeManager = new ThemeManager();
        }
        return mThemeManager;
    }

    /**
     * The order matters: mContext must be stored first because createPackageContext is called on
     * it, and mThemeContext must point at the theme package before any load method runs, since the
     * probes read its resources.
     */
    public void init(Context context) {
        mContext = context;
        // Default for the case where createPackageContext fails below, so later reads through
        // mThemeContext still use the app's own resources.
        mThemeContext = mContext;

        // The same name as the first entry of resThemeList, the app's own package.
        String defaultTheme = "com.welrerio.richmessage";
        // Comes from the provider's current row, not from the SharedPreferences value that
        // isBlackTheme reads.
        String newThemePackageName = getCurrentThemePkg(context);
        // Runs after the current theme is read and does not affect it; it only makes sure the list
        // table holds the built-in names.
        initThemeList(mContext);
        
        // Both branches load in the same way; only mIsDefaultTheme differs, and it decides which
        // path every getter takes afterwards. In the default branch the maps end up holding the
        // app package's own ids.
        if (newThemePackageName.equals(defaultTheme) ) {
            mIsDefaultTheme = true;
            try {
                // CONTEXT_IGNORE_SECURITY lets the context be created for another package without
                // the usual security restrictions, so resources can be read from a separately
                // installed skin.
                mThemeContext = mContext.createPackageContext(
                        newThemePackageName, Context.CONTEXT_IGNORE_SECURITY);
                // The five loads fill separate maps, so their relative order does not matter, but
                // all of them need mThemeContext already replaced.
                loadDrawables(newThemePackageName);
                loadColors(newThemePackageName);
                loadLayouts(newThemePackageName);
                loadStyles(newThemePackageName);
                loadMenus(newThemePackageName);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not installed, no map is filled and mThemeContext stays
                // mContext, so the skin branch falls back to the app resources for every name.
                e.printStackTrace();
            }

        } else {
            mIsDefaultTheme = false;
            try {
                mThemeContext = mContext.createPackageContext(
                        newThemePackageName, Context.CONTEXT_IGNORE_SECURITY);
                loadDrawables(newThemePackageName);
                loadColors(newThemePackageName);
                loadLayouts(newThemePackageName);
                loadStyles(newThemePackageName);
                loadMenus(newThemePackageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh package context on each call and returns null when the package is not
     * installed.
     */
    private Context getContextFromPkg(String pkg) {
        Context ctx = null;
        try {
            ctx = mContext.createPackageContext(pkg,Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ctx;
    }
    /**
     * Only a name already in drawableMaps is looked up in pkg; its id is resolved by name in that
     * package's resources and the drawable read from the same package. Any exception, including a
     * null context for an uninstalled package, drops to the app's own drawable. Example:
     * "app_icon" not in the map goes straight to the app package lookup.
     */
    public Drawable getDrawableFromPkgAndName(String pkg, String name) {
        if (name.equals("art_has_draft")) {
            // Debug log for one name; it reads index 90 of drawableNames, so the array must keep
            // at least 91 entries.
            Log.d("ji", "drawableManps  "+ drawableMaps.containsKey(name)+"  drawableNames  "+ drawableNames[90]);
        }
        try {
            if (drawableMaps.containsKey(name)) {
                // The id is resolved again by name in pkg instead of taken from drawableMaps,
                // because the map holds ids from the package init loaded, which may differ from
                // pkg.
                int id = getContextFromPkg(pkg).getResources().getIdentifier(name, "drawable", pkg);
                Log.d("ui", "id  "+id);
                return getContextFromPkg(pkg).getResources().getDrawable(id);
            }
        } catch (Exception e) {
            int id = getDefaultThemeDrawableInteger(name);
            return mContext.getResources().getDrawable(id);
        }
        int id = getDefaultThemeDrawableInteger(name);
        return mContext.getResources().getDrawable(id);
    }
    /**
     * Same probing as loadIds with the "drawable" type, plus logging for two names. A name already
     * in drawableMaps is skipped, so after a second init the id from the earlier package stays for
     * that name.
     */
    private void loadDrawables(String newThemePackageName) {
        Log.d(TAG, "loadDrawables: " + drawableNames.length + newThemePackageName+" contains art_has_draft  "+ drawableNames[90]+"\r\n");
        for (int i = 0; i < drawableNames.length; i ++) {
            if (!drawableMaps.containsKey(drawableNames[i])) {
                if (drawableNames[i].equals("read_smspopup")) {
                    Log.d("ji", "  newThemePackageName  "+ newThemePackageName);
                }
                // getIdentifier returns 0 when the package has no drawable of that name, which the
                // check below filters out.
                int id =  mThemeContext.getResources().getIdentifier(drawableNames[i], 
                        "drawable", newThemePackageName);
                if (id > 0) {
                    drawableMaps.put(drawableNames[i], id);
                }
                if (drawableNames[i].equals("read_smspopup")) {
                    Log.d("ji", "  has  "+id);
                }
            }
        }
    }

    private void loadColors(String newThemePackageName) {
        Log.d(TAG, "loadColors: " + colorNames.length + newThemePackageName);
        // The type string must be the resource type name, here "color", for getIdentifier to find
        // the entry.
        loadIds(colorNames, colorMaps, "color", newThemePackageName);
    }

    private void loadStyles(String newThemePackageName) {
        Log.d(TAG, "loadStyles: " + styleNames.length + newThemePackageName);
        // Style ids come from the theme package and must be applied through a context whose
        // resources belong to that package.
        loadIds(styleNames, styleMaps, "style", newThemePackageName);
    }

    private void loadLayouts(String newThemePackageName) {
        Log.d(TAG, "loadLayouts: " + layoutNames.length + newThemePackageName);
        // Layout ids stored here are inflated by getThemeView through mThemeContext.
        loadIds(layoutNames, layoutMaps, "layout", newThemePackageName);
    }

    private void loadMenus(String newThemePackageName) {
        Log.d(TAG, "loadMenus: " + menuNames.length + newThemePackageName);
        // Menu ids stored here are returned by getThemeMenuInteger only in the skin branch.
        loadIds(menuNames, menuMaps, "menu", newThemePackageName);
    }

    /**
     * Colors, styles, layouts and menus are stored only when the id is above 0. As with
     * drawables, getIdentifier returns 0 for a name the theme package lacks, and the
     * getAppTheme* lookups then fall back to the app's own resource.
     */
    private void loadIds(String[] names, HashMap<String, Integer> map, String type,
            String newThemePackageName) {
        // Names already present in the map are skipped, so the first package that defined a name
        // keeps it across repeated init calls.
        for (int i = 0; i < names.length; i ++) {
            if (!map.containsKey(names[i])) {
                int id = mThemeContext.getResources().getIdentifier(names[i], 
                        type, newThemePackageName);
                if (id > 0) {
                    map.put(names[i], id);
                }
            }
        }
    }

    /**
     * Inflates a named layout: an empty or null name returns null without any lookup. Inflation
     * uses the caller's context for the inflater, and attachToRoot is false, so vg only supplies
     * layout parameters and the view is not added to it. Any exception is logged and null is
     * returned.
     */
    public View getThemeView(Context context, ViewGroup vg, String layout) {
        View view = null;
        if (!TextUtils.isEmpty(layout)) {
            try {
                // The id comes from either package, and the XML is read from the resources of
                // the package the id came from.
                int id_layout = ThemeManager.getInstance().getThemeLayoutInteger(layout);
                // Example: in skin mode, "sms_view" missing from layoutMaps gets its id from the
                // app package, so the XML is read through mContext; a mapped name reads through
                // mThemeContext.
                Context resContext = (!mIsDefaultTheme && layoutMaps.containsKey(layout)) ? mThemeContext : mContext;
                XmlResourceParser xrp = resContext.getResources().getXml(id_layout);
                view = LayoutInflater.from(context).inflate(xrp, vg, false);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
        return view;
    }

    /**
     * The skin package context after a successful init, otherwise the app context; null before
     * init. Ids returned by the skin branch of the getters must be read through this context.
     */
    public Context getThemeContext() {
        return mThemeContext;
    }

    /**
     * Get id
     */
    public int getThemeIDInteger(String name) {
        // An empty or null name returns 0 without any lookup. View ids are never preloaded; both
        // branches resolve the name on each call.
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        if (mIsDefaultTheme) {
            return getDefaultThemeIDInteger(name);
        } else {
            return getAppThemeIDInteger(name);
        }
    }

    /**
     * Looks up an "id" resource in the app package; 0 when the name is absent or the lookup
     * throws.
     */
    private int getDefaultThemeIDInteger(String name) {
        int idFlag = 0;

        try {
            idFlag = mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();            
        }
        return idFlag;
    }

    /**
     * Searches the theme context's own package; when createPackageContext failed, that context is
     * mContext, so the result equals the default lookup.
     */
    private int getAppThemeIDInteger(String name) {
        int idFlag;
        try {
            idFlag = mThemeContext.getResources().getIdentifier(name, "id", mThemeContext.getPackageName());
            // A positive id is used as is; 0 means the skin lacks the name and the app's id is
            // used instead.
            if (idFlag > 0) {
                return idFlag;
            } else {
                return getDefaultThemeIDInteger(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return getDefaultThemeIDInteger(name);
        }
    }

    /**
     * To get the drawable
     */
    public Drawable getThemeDrawable(String name) {
        // An empty or null name returns null without any lookup.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (mIsDefaultTheme) {
            return getDefaultThemeDrawable(name);
        } else {
            return getAppThemeDrawable(name);
        }
    }

    /**
     * Returns null when the app package has no drawable of that name, since the id is 0 in that
     * case.
     */
    private Drawable getDefaultThemeDrawable(String name) {
        int idFlag = getDefaultThemeDrawableInteger(name);
        if (idFlag != 0) {
            return mContext.getResources().getDrawable(idFlag);
        } else {
            return null;
        }
    }

    /**
     * A mapped id is read through mThemeContext because it belongs to the skin package's resource
     * table.
     */
    private Drawable getAppThemeDrawable(String name) {
        int idFlag;
        if (drawableMaps.containsKey(name)) {
            idFlag = drawableMaps.get(name);
            if (idFlag != 0) {
                return mThemeContext.getResources().getDrawable(idFlag);
            }
        } 
        // Reached for names not listed in drawableNames or not defined by the skin, so those
        // resolve against the app package.
        idFlag = getDefaultThemeDrawableInteger(name);
        return mContext.getResources().getDrawable(idFlag);
    }

    /**
     * Returns the app package's drawable id, or 0 when the name is absent or the lookup throws;
     * the exception is only logged.
     */
    private int getDefaultThemeDrawableInteger(String name) {
        try {
            int identifier = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
            if (identifier > 0) {
                return identifier;
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return 0;
    }

    /**
     * To get the Drawable Id
     */
    public int getThemeDrawableInteger(String name) {
        // An empty or null name returns 0 without any lookup.
        if (TextUtils.isEmpty(name)) {

            return 0;
        }
        if (mIsDefaultTheme) {
            return getDefaultThemeDrawableInteger(name);
        } else {
            return getAppThemeDrawableInteger(name);
        }
    }

    /**
     * Public and independent of mIsDefaultTheme: a mapped name returns the stored id in either
     * mode. In default mode init filled the map from the app package, so the id still belongs to
     * the app.
     */
    public int getAppThemeDrawableInteger(String name) {
        if (drawableMaps.containsKey(name)) {
            return drawableMaps.get(name);
        } else {
            // 如果没找到对应的udr图，则寻找的是默认主题的图
            return getDefaultThemeDrawableInteger(name);
        }
    }

    /**
     * Returns the app package's color id, or 0 when absent or when the lookup throws.
     */
    private int getDefaultThemeColorInteger(String name) {
        try {
            int identifier = mContext.getResources().getIdentifier(name, "color", mContext.getPackageName());
            if (identifier > 0) {
                return identifier;
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return 0;
    }

    /**
     * A name in the map returns its stored id; see loadIds.
     */
    private int getAppThemeColorInteger(String name) {
        // The size check only short-cuts an empty map; containsKey alone decides which branch
        // runs.
        if (colorMaps.size() != 0 && colorMaps.containsKey(name)) {
            return colorMaps.get(name);
        } else {
            return getDefaultThemeColorInteger(name);
        }
    }

    /**
     * Returns a ColorStateList so selector colors keep their per-state values; an empty or null
     * name returns null without any lookup.
     */
    public ColorStateList getThemeColors(String name) {
        if (TextUtils.isEmpty(name)) {

            return null;
        }

        if (mIsDefaultTheme) {
            return getDefaultThemeColors(name);
        } else {
            return getAppThemeColors(name);
        }
    }

    /**
     * getColorStateList accepts both a plain color resource and a color selector XML, so either
     * kind of entry works by name.
     */
    private ColorStateList getDefaultThemeColors(String name) {
        int idFlag = getDefaultThemeColorInteger(name);
        return mContext.getResources().getColorStateList(idFlag);
    }

    /**
     * A mapped id is read through the skin context, a name missing from colorMaps through the
     * app's resources, as in getAppThemeDrawable.
     */
    private ColorStateList getAppThemeColors(String name) {
        int idFlag;
        if (colorMaps.containsKey(name)) {
            idFlag = colorMaps.get(name);
            if (idFlag != 0) {
                return mThemeContext.getResources().getColorStateList(idFlag);
            }
        } 
        idFlag = getDefaultThemeColorInteger(name);
        return mContext.getResources().getColorStateList(idFlag);
    }

    /**
     * Returns a packed ARGB color value, not an id; an empty or null name returns 0, which as a
     * color is fully transparent.
     */
    public int getThemeColor(String name) {
        if (TextUtils.isEmpty(name)) {

            return 0;
        }

        if (mIsDefaultTheme) {
            return getDefaultThemeColor(name);
        } else {
            return getAppThemeColor(name);
        }
    }

    private int getDefaultThemeColor(String name) {
        int idFlag = getDefaultThemeColorInteger(name);
        return mContext.getResources().getColor(idFlag);
    }

    /**
     * Same choice as getAppThemeColors, but getColor returns one packed value instead of a state
     * list.
     */
    private int getAppThemeColor(String name) {
        int idFlag;
        if (colorMaps.containsKey(name)) {
            idFlag = colorMaps.get(name);
            if (idFlag != 0) {
                return mThemeContext.getResources().getColor(idFlag);
            }
        } 
        idFlag = getDefaultThemeColorInteger(name);
        return mContext.getResources().getColor(idFlag);
    }

    /**
     * Returns an id, not a color; in skin mode a mapped id must be read through getThemeContext(),
     * while a fallback id belongs to the app package.
     */
    public int getThemeColorInteger(String name) {
        if (TextUtils.isEmpty(name)) {

            return 0;
        }
        if (mIsDefaultTheme) {
            return getDefaultThemeColorInteger(name);
        } else {
            return getAppThemeColorInteger(name);
        }
    }

    /**
     * An empty or null name returns 0; in skin mode only names listed in menuNames can come from
     * the skin package.
     */
    public int getThemeMenuInteger(String name) {
        if (TextUtils.isEmpty(name)) {

            return 0;
        }
        if (mIsDefaultTheme) {
            return getDefaultThemeMenuInteger(name);
        } else {
            return getAppThemeMenuInteger(name);
        }
    }

    /**
     * Returns the app package's menu id, or 0 when absent or when the lookup throws.
     */
    private int getDefaultThemeMenuInteger(String name) {
        try {
            int identifier = mContext.getResources().getIdentifier(name, "menu", mContext.getPackageName());
            if (identifier > 0) {
                return identifier;
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return 0;
    }

    /**
     * A name in menuMaps returns the skin id; any other name is resolved in the app package.
     */
    private int getAppThemeMenuInteger(String name) {
        if (menuMaps.size() != 0 && menuMaps.containsKey(name)) {
            return menuMaps.get(name);
        } else {
            return getDefaultThemeMenuInteger(name);
        }
    }

    /**
     * getThemeView calls this for its id and then picks the matching context from layoutMaps,
     * keeping the id and the resources that read it from the same package.
     */
    public int getThemeLayoutInteger(String name) {
        if (TextUtils.isEmpty(name)) {

            return 0;
        }
        if (mIsDefaultTheme) {
            return getDefaultThemeLayoutInteger(name);
        } else {
            return getAppThemeLayoutInteger(name);
        }
    }

    /**
     * Returns the app package's layout id, or 0 when absent or when the lookup throws.
     */
    private int getDefaultThemeLayoutInteger(String name) {
        try {
            int identifier = mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
            if (identifier > 0) {
                return identifier;
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return 0;
    }

    /**
     * A name in layoutMaps returns the skin id; any other name is resolved in the app package.
     */
    private int getAppThemeLayoutInteger(String name) {
        if (layoutMaps.size() !=0 && layoutMaps.containsKey(name)) {
            return layoutMaps.get(name);
        } else {
            return getDefaultThemeLayoutInteger(name);
        }
    }

    /**
     * An empty or null name returns 0; otherwise the branch follows mIsDefaultTheme as in the
     * other getters.
     */
    public int getThemeStyleInteger(String name) {
        if (TextUtils.isEmpty(name)) {

            return 0;
        }
        if (mIsDefaultTheme)
            return getDefaultThemeStyleInteger(name);
        else
            return getAppThemeStyleInteger(name);
    }

    /**
     * Returns the app package's style id, or 0 when absent or when the lookup throws.
     */
    private int getDefaultThemeStyleInteger(String name) {
        try {
            int identifier = mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());
            if (identifier > 0) {
                return identifier;
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return 0;
    }

    /**
     * Only "MmsThemeWithActionBar" can be in styleMaps, so any other name resolves in the app
     * package.
     */
    private int getAppThemeStyleInteger(String name) {
        if (styleMaps.size() != 0 && styleMaps.containsKey(name)) {
            return styleMaps.get(name);
        } else {
            return getDefaultThemeStyleInteger(name);
        }
    }

    /**
     * State-list drawables are ordinary drawable resources, so the default path reuses the plain
     * drawable lookup.
     */
    private int getDefaultThemeStateListDrawableInteger(String name) {
        return getDefaultThemeDrawableInteger(name);
    }

    /**
     * A name in neither the map nor the lookup against the theme package name falls back to the
     * app package's name lookup, as in getAppThemeDrawableInteger.
     */
    private int getAppThemeStateListDrawableInteger(String name) {
        int idFlag = 0;
        // Unlike getAppThemeDrawableInteger, a name missing from the map gets one more name lookup
        // before the app fallback.
        if (drawableMaps.containsKey(name)) {
            idFlag = drawableMaps.get(name);
        } else {
            try {
                int identifier = mContext.getResources().getIdentifier(name, "drawable", mThemeContext.getPackageName());
                if (identifier > 0) {
                    return identifier;
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
            idFlag = getDefaultThemeStateListDrawableInteger(name);
        }
        return idFlag;
    }

    /**
     * An empty or null name returns 0; in skin mode a returned id may belong to either package.
     */
    public int getStateListDrawableInteger(String name) {
        if (TextUtils.isEmpty(name)) {

            return 0;
        }
        if (mIsDefaultTheme)
            return getDefaultThemeStateListDrawableInteger(name);
        else
            return getAppThemeStateListDrawableInteger(name);
    }

    /**
     * Returns an id; in skin mode a mapped id has to be resolved through getThemeContext().
     */
    public int getReceiverPictureBackground() {
        return getThemeDrawableInteger("receiver_picture_normal");
    }

    /**
     * Returns a resolved color value, ready to pass to setTextColor.
     */
    public int getListItemLineOneColor() {
        return getThemeColor("list_item_line_one_color");
    }

    /**
     * Same lookup as getListItemLineOneColor, for the "_reverse" color name.
     */
    public int getListItemOneColorReverse() {
        return getThemeColor("list_item_line_one_color_reverse");
    }

    public int getListItemLineTwoColor() {
        return getThemeColor("list_item_line_two_color");
    }

    public int getActionBarTextColor() {
        return getThemeColor("action_bar_text_color");
    }
    
    /**
     * Returns a state list, so a selector color resource keeps its per-state colors on buttons.
     */
    public ColorStateList getButtonTextColors() {
        return getThemeColors("button_text_color");
    }

    public int getMessageListEntryTextColor() {
        return getThemeColor("list_entry_text_color");
    }

    /**
     * An app fallback is used when the skin does not define "compose_message_entry_text_color".
     */
    public int getComposeMessageEntryTextColor() {
        return getThemeColor("compose_message_entry_text_color");
    }
}
