package com.ixvirio.hotspot;

public final class R {
    public static final class bool {
        public static final int about_setting_visible=0x7f0d0014;
        public static final int accounts_setting_visible=0x7f0d0012;
        public static final int auto_connect_default=0x7f0d0000;
        public static final int auto_signup=0x7f0d0001;
        public static final int check_logout=0x7f0d0002;
        public static final int cvn_setting_visible=0x7f0d000c;
        public static final int display_app_logo_in_title_all_platforms=0x7f0d0018;
        public static final int enable_offloader_setting_visible=0x7f0d0010;
        public static final int eula_notification_clearable=0x7f0d001b;
        public static final int external_db_enabled=0x7f0d002a;
        public static final int global_tc_required=0x7f0d0005;
        public static final int have_application_splash_screen=0x7f0d0017;
        public static final int help_setting_visible=0x7f0d0013;
        public static final int hnd_no_response_available=0x7f0d0016;
        public static final int home_network_setting_visible=0x7f0d000e;
        public static final int hnd_setting_visible=0x7f0d000b;
        public static final int initial_db_download_on_cellular=0x7f0d001c;
        public static final int logging_enabled=0x7f0d0008;
        public static final int notification_setting_visible=0x7f0d000d;
        public static final int notifications_enabled=0x7f0d0003;

