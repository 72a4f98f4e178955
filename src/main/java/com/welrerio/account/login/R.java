package com.welrerio.account.login;

public final class R {
    public static final class anim {
        /** 
         *  animation for activity 
         *  enter from left 
        */
        public static final int acl_slide_in_left=0x7f040000;
        /** 
         *  animation for activity 
         *  enter from right 
        */
        public static final int acl_slide_in_right=0x7f040001;
        /** 
         *  animation for activity 
         *  out from left 
        */
        public static final int acl_slide_out_left=0x7f040002;
        /** 
         *  animation for activity 
         *  out from right 
        */
        public static final int acl_slide_out_right=0x7f040003;
    }
    public static final class attr {
        /** 
         *  Customizable resource ID to use for the background of the 
         * standard View item selectable highlight.  
         Certain items like AdapterViews need to have a customized 
         version of this item to give them a different appearance. 
         Therefore, this customized background can be described in 
         your theme with this attribute and applied to those items. 

         <p>The default value is null, but will be set the standard 
         selectableItemBackground attribute if not explicitly set in the theme. 



         <p>May be a color value, in the form of "<code>#<i>rgb</i></code>", 
         "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", 
         or "<code>#<i>aarrggbb</i></code>".
         <p>May be a reference to another resource, in the form 
         "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or 
         "<code>?[<i>package</i>:]<i>type</i>:<i>name</i></code>".
        */
        public static final int acl_customSelectableBackground=0x7f010016;
    }
    public static final class color {
        public static final int acl_backgroud=0x7f090017;
        /**  color values  */
        public static final int acl_bg_color=0x7f090013;
        public static final int acl_black=0x7f090015;
        public static final int acl_darker_gray=0x7f090018;
        public static final int acl_light_black=0x7f090016;
        public static final int acl_transparent=0x7f090012;
        public static final int acl_white=0x7f090014;
    }

	public static final class dimen {
        /**  dimen values  */
        public static final int acl_bottom_button_height=0x7f0b002d;
        public static final int acl_bottom_button_width=0x7f0b002c;
        public static final int acl_bottom_height=0x7f0b0030;
        public static final int acl_forgot_password_text_height=0x7f0b0035;
        public static final int acl_item_margin_space_left=0x7f0b0038;
        public static final int acl_item_margin_space_right=0x7f0b0039;
        public static final int acl_item_space_height=0x7f0b0037;
        public static final int acl_item_space_small_height=0x7f0b0036;
        public static final int acl_layout_padding_left=0x7f0b0032;
        public static final int acl_layout_padding_right=0x7f0b0033;
        public static final int acl_login_input_height=0x7f0b0034;
        public static final int acl_padding=0x7f0b002a;
        public static final int acl_pageindicatorline_height=0x7f0b0031;
        public static final int acl_second_title_bar_height=0x7f0b002f;
        public static final int acl_small_text_padding_top=0x7f0b002b;
        public static final int acl_text_padding_bottom=0x7f0b0029;
        public static final int acl_text_padding_left=0x7f0b0026;
        public static final int acl_text_padding_right=0x7f0b0027;
        public static final int acl_text_padding_top=0x7f0b0028;
        public static final int acl_title_bar_height=0x7f0b002e;
    }

