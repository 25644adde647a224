/*
 * Maps string names to fixed int ids as public static final constants in a final class, all
 * sharing the high bits 0x7f0d. Ids ascend with the character order of the names and are unique,
 * with two unused ranges between groups. As compile-time constants, their values are copied into
 * any class that reads them, so those classes need recompiling after a change here.
 */
package app.core;

/**
 * Only static constants, so no instance is needed to read them.
 */
public final class StringResources {
    /**
     * The abc_ names fill 0x7f0d0000 to 0x7f0d001a without gaps. abc_activity_chooser_view_see_all
     * precedes abc_activitychooserview_choose_application because '_' sorts before 'c'.
     */
    public static final int abc_action_bar_home_description = 0x7f0d0000;
    public static final int abc_action_bar_up_description = 0x7f0d0001;
    public static final int abc_action_menu_overflow_description = 0x7f0d0002;
    public static final int abc_action_mode_done = 0x7f0d0003;
    public static final int abc_activity_chooser_view_see_all = 0x7f0d0004;
    public static final int abc_activitychooserview_choose_application = 0x7f0d0005;
    public static final int abc_capital_off = 0x7f0d0006;
    public static final int abc_capital_on = 0x7f0d0007;
    public static final int abc_menu_alt_shortcut_label = 0x7f0d0008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0d0009;
    public static final int abc_menu_delete_shortcut_label = 0x7f0d000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f0d000b;
    public static final int abc_menu_function_shortcut_label = 0x7f0d000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f0d000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f0d000e;
    public static final int abc_menu_space_shortcut_label = 0x7f0d000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f0d0010;
    public static final int abc_prepend_shortcut_label = 0x7f0d0011;
    public static final int abc_search_hint = 0x7f0d0012;
    public static final int abc_searchview_description_clear = 0x7f0d0013;
    public static final int abc_searchview_description_query = 0x7f0d0014;
    public static final int abc_searchview_description_search = 0x7f0d0015;
    public static final int abc_searchview_description_submit = 0x7f0d0016;
    public static final int abc_searchview_description_voice = 0x7f0d0017;
    public static final int abc_shareactionprovider_share_with = 0x7f0d0018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0d0019;
    public static final int abc_toolbar_collapse_description = 0x7f0d001a;
    /**
     * app_name jumps to 0x7f0d0020, leaving the five values 0x7f0d001b to 0x7f0d001f without a
     * constant in this class.
     */
    public static final int app_name = 0x7f0d0020;
    /**
     * Fifteen common_google_play_services_ names run contiguously from 0x7f0d0021 to 0x7f0d002f,
     * and three more common_ names follow up to 0x7f0d0032.
     */
    public static final int common_google_play_services_enable_button = 0x7f0d0021;
    public static final int common_google_play_services_enable_text = 0x7f0d0022;
    public static final int common_google_play_services_enable_title = 0x7f0d0023;
    public static final int common_google_play_services_install_button = 0x7f0d0024;
    public static final int common_google_play_services_install_text = 0x7f0d0025;
    public static final int common_google_play_services_install_title = 0x7f0d0026;
    public static final int common_google_play_services_notification_channel_name = 0x7f0d0027;
    public static final int common_google_play_services_notification_ticker = 0x7f0d0028;
    public static final int common_google_play_services_unknown_issue = 0x7f0d0029;
    public static final int common_google_play_services_unsupported_text = 0x7f0d002a;
    public static final int common_google_play_services_update_button = 0x7f0d002b;
    public static final int common_google_play_services_update_text = 0x7f0d002c;
    public static final int common_google_play_services_update_title = 0x7f0d002d;
    public static final int common_google_play_services_updating_text = 0x7f0d002e;
    public static final int common_google_play_services_wear_update_text = 0x7f0d002f;
    public static final int common_open_on_phone = 0x7f0d0030;
    public static final int common_signin_button_text = 0x7f0d0031;
    public static final int common_signin_button_text_long = 0x7f0d0032;
    /**
     * search_menu_title starts at 0x7f0d0041, so the fourteen values 0x7f0d0033 to 0x7f0d0040 have
     * no constant here.
     */
    public static final int search_menu_title = 0x7f0d0041;
    public static final int status_bar_notification_info_overflow = 0x7f0d0042;
    /**
     * Twenty-two txt_error_ names run without gaps from 0x7f0d0043 to 0x7f0d0058.
     * configuration_not_received follows config_json_null because '_' sorts before 'u'.
     */
    public static final int txt_error_app_secret_null = 0x7f0d0043;
    public static final int txt_error_bt_le_not_turned_on = 0x7f0d0044;
    public static final int txt_error_bt_le_unavailable = 0x7f0d0045;
    public static final int txt_error_bt_not_configured_for_scanning = 0x7f0d0046;
    public static final int txt_error_config_entity_null = 0x7f0d0047;
    public static final int txt_error_config_error_parsing_entity_into_json = 0x7f0d0048;
    public static final int txt_error_config_error_parsing_json_into_entity = 0x7f0d0049;
    public static final int txt_error_config_json_null = 0x7f0d004a;
    public static final int txt_error_configuration_not_received = 0x7f0d004b;
    public static final int txt_error_default = 0x7f0d004c;
    public static final int txt_error_init_error_uninitialized_httpmanager = 0x7f0d004d;
    public static final int txt_error_invalid_config_json = 0x7f0d004e;
    public static final int txt_error_invalid_date_time = 0x7f0d004f;
    public static final int txt_error_invalid_parametres = 0x7f0d0050;
    public static final int txt_error_invalid_uuid = 0x7f0d0051;
    public static final int txt_error_loc_not_turned_on = 0x7f0d0052;
    public static final int txt_error_loc_permission_denied = 0x7f0d0053;
    public static final int txt_error_network_unavailable = 0x7f0d0054;
    public static final int txt_error_not_initialized = 0x7f0d0055;
    public static final int txt_error_null_context = 0x7f0d0056;
    public static final int txt_error_sdk_expired = 0x7f0d0057;
    /**
     * 0x7f0d0058 is the largest id in this class.
     */
    public static final int txt_error_un_supported_mode = 0x7f0d0058;
}