        public static final int passive_mode_default=0x7f0d0007;
        public static final int prioritize_secure_wifi_networks=0x7f0d0026;
        public static final int report_locations_setting_visible=0x7f0d000f;
        public static final int require_phone_number=0x7f0d0006;
        public static final int scanner_behavior=0x7f0d0004;
        public static final int show_eula_on_first_scan=0x7f0d0009;
        public static final int store_personal_creds_locally=0x7f0d000a;
        public static final int tnc_setting_visible=0x7f0d0011;
        public static final int use_adaptive_auto_connect_setting=0x7f0d0015;
        public static final int wifi_control_check_battery_level_on_power_disconnect=0x7f0d0028;
        public static final int wifi_control_enable_at_reboot=0x7f0d0027;
        public static final int wifi_control_enable_monitor_mode=0x7f0d0024;
        public static final int wifi_control_filter_trigger_battery_level=0x7f0d001d;
        public static final int wifi_control_manual_disabling_filters_all=0x7f0d001e;
        public static final int wifi_control_monitor_success=0x7f0d001f;
        public static final int wifi_control_trigger_disable_battery_low=0x7f0d0020;
        public static final int wifi_control_trigger_low_signal=0x7f0d0021;
        public static final int wifi_control_trigger_no_service=0x7f0d0022;
        public static final int wifi_control_use_connection_timeout_at_power_connect_disconnect=0x7f0d0029;
        public static final int wifi_enable_at_allowed_carrier=0x7f0d001a;
        public static final int wifi_enable_at_user_activity=0x7f0d0023;
        public static final int wifi_manual_login_for_no_account=0x7f0d0025;
        public static final int wifi_monitor_power=0x7f0d0019;
    }
    public static final class drawable {
        public static final int easywifi=0x7f020037;
        public static final int post_login_icon=0x7f02005d;
        public static final int status_alert=0x7f02006d;
        public static final int status_offline=0x7f02006e;
        public static final int status_online=0x7f02006f;
        public static final int status_updating=0x7f020070;
        public static final int terms_icon=0x7f020071;
    }
    public static final class layout {
        public static final int eula=0x7f030010;
        public static final int notification=0x7f030016;
        public static final int tc_dialog=0x7f03001c;
        public static final int tc_text=0x7f03001d;
        public static final int wifi_calling_dialog=0x7f030021;
    }
    public static final class string {
        public static final int cant_add_wifi_radio_disabled=0x7f080055;
        public static final int incorrect_password=0x7f080056;
        public static final int password_must_be_8_chars=0x7f080053;
        public static final int too_short=0x7f080051;
        public static final int please_enter_password=0x7f08004e;
        public static final int yes=0x7f080058;
        public static final int no=0x7f080059;
        public static final int do_you_have_wifi_password=0x7f08004d;
        public static final int wifi_available_here=0x7f08004c;
        public static final int wifi_connected=0x7f080040;
        public static final int wifi_not_connected=0x7f080041;
        public static final int wifi_limited_connectivity=0x7f080042;
        public static final int wifi_tap_to_login=0x7f080043;
        public static final int wifi_logging_in=0x7f080044;
        public static final int wifi_logged_in=0x7f080045;
        public static final int wifi_no_account=0x7f080046;
        public static final int wifi_login_failed=0x7f080047;
        public static final int wifi_login_failed_no_ssid=0x7f080048;
        public static final int wifi_logging_out=0x7f080049;
        public static final int wifi_logged_out=0x7f08004a;
        public static final int wifi_logout_failed=0x7f08004b;
        public static final int echo_server=0x7f08003d;
        public static final int map_server=0x7f08003c;
        public static final int profile_server=0x7f08003b;
        public static final int wsapi_domain=0x7f08003a;
        public static final int server_domain=0x7f080039;
        public static final int ixvirio_license=0x7f08001b;
        public static final int statically_blacklisted_ssids=0x7f08001a;
        public static final int allowed_carrier_codes=0x7f080019;
        public static final int wifi_manager_class=0x7f08001d;
        public static final int accept=0x7f08002c;
        public static final int app_name=0x7f08002e;
        public static final int auto_signup_username_suffix=0x7f08001c;
        public static final int cancel=0x7f080050;
        public static final int carrier_preferred_wifi_networks=0x7f080029;
        public static final int connect=0x7f08004f;
        public static final int decline=0x7f08002d;
        public static final int default_tos=0x7f080060;
        public static final int dismiss=0x7f080032;
        public static final int do_not_remind=0x7f080034;
        public static final int enable_wifi_calling=0x7f080033;
        public static final int eula_accept_activity_class=0x7f08001f;
        public static final int eula_accept_terms_activity=0x7f080024;
        public static final int eula_display_activity_class=0x7f08001e;
        public static final int eula_render_activity=0x7f080025;
        public static final int eula_title=0x7f08005f;
        public static final int flurry_api_key=0x7f08002b;
        public static final int global_tc_app_name=0x7f080036;
        public static final int global_tc_notify_text=0x7f080037;
        public static final int global_tc_text=0x7f080038;
        public static final int hotspot_analytics_class=0x7f08002a;
        public static final int hotspot_tc_notification=0x7f080031;
        public static final int icon_name=0x7f08002f;
        public static final int intro_sequence_activity_class=0x7f080022;
        public static final int invalid_carrier_splash_screen_activity_class=0x7f080021;
        public static final int later=0x7f08005a;
        public static final int ok=0x7f08005b;
        public static final int permdesc_HotspotService=0x7f08003f;
        public static final int permlab_HotspotService=0x7f08003e;
        public static final int please_make_entry=0x7f080052;
        public static final int please_try_again=0x7f080057;
        public static final int radio_control_external_trigger_response_class=0x7f080026;
        public static final int regional_profile_selector=0x7f080023;
        public static final int signup_primary_activity_class=0x7f080020;
        public static final int tnc_acceptance_required_msg=0x7f08005c;
        public static final int tnc_read_terms_msg=0x7f08005d;
        public static final int update_notify_text=0x7f080030;
        public static final int wifi_available_check_notice=0x7f08005e;
        public static final int wifi_disabled=0x7f080054;
        public static final int wifi_hotspot_tnc_title=0x7f080027;
        public static final int wifi_manual_login=0x7f080035;
        public static final int wifi_manual_login_url=0x7f080028;
    }
    public static final class color {
        public static final int bouygues_blue=0x7f090006;
        public static final int bouygues_summary=0x7f090008;
        public static final int bouygues_text=0x7f090007;
        public static final int white=0x7f090005;
    }
    public static final class integer {
        public static final int adaptive_auto_connect_setting_max_disabling=0x7f0c0003;
        public static final int application_splash_screen_timeout=0x7f0c000c;
        public static final int build_time=0x7f0c000e;
        public static final int eula_notify_frequency=0x7f0c0004;
        public static final int ewfn_cpid=0x7f0c0000;
        public static final int hnd_network_response=0x7f0c0002;
        public static final int prefs_try_new_networks_default_value=0x7f0c0001;
        public static final int radio_control_battery_level_threshold=0x7f0c0005;
        public static final int radio_control_enable_connection_wifi_first_timeout=0x7f0c0006;
        public static final int radio_control_enable_connection_wifi_subsequent_timeout=0x7f0c0007;
        public static final int radio_control_signal_strength_duration=0x7f0c0008;
        public static final int radio_control_signal_strength_threshold=0x7f0c0009;
        public static final int radio_control_wifi_disabled_timeout=0x7f0c000a;
        public static final int splash_screen_timeout=0x7f0c000b;
        public static final int traffic_stats_polling_period=0x7f0c000d;
    }
    public static final class style {
        public static final int BouyguesTheme=0x7f0b0004;
        public static final int CustomWindowTitleBackground=0x7f0b0002;
        public static final int ListSeparator=0x7f0b0003;
        public static final int NotificationText=0x7f0b0006;
        public static final int NotificationTitle=0x7f0b0007;
        public static final int SimpleProgressDialog=0x7f0b0005;
        public static final int Theme_Transparent=0x7f0b0008;
    }
    public static final class id {
        public static final int mainlayout=0x7f070037;
        public static final int notification_icon=0x7f070038;
        public static final int tc_dialog=0x7f070053;
        public static final int tc_ssid_msg=0x7f070054;
        public static final int tc_accept_msg=0x7f070055;
        public static final int tc_read_terms_msg=0x7f070056;
        public static final int tc_webview=0x7f070057;
        public static final int notification_title=0x7f070039;
        public static final int notification_text=0x7f07003a;
        public static final int wifi_calling_dialog=0x7f070059;
        public static final int wifi_calling_do_not_remind_checkbox=0x7f07005a;
    }
}