	public static final class drawable {
        /**  drawable values  */
        public static final int account_welrerio_icon=0x7f020002;
        public static final int account_ic_launcher=0x7f020004;
        public static final int acl_back_btn=0x7f020007;
        public static final int acl_back_btn_bg=0x7f020008;
        public static final int acl_welrerio_logo=0x7f020009;
        public static final int acl_welrerio_logo_2=0x7f02000a;
        public static final int acl_btn_back_pressed=0x7f02000b;
        public static final int acl_btn_checkbox=0x7f02000c;
        public static final int acl_btn_checked=0x7f02000d;
        public static final int acl_btn_normal=0x7f02000e;
        public static final int acl_btn_pressed=0x7f02000f;
        public static final int acl_btn_uncheck=0x7f020010;
        public static final int acl_button_bg=0x7f020011;
        /**  default imaghe for contacts */
        public static final int acl_default_img=0x7f020012;
        public static final int acl_input_box_bg=0x7f020013;
        public static final int acl_login_bg=0x7f020014;
        public static final int acl_login_button_bg=0x7f020015;
        public static final int acl_must_input=0x7f020016;
        public static final int acl_reg_btn_normal=0x7f020017;
        public static final int acl_reg_btn_pressed=0x7f020018;
        public static final int acl_register_button_bg=0x7f020019;
        /**  title bar background  */
        public static final int acl_title_bar_bg=0x7f02001a;
        public static final int acl_titlebar_repeat=0x7f02001b;
        public static final int acl_tv_above=0x7f02001c;
        public static final int acl_tv_all=0x7f02001d;
        public static final int acl_tv_below=0x7f02001e;
        public static final int acl_tv_mid=0x7f02001f;
        public static final int acl_uerdetail_top_img=0x7f020020;
        /**  actionbar background line  */
        public static final int contact_actionbar_bg_line=0x7f020099;
    }
	
    public static final class id {
        public static final int account_removal_confirm_container=0x7f080022;
        public static final int account_removal_conform=0x7f080023;
        public static final int account_removal_progress_container=0x7f080024;
        public static final int acl_backto_login=0x7f080019;
        public static final int acl_btnOK=0x7f080011;
        public static final int acl_detail_done_btn=0x7f080058;
        public static final int acl_detail_user_id_tv=0x7f080050;
        public static final int acl_detail_user_name_tv=0x7f080053;
        public static final int acl_edit_photo=0x7f08004e;
        public static final int acl_edit_photo_prompt_tv=0x7f08004f;
        public static final int acl_forgot_password_tv=0x7f080014;
        public static final int acl_get_pwd_btn=0x7f08000f;
        public static final int acl_get_verifycode_btn=0x7f08001b;
        public static final int acl_oneKey_note=0x7f080016;
        public static final int acl_passwd_tv=0x7f080013;
        public static final int acl_quick_signin_btn=0x7f080017;
        public static final int acl_register_passwd_tv=0x7f080051;
        public static final int acl_register_user_id_tv=0x7f08001a;
        public static final int acl_register_verifycode_layout=0x7f08001c;
        public static final int acl_register_verifycode_tv=0x7f08001d;
        public static final int acl_reset_pwd_input_tv=0x7f08000d;
        public static final int acl_reset_pwd_prompt_tv=0x7f08000c;
        public static final int acl_rpd_user_id_tv=0x7f08000e;
        public static final int acl_show_pwd_box=0x7f080052;
        public static final int acl_signin_btn=0x7f080015;
        /**  title bar layout  */
        public static final int acl_titlebar=0x7f08004c;
        public static final int acl_titlebar_tv=0x7f08004d;
        public static final int acl_tvInfo=0x7f080010;
        public static final int acl_user_address_tv=0x7f080057;
        public static final int acl_user_birthday_layout=0x7f080055;
        public static final int acl_user_birthday_tv=0x7f080056;
        public static final int acl_user_id_tv=0x7f080012;
        public static final int acl_user_phone_tv=0x7f080054;
        public static final int action_logo=0x7f080031;
        public static final int action_summary=0x7f080033;
        public static final int action_title=0x7f080032;
        public static final int both=0x7f080044;
        public static final int both_1=0x7f080046;
        public static final int button1=0x7f080018;
        public static final int close_button=0x7f08004a;
        public static final int config_source_label=0x7f080042;
        public static final int embedded=0x7f08004b;
        public static final int pref_welrerio_url_select_summary=0x7f080048;
        public static final int scroll_layout=0x7f080041;
        public static final int status_text=0x7f080049;
        public static final int upload_radio_group=0x7f080043;
        public static final int wifi_only=0x7f080045;
        public static final int wifi_only_1=0x7f080047;
    }

