package com.welrerio.qsc;

public final class R {
    public static final class string {
        public static final int hello=0x7f050005;
        public static final int qsc_app_name=0x7f050006;
        public static final int settings_description=0x7f050007;
        public static final int sync_setting=0x7f050009;
        public static final int menu_qsc_setting=0x7f050008;
        public static final int auto_refresh=0x7f05000a;
        public static final int auto_refresh_summary_on=0x7f05000b;
        public static final int auto_refresh_summary_off=0x7f05000c;
        public static final int manual_update=0x7f05000d;
        public static final int manual_update_summary=0x7f05000e;
        public static final int sync_is_starting=0x7f05000f;
        public static final int sync_is_finish=0x7f050010;
        public static final int is_syncing_try_later=0x7f050011;
        public static final int manual_update_summary_progress=0x7f050012;
        public static final int artTheme=0x7f050013;
        public static final int string_adv_setting=0x7f050014;
        public static final int manual_delete=0x7f050015;
        public static final int manual_delete_summary=0x7f050016;
    }
}
