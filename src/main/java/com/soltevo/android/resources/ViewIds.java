/*
 * Maps view names to fixed int identifiers, each held in a public static final field that other
 * code reads by name. Some values are given at declaration and others are assigned in the static
 * block at the end. Names are case-sensitive, and several differ only in case or by a suffix while
 * holding different numbers, so each use must name the exact field. Two names, custom_notification
 * and history_list, also appear in LayoutIds with other values.
 */
package com.soltevo.android.resources;

/**
 * A final holder with only static fields: callers read values as ViewIds.NAME and never make an
 * instance.
 */
public final class ViewIds
{
    /**
     * Set to 2131427514 in the static block. The lowercase browse (2131427499), browseLocal
     * (2131427539), browseRemote (2131427541) and browsen (2131427530) are separate fields with
     * other values.
     */
    public static final int BROWSE;
    public static final int BUFFER_PROG = 2131427537;
    public static final int CANCEL;
    public static final int DEBUG_TEXT;
    public static final int DOWNLOAD_MIDDLE;
    /**
     * Given at declaration, so unlike the blank finals here this one is a constant expression and
     * can serve as a switch case label.
     */
    public static final int DOWNLOAD_NOTIF = 2131427456;
    public static final int DOWNLOAD_RIGHT;
    /**
     * FILE_CHECK becomes 2131427465 in the static block, one above FILE_CHECK_LAYOUT at
     * 2131427464. The two are distinct ids, not aliases.
     */
    public static final int FILE_CHECK;
    public static final int FILE_CHECK_LAYOUT = 2131427464;
    public static final int FILE_DATE;
    public static final int FILE_DEBUG;
    public static final int FILE_EXTRA = 2131427467;
    public static final int FILE_HEADING = 2131427462;
    public static final int FILE_ICON;
    public static final int FILE_MODE;
    /**
     * Set to 2131427447, while the lowercase filename further down holds 2131427560.
     */
    public static final int FILE_NAME;
    public static final int FILE_PATH = 2131427461;
    public static final int FILE_PROGRESS;
    public static final int FILE_SIZE;
    public static final int FILE_TIME;
    public static final int FILE_TYPE;
    public static final int FILE_TYPE_LAYOUT = 2131427463;
    /**
     * Four near-identical names hold four values: LOCAL_PATH 2131427513, localPath 2131427538,
     * localpath 2131427498 and localpathn 2131427529.
     */
    public static final int LOCAL_PATH;
    public static final int OK;
    /**
     * OPEN gets 2131427521 from the static block, while the lowercase open is 2131427503.
     */
    public static final int OPEN;
    public static final int PROGRESS;
    /**
     * SETTINGS (2131427511) and settings (2131427532) differ only in case. So do settingsStr
     * (2131427542) and settingsstr (2131427535).
     */
    public static final int SETTINGS;
    public static final int SETTINGS_SEGMENTS;
    public static final int SETTINGS_SEGMENTS_MIDDLE;
    public static final int SETTINGS_SEGMENTS_RIGHT;
    public static final int SIZE;
    /**
     * SPEED (2131427518), speed (2131427501), speed_str (2131427558) and speed_gauge (2131427531)
     * are four separate identifiers.
     */
    public static final int SPEED;
    public static final int TAB_TITLE = 2131427566;
    public static final int TAB_TYPE = 2131427565;
    public static final int TAB_URLPATH = 2131427567;
    /**
     * TIME is 2131427522 and the lowercase time is 2131427550.
     */
    public static final int TIME;
    public static final int URL_LINK = 2131427480;
    /**
     * URL_PATH gets 2131427509, which differs from urlpath (2131427496), urlpathn (2131427527) and
     * TAB_URLPATH (2131427567).
     */
    public static final int URL_PATH;
    public static final int action0 = 2131427544;
    public static final int action_bar = 2131427421;
    public static final int action_bar_activity_content = 2131427331;
    public static final int action_bar_container = 2131427420;
    public static final int action_bar_root = 2131427416;
    public static final int action_bar_spinner = 2131427330;
    public static final int action_bar_subtitle = 2131427393;
    public static final int action_bar_title = 2131427392;
    public static final int action_context_bar = 2131427422;
    public static final int action_divider = 2131427548;
    public static final int action_menu_divider = 2131427333;
    public static final int action_menu_presenter = 2131427334;
    public static final int action_mode_bar = 2131427418;
    public static final int action_mode_bar_stub = 2131427417;
    public static final int action_mode_close_button = 2131427394;
    public static final int activity_chooser_view_content = 2131427395;
    public static final int ad_layout = 2131427438;
    public static final int ad_top_layout = 2131427474;
    public static final int addr_layout = 2131427572;
    public static final int addrbar = 2131427574;
    public static final int adjust_height = 2131427364;
    public static final int adjust_width = 2131427365;
    public static final int ads = 2131427568;
    public static final int ads_layout = 2131427524;
    public static final int adviewlayout = 2131427536;
    public static final int alertTitle = 2131427405;
    public static final int always = 2131427354;
    public static final int autocitem = 2131427440;
    public static final int automatictext = 2131427472;
    public static final int beginning = 2131427361;
    public static final int bm = 2131427573;
    public static final int book_now = 2131427378;
    public static final int browse;
    public static final int browseLocal = 2131427539;
    public static final int browseRemote = 2131427541;
    public static final int browsen = 2131427530;
    public static final int buttonPanel = 2131427411;
    public static final int buttons = 2131427477;
    public static final int buyButton = 2131427375;
    public static final int buy_now = 2131427379;
    public static final int buy_with = 2131427380;
    public static final int buy_with_google = 2131427381;
    public static final int cancel_action = 2131427545;
    public static final int cast_notification_id = 2131427337;
    public static final int checkbox = 2131427413;
    public static final int chronometer = 2131427551;
    public static final int classic = 2131427385;
    public static final int collapseActionView = 2131427355;
    public static final int conns;
    public static final int contentPanel = 2131427406;
    public static final int controls = 2131427482;
    public static final int currDir = 2131427448;
    public static final int custom = 2131427410;
    public static final int customPanel = 2131427409;
    /**
     * LayoutIds.custom_notification is 2130903069 and this one is 2131427442, so the owning class
     * decides which number is read.
     */
    public static final int custom_notification = 2131427442;
    public static final int debug_console_layout = 2131427439;
    public static final int decor_content_parent = 2131427419;
    public static final int defaultDir = 2131427451;
    public static final int default_activity_button = 2131427398;
    public static final int dialog = 2131427359;
    public static final int dirList = 2131427452;
    public static final int disableHome = 2131427342;
    public static final int donate_with = 2131427382;
    public static final int donate_with_google = 2131427383;
    /**
     * Set to 2131427479 in the static block, one above dontshowagainstr at 2131427478.
     */
    public static final int dontshowagain;
    public static final int dontshowagainstr = 2131427478;
    public static final int download = 2131427500;
    public static final int download1 = 2131427497;
    public static final int download_middle_layout = 2131427515;
    public static final int download_right_layout = 2131427505;
    public static final int downloadauto = 2131427473;
    public static final int downloadchunksmaxstr;
    public static final int downloadn = 2131427528;
    public static final int downloads = 2131427576;
    public static final int dropdown = 2131427360;
    public static final int edit_query = 2131427423;
    public static final int empty = 2131427453;
    public static final int end = 2131427362;
    public static final int end_padder = 2131427556;
    public static final int expand_activities_button = 2131427396;
    public static final int expanded_menu = 2131427412;
    public static final int filename = 2131427560;
    public static final int filetypebrowse = 2131427470;
    public static final int filetypelayout = 2131427468;
    public static final int filetypelocaldir = 2131427469;
    public static final int gap;
    public static final int go = 2131427575;
    public static final int google_wallet_classic = 2131427386;
    public static final int google_wallet_grayscale = 2131427387;
    public static final int google_wallet_monochrome = 2131427388;
    public static final int grayscale = 2131427389;
    public static final int help_back = 2131427483;
    public static final int help_back_text = 2131427484;
    public static final int help_image = 2131427487;
    public static final int help_next = 2131427485;
    public static final int help_next_text = 2131427486;
    public static final int help_text = 2131427488;
    /**
     * Holds 2131427492 from the static block, while LayoutIds.history_list holds 2130903082. Both
     * must stay qualified by class name where the two classes are in scope.
     */
    public static final int history_list;
    public static final int holo_dark = 2131427369;
    public static final int holo_light = 2131427370;
    /**
     * Holds 2131427328, the smallest value in this class.
     */
    public static final int home = 2131427328;
    public static final int homeAsUp = 2131427343;
    public static final int hybrid = 2131427366;
    public static final int icon = 2131427400;
    public static final int ifRoom = 2131427356;
    public static final int image = 2131427397;
    public static final int info = 2131427555;
    public static final int item_subtitle;
    public static final int layout1 = 2131427571;
    public static final int line1 = 2131427549;
    public static final int line3 = 2131427553;
    public static final int list;
    public static final int listMode = 2131427339;
    public static final int list_item = 2131427399;
    public static final int localPath = 2131427538;
    public static final int localpath;
    public static final int localpathn = 2131427529;
    public static final int logo_only = 2131427384;
    /**
     * main_layout is 2131427490, and main_layout0, main_layout1, main_layout1n, main_layout2 and
     * main_layoutn each hold a different value.
     */
    public static final int main_layout;
    public static final int main_layout0 = 2131427504;
    public static final int main_layout1 = 2131427491;
    public static final int main_layout1n = 2131427526;
    public static final int main_layout2 = 2131427508;
    public static final int main_layoutn = 2131427525;
    public static final int match_parent = 2131427377;
    public static final int media_actions = 2131427547;
    /**
     * Holds 2131427579, the largest value in this class.
     */
    public static final int menu_toggle_log = 2131427579;
    public static final int middle = 2131427363;
    public static final int monochrome = 2131427390;
    public static final int multiply = 2131427349;
    public static final int never = 2131427357;
    public static final int newfile = 2131427562;
    /**
     * newfileStr (2131427561) sits just below newfile (2131427562), in the same way that
     * rememberStr and remember are 2131427563 and 2131427564.
     */
    public static final int newfileStr = 2131427561;
    public static final int none = 2131427344;
    public static final int normal = 2131427340;
    public static final int notification_image = 2131427443;
    public static final int notification_text = 2131427445;
    public static final int notification_title_test = 2131427444;
    public static final int open = 2131427503;
    public static final int parentPanel = 2131427402;
    public static final int passwd = 2131427494;
    /**
     * password (2131427441) and passwd (2131427494) are different fields.
     */
    public static final int password = 2131427441;
    public static final int production = 2131427371;
    public static final int progress_circular = 2131427335;
    public static final int progress_horizontal = 2131427336;
    public static final int progstatus = 2131427502;
    public static final int radio = 2131427415;
    public static final int remember = 2131427564;
    public static final int rememberStr = 2131427563;
    public static final int remotePath = 2131427540;
    public static final int sample_content_fragment;
    public static final int sample_main_layout = 2131427436;
    public static final int sandbox = 2131427372;
    public static final int satellite = 2131427367;
    public static final int screen = 2131427350;
    public static final int scrollView = 2131427407;
    public static final int search_badge = 2131427425;
    public static final int search_bar = 2131427424;
    public static final int search_button = 2131427426;
    public static final int search_close_btn = 2131427431;
    public static final int search_edit_frame = 2131427427;
    public static final int search_go_btn = 2131427433;
    public static final int search_mag_icon = 2131427428;
    public static final int search_plate = 2131427429;
    public static final int search_src_text = 2131427430;
    public static final int search_voice_btn = 2131427434;
    public static final int selectDir = 2131427449;
    public static final int selectSelections = 2131427450;
    public static final int select_dialog_listview = 2131427435;
    public static final int selectionDetails = 2131427376;
    public static final int setdefault = 2131427471;
    public static final int settings;
    public static final int settingsButton = 2131427543;
    public static final int settingsStr = 2131427542;
    public static final int settings_layout = 2131427510;
    public static final int settingsstr = 2131427535;
    public static final int shortcut = 2131427414;
    public static final int showCustom = 2131427345;
    public static final int showHome = 2131427346;
    public static final int showTitle = 2131427347;
    public static final int slide = 2131427391;
    public static final int sliding_tabs;
    public static final int speed = 2131427501;
    public static final int speed_gauge = 2131427531;
    public static final int speed_str;
    public static final int split_action_bar = 2131427332;
    public static final int src_atop = 2131427351;
    public static final int src_in = 2131427352;
    public static final int src_over = 2131427353;
    public static final int status_bar_latest_event_content = 2131427546;
    public static final int strict_sandbox = 2131427373;
    public static final int submit_area = 2131427432;
    public static final int tabMode = 2131427341;
    public static final int tabtemp = 2131427569;
    public static final int terrain = 2131427368;
    public static final int test = 2131427374;
    public static final int text = 2131427554;
    public static final int text2 = 2131427552;
    public static final int textSpacerNoButtons = 2131427408;
    public static final int time = 2131427550;
    public static final int title = 2131427401;
    public static final int title_template = 2131427404;
    public static final int topPanel = 2131427403;
    public static final int up = 2131427329;
    public static final int url_str = 2131427570;
    public static final int urlpath;
    public static final int urlpathn = 2131427527;
    public static final int useLogo = 2131427348;
    public static final int username = 2131427493;
    public static final int viewpager;
    public static final int web_layout = 2131427578;
    public static final int web_prog = 2131427577;
    public static final int withText = 2131427358;
    public static final int wrap_content = 2131427338;