	public static final class layout {
        /**  layout values  */
        public static final int account_get_new_password=0x7f030000;
        public static final int account_infodialog=0x7f030001;
        public static final int account_login_activity=0x7f030002;
        public static final int account_main=0x7f030003;
        public static final int account_register_activity=0x7f030004;
        public static final int account_removal=0x7f030006;
        public static final int account_settings_layout_item=0x7f030008;
        public static final int account_test_server_url_picker_activity=0x7f03000b;
        public static final int account_userdetail=0x7f03000d;
        /**  title bar layout */
        public static final int account_titlebar=0x7f03000c;
        public static final int account_username_suffix_list_item=0x7f03000e;
    }

	public static final class string {
    	/**  string values  */
        /**  Config name */
        public static final int account_config_name=0x7f07025e;
        public static final int account_dialog_local_config_message=0x7f07025c;
        public static final int account_have_account_alert=0x7f07025f;
        public static final int account_pref_adv_setting=0x7f070257;
        public static final int account_pref_welrerio_debug_log=0x7f070258;
        public static final int account_pref_welrerio_debug_log_summary=0x7f070259;
        public static final int account_pref_welrerio_url_current_setting=0x7f07025d;
        public static final int account_pref_welrerio_url_select=0x7f07025a;
        public static final int account_pref_welrerio_url_select_summary=0x7f07025b;
        public static final int account_removal_title=0x7f070250;
        public static final int account_settings_entry=0x7f070253;
        public static final int account_settings_no_options=0x7f070255;
        public static final int account_settings_options=0x7f070254;
        public static final int account_settings_summary=0x7f07002c;
        public static final int acl_account_already_login=0x7f0701fe;
        public static final int acl_app_name=0x7f0701fa;
        public static final int acl_backto_login_text=0x7f070213;
        public static final int acl_welrerio_account_label=0x7f0701fb;
        public static final int acl_welrerio_service_introduce=0x7f0701fc;
        public static final int acl_change_profile_failed=0x7f070248;
        public static final int acl_changing_profile_info=0x7f070228;
        public static final int acl_done=0x7f070200;
        public static final int acl_edit_image=0x7f070223;
        public static final int acl_email_change_pwd_prompt=0x7f07022a;
        public static final int acl_email_register_prompt=0x7f070229;
        /**  error string definitions  */
        public static final int acl_error_cmp_code_gt_3=0x7f070246;
        public static final int acl_error_cmp_verifycode_failed=0x7f070247;
        public static final int acl_error_code_is_empty=0x7f070245;
        public static final int acl_error_connect_server=0x7f07023a;
        public static final int acl_error_get_new_pwd=0x7f07024b;
        public static final int acl_error_input_phone=0x7f070249;
        public static final int acl_error_input_pwd=0x7f07024a;
        public static final int acl_error_invalid_user=0x7f07024c;
        public static final int acl_error_no_phone=0x7f070242;
        public static final int acl_error_no_record=0x7f070244;
        public static final int acl_error_no_sim_card=0x7f07023e;
        public static final int acl_error_no_user=0x7f070243;
        public static final int acl_error_reg_time_out=0x7f07023c;
        public static final int acl_error_sed_reg_send_sms=0x7f07023d;
        public static final int acl_error_server_exception=0x7f07024f;
        public static final int acl_error_server_rsp_data=0x7f07023b;
        public static final int acl_error_server_unknown_error=0x7f07023f;
        public static final int acl_error_ticket_invalid=0x7f070240;
        public static final int acl_error_unknown=0x7f070239;
        public static final int acl_error_usr_pwd_invalid=0x7f070241;
        public static final int acl_get_new_pwd=0x7f07022d;
        public static final int acl_get_verify_code=0x7f070215;
        public static final int acl_get_verifycode_failed=0x7f070217;
        public static final int acl_getting_new_password=0x7f07022f;
        public static final int acl_have_account_prompt=0x7f07024d;
        public static final int acl_image_from_camera=0x7f070225;
        public static final int acl_image_from_file=0x7f070224;
        public static final int acl_input_error_required=0x7f070237;
        public static final int acl_input_error_user_name=0x7f070238;
        public static final int acl_input_verify_code=0x7f070214;
        public static final int acl_invalid_input_content=0x7f070211;
        public static final int acl_invite_contact_label=0x7f070256;
        public static final int acl_login_failed=0x7f070236;
        public static final int acl_login_title=0x7f07020d;
        public static final int acl_logining=0x7f07020f;
        public static final int acl_ok=0x7f0701ff;
        public static final int acl_onekey_login_text=0x7f070209;
        public static final int acl_onekey_note=0x7f070207;
        public static final int acl_onekey_register_text=0x7f070208;
        public static final int acl_quick_register_failed=0x7f070235;
        public static final int acl_quick_register_success=0x7f070234;
        public static final int acl_register_failed=0x7f070233;
        public static final int acl_register_success=0x7f070232;
        public static final int acl_register_text=0x7f07020a;
        public static final int acl_register_title=0x7f07020e;
        public static final int acl_register_user_hint_mail=0x7f070219;
        public static final int acl_register_user_hint_phone=0x7f07021a;
        public static final int acl_register_user_input_hint=0x7f070218;
        public static final int acl_registering=0x7f070210;
        public static final int acl_removal_contact_cleaning=0x7f070252;
        public static final int acl_removal_notice=0x7f070251;
        public static final int acl_reset_pwd_hint=0x7f07022b;
        public static final int acl_reset_pwd_title=0x7f07022c;
        public static final int acl_rpd_user_id_input_hint=0x7f07022e;
        public static final int acl_send_new_pwd_to_mail=0x7f070231;
        public static final int acl_send_new_pwd_to_phone=0x7f070230;
        public static final int acl_send_verify_code_to_mail=0x7f07021c;
        public static final int acl_send_verify_code_to_phone=0x7f07021b;
        public static final int acl_set_birthday=0x7f070226;
        public static final int acl_settings_title_fmt=0x7f0701fd;
        public static final int acl_show_password=0x7f070227;
        public static final int acl_signin_text=0x7f070206;
        public static final int acl_sms_charge_declare=0x7f07020c;
        public static final int acl_sms_server_error=0x7f07024e;
        public static final int acl_user_address=0x7f070220;
        public static final int acl_user_birthday=0x7f07021f;
        /**  user detail definition  */
        public static final int acl_user_detail_title=0x7f070222;
        public static final int acl_user_forgot_password=0x7f07020b;
        /**  user id  */
        public static final int acl_user_id=0x7f070201;
        public static final int acl_user_id_input_hint=0x7f070202;
        public static final int acl_user_name=0x7f07021d;
        public static final int acl_user_password=0x7f070203;
        public static final int acl_user_password_input_hint=0x7f070205;
        public static final int acl_user_password_input_hint_short=0x7f070204;
        public static final int acl_user_phone=0x7f07021e;
        /**  about user real name  */
        public static final int acl_user_real_name_hint=0x7f070221;
        public static final int acl_user_verify_code_input_hint=0x7f070212;
        public static final int acl_verifycode_format=0x7f070216;
    }

