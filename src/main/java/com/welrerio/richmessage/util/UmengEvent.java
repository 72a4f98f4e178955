/*
 * Holds the string event ids that are passed to MobclickAgent.onEvent when the app counts user
 * actions. The string value, not the field name, is what gets sent, so field names can change but
 * values should stay stable. In the shown code, UpdateManager uses the two upgrade choice ids and
 * VerifyNumberReceiver uses the two abroad register ids.
 */
package com.welrerio.richmessage.util;

/**
 * Keep track of umeng event id in terminal
 */
public class UmengEvent {
    public static final String SERACH_COUNT = "Search count";
    /**
     * Recorded when the user taps the negative button of the upgrade dialog in UpdateManager.
     */
    public static final String USER_CHOOSE_NOT_UPGRADE_COUNT = "User choose not upgrade";
    /**
     * Recorded only after the upgrade dialog's positive button has started an activity for the
     * download link.
     */
    public static final String USER_CHOOSE_UPGRADE_COUNT = "User choose upgrade";
    public static final String SHARE_COUNT = "Share";
    public static final String RATE_COUNT = "Rate";
    public static final String SWITCH_FOLDER_COUNT = "Switch folder view";

    public static final String DISABLE_IM_COUNT = "Disable IM";
    public static final String ENABLE_IM_COUNT = "Enable IM";

    public static final String ONE_KEY_REGISTER_COUNT = "One key register";

    public static final String SHOW_SMILEY_COUNT = "Show smiley dialog number";
    public static final String SEND_WKTALK_COUNT = "WkTalk number";
    public static final String BACKUP_COUNT = "Backup number";
    public static final String RESTORE_COUNT = "Restore number";

    public static final String SHOW_SWITCH_MENU_COUNT = "show switch menu count";
    public static final String SHOW_RECENT_RECIPIENTS_COUNT =
            "show recent recipients dialog";

    public static final String SHOW_CA_MENU_COUNT = "show CA menu count";
    public static final String SHOW_CMA_MENU_COUNT = "show CMA menu count";

    public static final String DOWNLOAD_THEME_COUNT = "download_theme_count";
    public static final String CHANGE_THEME_COUNT = "change_theme_count";
    public static final String DOWNLOAD_PLUGIN_COUNT = "download_plugin_count";

    public static final String SHOW_PREDICT_VIEW_COUNT = "show_predict_view_count";

    /**
     * Recorded by VerifyNumberReceiver when the abroad register result broadcast has result true;
     * a missing or false extra records the failed id below.
     */
    public static final String ABROAD_REGISTER_SUCCESS_COUNT =
            "abroad register success";
    public static final String ABROAD_REGISTER_FAILED_COUNT =
            "abroad register failed";

    public static final String DOWNLOAD_IP_SMS_COUNT = "download ip sms";
    public static final String SEND_IP_SMS_COUNT = "send ip sms";
    public static final String PICK_WALLPAPER_COUNT = "pick wallpaper";

    public static final String SEND_GRAFFITI_COUNT = "send graffiti count";
    public static final String SEND_IM_TEXT_COUNT = "send im text";
    public static final String SEND_IM_FILE_COUNT = "send im file";

    public static final String SEND_VCARD_COUNT = "send vcard count";
    public static final String SEND_MAP_COUNT = "send map count";
}
