/*
 * Maps layout names to fixed int identifiers, each held in a public static final field and read by
 * name from elsewhere. Most fields get their value where they are declared, but some are blank
 * finals that the static block at the end assigns. Taken in declaration order, the values rise by
 * exactly one from 2130903040 to 2130903117, with the static-block values filling the gaps in that
 * run. No method or field here reads another field, so nothing depends on the order in which they
 * are set.
 */
package com.soltevo.android.resources;

/**
 * The class is final and has only static members, so callers read the values straight off the
 * class, as LayoutIds.tab_row, and never need an instance.
 */
public final class LayoutIds
{
    /**
     * This first value starts the run: each following declaration is one higher, so the 78 fields
     * use 2130903040 through 2130903117 with no gap and no repeat. A new field needs a number that
     * is not already taken.
     */
    public static final int abc_action_bar_title_item = 2130903040;
    public static final int abc_action_bar_up_container = 2130903041;
    public static final int abc_action_bar_view_list_nav_layout = 2130903042;
    public static final int abc_action_menu_item_layout = 2130903043;
    public static final int abc_action_menu_layout = 2130903044;
    public static final int abc_action_mode_bar = 2130903045;
    public static final int abc_action_mode_close_item_material = 2130903046;
    public static final int abc_activity_chooser_view = 2130903047;
    public static final int abc_activity_chooser_view_list_item = 2130903048;
    public static final int abc_alert_dialog_material = 2130903049;
    public static final int abc_dialog_title_material = 2130903050;
    public static final int abc_expanded_menu_layout = 2130903051;
    public static final int abc_list_menu_item_checkbox = 2130903052;
    public static final int abc_list_menu_item_icon = 2130903053;
    public static final int abc_list_menu_item_layout = 2130903054;
    public static final int abc_list_menu_item_radio = 2130903055;
    public static final int abc_popup_menu_item_layout = 2130903056;
    public static final int abc_screen_content_include = 2130903057;
    public static final int abc_screen_simple = 2130903058;
    public static final int abc_screen_simple_overlay_action_mode = 2130903059;
    public static final int abc_screen_toolbar = 2130903060;
    public static final int abc_search_dropdown_item_icons_2line = 2130903061;
    public static final int abc_search_view = 2130903062;
    public static final int abc_select_dialog_material = 2130903063;
    public static final int abc_simple_dropdown_hint = 2130903064;
    /**
     * A blank final that the static block sets to 2130903065, which lies between
     * abc_simple_dropdown_hint (2130903064) and autocompleteitem (2130903066). Because it is not
     * set at declaration, Java does not treat it as a constant expression: it cannot be a switch
     * case label, and other classes read it when they run instead of copying it in when they
     * compile.
     */
    public static final int activity_main;
    public static final int autocompleteitem = 2130903066;
    public static final int conns_chooser = 2130903067;
    public static final int custom_layout = 2130903068;
    /**
     * ViewIds declares a field with this same name but the value 2131427442, so the class name
     * must be written out to pick the right one.
     */
    public static final int custom_notification = 2130903069;
    public static final int dir_row = 2130903070;
    public static final int directory_list = 2130903071;
    /**
     * download_list and download_notif_row come from the static block as 2130903072 and 2130903073
     * and fill the slot between directory_list and fav_list.
     */
    public static final int download_list;
    public static final int download_notif_row;
    public static final int fav_list = 2130903074;
    public static final int fav_row = 2130903075;
    public static final int file_row = 2130903076;
    public static final int file_row_multsel = 2130903077;
    public static final int filetype_settings = 2130903078;
    public static final int fragment_sample;
    public static final int help_hints = 2130903080;
    public static final int history_file_row;
    /**
     * ViewIds.history_list holds 2131427492, not this 2130903082, so an unqualified name after a
     * static import of both classes would be ambiguous.
     */
    public static final int history_list;
    public static final int login_dialog = 2130903083;
    public static final int main_ads = 2130903084;
    public static final int main_downloader_ads;
    public static final int main_new = 2130903086;
    public static final int main_pro = 2130903087;
    public static final int main_tab = 2130903088;
    /**
     * The four new_download_dialog variants take 2130903089 to 2130903092 in this order from the
     * static block, just before new_upload_dialog_normal at 2130903093.
     */
    public static final int new_download_dialog_normal;
    public static final int new_download_dialog_turbo;
    public static final int new_download_dialog_turbo_ads;
    public static final int new_download_dialog_turbo_nosave;
    public static final int new_upload_dialog_normal = 2130903093;
    public static final int new_upload_dialog_turbo = 2130903094;
    public static final int notification_media_action = 2130903095;
    public static final int notification_media_cancel_action = 2130903096;
    public static final int notification_template_big_media = 2130903097;
    public static final int notification_template_big_media_narrow = 2130903098;
    public static final int notification_template_lines = 2130903099;
    public static final int notification_template_media = 2130903100;
    public static final int notification_template_part_chronometer = 2130903101;
    public static final int notification_template_part_time = 2130903102;
    public static final int pager_downloads_item;
    public static final int pager_history_item;
    public static final int queue_file_row;
    public static final int remember_dialog = 2130903106;
    public static final int rename_multi = 2130903107;
    public static final int select_dialog_item_material = 2130903108;
    public static final int select_dialog_multichoice_material = 2130903109;
    public static final int select_dialog_singlechoice_material = 2130903110;
    public static final int support_simple_spinner_dropdown_item = 2130903111;
    public static final int tab_list = 2130903112;
    public static final int tab_row = 2130903113;
    public static final int tabhost = 2130903114;
    public static final int upload_notif_row;
    public static final int url_row = 2130903116;
    /**
     * The highest value in the class, and the end of the run that began at
     * abc_action_bar_title_item.
     */
    public static final int web_browser = 2130903117;

    /**
     * This block runs once, when the class is first initialized and before any code can read these
     * fields from outside. Every blank final above must be assigned exactly once here, or the
     * class does not compile.
     */
    static
    {
        activity_main = 2130903065;
        download_list = 2130903072;
        download_notif_row = 2130903073;
        fragment_sample = 2130903079;
        history_file_row = 2130903081;
        history_list = 2130903082;
        main_downloader_ads = 2130903085;
        new_download_dialog_normal = 2130903089;
        new_download_dialog_turbo = 2130903090;
        new_download_dialog_turbo_ads = 2130903091;
        new_download_dialog_turbo_nosave = 2130903092;
        pager_downloads_item = 2130903103;
        pager_history_item = 2130903104;
        queue_file_row = 2130903105;
        upload_notif_row = 2130903115;
    }
}