	public static final class style {
        public static final int Theme_AccountCommon_Base_Light=0x7f0a0023;
        public static final int Theme_Base_Light_NoTitle=0x7f0a0024;
        public static final int acl_base_icon_style=0x7f0a002a;
        public static final int acl_bottom_single_button_style=0x7f0a002d;
        public static final int acl_button_style=0x7f0a002c;
        public static final int acl_button_style_new=0x7f0a0031;
        public static final int acl_input_layout=0x7f0a0027;
        public static final int acl_input_layout_new=0x7f0a0028;
        public static final int acl_input_tv_style=0x7f0a002f;
        public static final int acl_input_tv_style2=0x7f0a0030;
        public static final int acl_login_outer_layout=0x7f0a0026;
        public static final int acl_outer_layout=0x7f0a0025;
        public static final int acl_title_bar_icon=0x7f0a002b;
        public static final int acl_tv_prompt_style=0x7f0a002e;
        public static final int acl_user_detail_outer_layout=0x7f0a0029;
    }

	public static final class xml {
        public static final int account_configuration=0x7f050000;
        public static final int account_debug_set_preference=0x7f050001;
        /**   Contacts XML   */
        public static final int contact_contacts=0x7f050006;
        public static final int default_account_authenticator=0x7f050009;
        public static final int default_account_preferences=0x7f05000a;
    }
}