    /**
     * Runs once, at class initialization. It must assign every blank final above exactly once, or
     * compilation fails. None of these values is a compile-time constant, so no other class has
     * one copied in when it compiles, and none can be used as a switch case label.
     */
    static
    {
        BROWSE = 2131427514;
        CANCEL = 2131427495;
        DEBUG_TEXT = 2131427523;
        DOWNLOAD_MIDDLE = 2131427516;
        DOWNLOAD_RIGHT = 2131427506;
        FILE_CHECK = 2131427465;
        FILE_DATE = 2131427466;
        FILE_DEBUG = 2131427559;
        FILE_ICON = 2131427457;
        FILE_MODE = 2131427489;
        FILE_NAME = 2131427447;
        FILE_PROGRESS = 2131427458;
        FILE_SIZE = 2131427459;
        FILE_TIME = 2131427460;
        FILE_TYPE = 2131427446;
        LOCAL_PATH = 2131427513;
        OK = 2131427481;
        OPEN = 2131427521;
        PROGRESS = 2131427519;
        SETTINGS = 2131427511;
        SETTINGS_SEGMENTS = 2131427512;
        SETTINGS_SEGMENTS_MIDDLE = 2131427517;
        SETTINGS_SEGMENTS_RIGHT = 2131427507;
        SIZE = 2131427520;
        SPEED = 2131427518;
        TIME = 2131427522;
        URL_PATH = 2131427509;
        browse = 2131427499;
        conns = 2131427534;
        dontshowagain = 2131427479;
        downloadchunksmaxstr = 2131427533;
        gap = 2131427454;
        history_list = 2131427492;
        item_subtitle = 2131427557;
        list = 2131427455;
        localpath = 2131427498;
        main_layout = 2131427490;
        sample_content_fragment = 2131427437;
        settings = 2131427532;
        sliding_tabs = 2131427475;
        speed_str = 2131427558;
        urlpath = 2131427496;
        // viewpager gets 2131427476, one above sliding_tabs at 2131427475.
        viewpager = 2131427476;
    }
}
