/*
 * Maps color names to fixed int ids, held as public static final constants in a final class with
 * no logic or other state. Every value shares the high bits 0x7f04. The values rise with the
 * character-by-character order of the names and are unique, with a few unused gaps between
 * neighbours. Each field is a compile-time constant, so javac copies its value into every class
 * that reads it, and those classes must be recompiled after any value here changes.
 */
package app.core;

/**
 * Final, and holds only static fields, so callers read each id straight from the class name
 * without an instance.
 */
public final class ColorResources {
    /**
     * Ids follow string order of the names, so every abc_ name comes first and fills 0x7f040000 to
     * 0x7f040018 with no gap, one value per name.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f040000;
    public static final int abc_background_cache_hint_selector_material_light = 0x7f040001;
    public static final int abc_btn_colored_borderless_text_material = 0x7f040002;
    public static final int abc_btn_colored_text_material = 0x7f040003;
    public static final int abc_color_highlight_material = 0x7f040004;
    public static final int abc_decor_view_status_guard = 0x7f040005;
    public static final int abc_decor_view_status_guard_light = 0x7f040006;
    public static final int abc_hint_foreground_material_dark = 0x7f040007;
    public static final int abc_hint_foreground_material_light = 0x7f040008;
    public static final int abc_primary_text_disable_only_material_dark = 0x7f040009;
    public static final int abc_primary_text_disable_only_material_light = 0x7f04000a;
    public static final int abc_primary_text_material_dark = 0x7f04000b;
    public static final int abc_primary_text_material_light = 0x7f04000c;
    public static final int abc_search_url_text = 0x7f04000d;
    public static final int abc_search_url_text_normal = 0x7f04000e;
    public static final int abc_search_url_text_pressed = 0x7f04000f;
    public static final int abc_search_url_text_selected = 0x7f040010;
    public static final int abc_secondary_text_material_dark = 0x7f040011;
    public static final int abc_secondary_text_material_light = 0x7f040012;
    public static final int abc_tint_btn_checkable = 0x7f040013;
    public static final int abc_tint_default = 0x7f040014;
    public static final int abc_tint_edittext = 0x7f040015;
    public static final int abc_tint_seek_thumb = 0x7f040016;
    public static final int abc_tint_spinner = 0x7f040017;
    public static final int abc_tint_switch_track = 0x7f040018;
    /**
     * Because "dark" sorts before "light", each _dark name is directly followed by its _light twin
     * one value higher, e.g. accent_material_dark 0x7f040019 and accent_material_light 0x7f04001a.
     */
    public static final int accent_material_dark = 0x7f040019;
    public static final int accent_material_light = 0x7f04001a;
    public static final int androidx_core_ripple_material_light = 0x7f04001b;
    public static final int androidx_core_secondary_text_default_material_light = 0x7f04001c;
    public static final int background_floating_material_dark = 0x7f04001d;
    public static final int background_floating_material_light = 0x7f04001e;
    public static final int background_material_dark = 0x7f04001f;
    public static final int background_material_light = 0x7f040020;
    public static final int bright_foreground_disabled_material_dark = 0x7f040021;
    public static final int bright_foreground_disabled_material_light = 0x7f040022;
    public static final int bright_foreground_inverse_material_dark = 0x7f040023;
    public static final int bright_foreground_inverse_material_light = 0x7f040024;
    public static final int bright_foreground_material_dark = 0x7f040025;
    public static final int bright_foreground_material_light = 0x7f040026;
    /**
     * Values jump from 0x7f040026 to 0x7f04002b here, so the four values 0x7f040027 to 0x7f04002a
     * have no constant in this class and a new name must not reuse a taken one.
     */
    public static final int button_material_dark = 0x7f04002b;
    public static final int button_material_light = 0x7f04002c;
    /**
     * The capitalised color names still sort by character, after button_ and before common_, since
     * "col" precedes "com".
     */
    public static final int colorAccent = 0x7f04002d;
    public static final int colorPrimary = 0x7f04002e;
    public static final int colorPrimaryDark = 0x7f04002f;
    /**
     * Each sign-in text group has one base id per theme followed by one id per state (default,
     * disabled, focused, pressed), with a single shared tint at 0x7f04003a.
     */
    public static final int common_google_signin_btn_text_dark = 0x7f040030;
    public static final int common_google_signin_btn_text_dark_default = 0x7f040031;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f040032;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f040033;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f040034;
    public static final int common_google_signin_btn_text_light = 0x7f040035;
    public static final int common_google_signin_btn_text_light_default = 0x7f040036;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f040037;
    public static final int common_google_signin_btn_text_light_focused = 0x7f040038;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f040039;
    public static final int common_google_signin_btn_tint = 0x7f04003a;
    public static final int dim_foreground_disabled_material_dark = 0x7f04003b;
    public static final int dim_foreground_disabled_material_light = 0x7f04003c;
    public static final int dim_foreground_material_dark = 0x7f04003d;
    public static final int dim_foreground_material_light = 0x7f04003e;
    public static final int error_color_material_dark = 0x7f04003f;
    public static final int error_color_material_light = 0x7f040040;
    public static final int foreground_material_dark = 0x7f040041;
    public static final int foreground_material_light = 0x7f040042;
    public static final int highlighted_text_material_dark = 0x7f040043;
    public static final int highlighted_text_material_light = 0x7f040044;
    public static final int material_blue_grey_800 = 0x7f040045;
    public static final int material_blue_grey_900 = 0x7f040046;
    public static final int material_blue_grey_950 = 0x7f040047;
    public static final int material_deep_teal_200 = 0x7f040048;
    public static final int material_deep_teal_500 = 0x7f040049;
    public static final int material_grey_100 = 0x7f04004a;
    public static final int material_grey_300 = 0x7f04004b;
    /**
     * grey_50 sits between grey_300 and grey_600 because names compare as strings, where '5'
     * follows '3', not as numbers; a new shade must follow the same rule.
     */
    public static final int material_grey_50 = 0x7f04004c;
    public static final int material_grey_600 = 0x7f04004d;
    public static final int material_grey_800 = 0x7f04004e;
    public static final int material_grey_850 = 0x7f04004f;
    public static final int material_grey_900 = 0x7f040050;
    public static final int notification_action_color_filter = 0x7f040051;
    public static final int notification_icon_bg_color = 0x7f040052;
    /**
     * 0x7f040053, between notification_icon_bg_color and this name, has no constant here.
     */
    public static final int primary_dark_material_dark = 0x7f040054;
    public static final int primary_dark_material_light = 0x7f040055;
    public static final int primary_material_dark = 0x7f040056;
    public static final int primary_material_light = 0x7f040057;
    public static final int primary_text_default_material_dark = 0x7f040058;
    public static final int primary_text_default_material_light = 0x7f040059;
    public static final int primary_text_disabled_material_dark = 0x7f04005a;
    public static final int primary_text_disabled_material_light = 0x7f04005b;
    public static final int ripple_material_dark = 0x7f04005c;
    public static final int ripple_material_light = 0x7f04005d;
    public static final int secondary_text_default_material_dark = 0x7f04005e;
    public static final int secondary_text_default_material_light = 0x7f04005f;
    public static final int secondary_text_disabled_material_dark = 0x7f040060;
    public static final int secondary_text_disabled_material_light = 0x7f040061;
    /**
     * 0x7f040062 is skipped before the switch_thumb names.
     */
    public static final int switch_thumb_disabled_material_dark = 0x7f040063;
    public static final int switch_thumb_disabled_material_light = 0x7f040064;
    public static final int switch_thumb_material_dark = 0x7f040065;
    public static final int switch_thumb_material_light = 0x7f040066;
    public static final int switch_thumb_normal_material_dark = 0x7f040067;
    public static final int switch_thumb_normal_material_light = 0x7f040068;
    /**
     * 0x7f04006a, on the next line, is the largest value in this class.
     */
    public static final int tooltip_background_dark = 0x7f040069;
    public static final int tooltip_background_light = 0x7f04006a;
}
