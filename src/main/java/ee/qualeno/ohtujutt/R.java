package ee.qualeno.ohtujutt;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f060021;
        public static final int dark_background = 0x7f06003f;
        public static final int ic_launcher_background = 0x7f060077;
        public static final int image_placeholder = 0x7f060078;
        public static final int light_background = 0x7f060079;
        public static final int main_alpha50_text = 0x7f06022d;
        public static final int main_alpha75_text = 0x7f06022e;
        public static final int main_background = 0x7f06022f;
        public static final int main_text = 0x7f060230;
        public static final int main_text_button = 0x7f060231;
        public static final int purple_200 = 0x7f060319;
        public static final int purple_500 = 0x7f06031a;
        public static final int purple_700 = 0x7f06031b;
        public static final int slider_tint = 0x7f060322;
        public static final int slider_track = 0x7f060323;
        public static final int teal_200 = 0x7f06032a;
        public static final int teal_700 = 0x7f06032b;
        public static final int white = 0x7f06032e;

        private color() {}
    }
    public static final class dimen {
        public static final int button_default_height = 0x7f070054;
        public static final int button_large_height = 0x7f070055;
        public static final int content_action_height = 0x7f070061;
        public static final int downloads_item_default_height = 0x7f070095;
        public static final int edittext_default_height = 0x7f070096;
        public static final int edittext_left_padding = 0x7f070097;
        public static final int favorites_item_default_height = 0x7f0700be;
        public static final int font_size_big = 0x7f0700bf;
        public static final int font_size_default = 0x7f0700c0;
        public static final int font_size_heading1 = 0x7f0700c1;
        public static final int font_size_heading3 = 0x7f0700c2;
        public static final int font_size_small = 0x7f0700c3;
        public static final int history_item_default_height = 0x7f0700cb;
        public static final int home_logo_height = 0x7f0700cc;
        public static final int home_section_space = 0x7f0700cd;
        public static final int imageview_small_corner_radius = 0x7f0700ce;
        public static final int navigation_action_padding = 0x7f070341;
        public static final int navigation_back_padding = 0x7f070342;
        public static final int navigation_top_padding = 0x7f070343;
        public static final int player_bar_height = 0x7f070353;
        public static final int player_bar_image = 0x7f070354;
        public static final int player_bar_playPause = 0x7f070355;
        public static final int player_button_size = 0x7f070356;
        public static final int player_side_margin = 0x7f070357;
        public static final int player_top_margin = 0x7f070358;
        public static final int primary_horizontal_padding = 0x7f070360;
        public static final int primary_horizontal_padding_half = 0x7f070361;
        public static final int primary_vertical_padding = 0x7f070362;
        public static final int primary_vertical_padding_double = 0x7f070363;
        public static final int profile_bottom_padding = 0x7f070364;
        public static final int profile_row_height = 0x7f070365;
        public static final int profile_top_padding = 0x7f070366;
        public static final int search_section_bottom_padding = 0x7f070367;
        public static final int search_section_space = 0x7f070368;
        public static final int search_section_top_padding = 0x7f070369;
        public static final int section_item_default_height = 0x7f07036a;
        public static final int source_icon_size = 0x7f07036c;
        public static final int source_row_padding = 0x7f07036d;

        private dimen() {}
    }
    public static final class drawable {
        public static final int bg_button_circular = 0x7f08007d;
        public static final int bg_edittext = 0x7f08007e;
        public static final int bg_gradient_dark = 0x7f08007f;
        public static final int bg_gradient_light = 0x7f080080;
        public static final int ic_back = 0x7f0800f6;
        public static final int ic_checkmark = 0x7f0800fd;
        public static final int ic_chevron = 0x7f0800fe;
        public static final int ic_close = 0x7f080101;
        public static final int ic_cross = 0x7f080102;
        public static final int ic_download = 0x7f080103;
        public static final int ic_favorite = 0x7f080104;
        public static final int ic_favorite_small = 0x7f080105;
        public static final int ic_home_active = 0x7f080106;
        public static final int ic_home_inactive = 0x7f080107;
        public static final int ic_info = 0x7f080108;
        public static final int ic_info_large = 0x7f080109;
        public static final int ic_notification_next = 0x7f080112;
        public static final int ic_notification_next_disabled = 0x7f080113;
        public static final int ic_notification_pause = 0x7f080114;
        public static final int ic_notification_play = 0x7f080115;
        public static final int ic_notification_previous = 0x7f080116;
        public static final int ic_notification_previous_disabled = 0x7f080117;
        public static final int ic_pause = 0x7f080118;
        public static final int ic_play = 0x7f080119;
        public static final int ic_profile_active = 0x7f08011a;
        public static final int ic_profile_inactive = 0x7f08011b;
        public static final int ic_search_active = 0x7f08011c;
        public static final int ic_search_inactive = 0x7f08011e;
        public static final int ic_skazki = 0x7f08011f;
        public static final int ic_skip_backward = 0x7f080120;
        public static final int ic_skip_forward = 0x7f080121;
        public static final int ic_speed_05 = 0x7f080122;
        public static final int ic_speed_10 = 0x7f080123;
        public static final int ic_speed_15 = 0x7f080124;
        public static final int ic_speed_20 = 0x7f080125;
        public static final int ic_star = 0x7f080126;
        public static final int ic_unfavorite = 0x7f080127;
        public static final int ic_unfavorite_small = 0x7f080128;
        public static final int ic_vikerraadio = 0x7f080129;
        public static final int media3_notification_small_icon = 0x7f08018a;

        private drawable() {}
    }
    public static final class id {
        public static final int CategoryFragment = 0x7f0a0004;
        public static final int ContentFragment = 0x7f0a0005;
        public static final int DownloadsFragment = 0x7f0a0006;
        public static final int FavoritesFragment = 0x7f0a0008;
        public static final int HistoryFragment = 0x7f0a0009;
        public static final int HomeFragment = 0x7f0a000a;
        public static final int ProfileFragment = 0x7f0a000d;
        public static final int ProgressConfirmFragment = 0x7f0a000e;
        public static final int SearchFragment = 0x7f0a0014;
        public static final int action_category_to_content = 0x7f0a0044;
        public static final int action_category_to_home = 0x7f0a0045;
        public static final int action_confirm_to_content = 0x7f0a0046;
        public static final int action_confirm_to_downloads = 0x7f0a0047;
        public static final int action_confirm_to_history = 0x7f0a0048;
        public static final int action_content_to_confirm = 0x7f0a004a;
        public static final int action_content_to_content = 0x7f0a004b;
        public static final int action_content_to_favorites = 0x7f0a004c;
        public static final int action_content_to_history = 0x7f0a004d;
        public static final int action_content_to_home = 0x7f0a004e;
        public static final int action_content_to_search = 0x7f0a004f;
        public static final int action_downloads_to_confirm = 0x7f0a0052;
        public static final int action_downloads_to_profile = 0x7f0a0053;
        public static final int action_favorites_to_content = 0x7f0a0054;
        public static final int action_favorites_to_profile = 0x7f0a0055;
        public static final int action_history_to_content = 0x7f0a0056;
        public static final int action_history_to_profile = 0x7f0a0057;
        public static final int action_home_to_category = 0x7f0a0058;
        public static final int action_home_to_content = 0x7f0a0059;
        public static final int action_profile_to_downloads = 0x7f0a0060;
        public static final int action_profile_to_favorites = 0x7f0a0061;
        public static final int action_profile_to_history = 0x7f0a0062;
        public static final int action_search_to_content = 0x7f0a0063;
        public static final int autoplayInfo = 0x7f0a007b;
        public static final int autoplaySlider = 0x7f0a007c;
        public static final int button_action = 0x7f0a008e;
        public static final int button_back = 0x7f0a008f;
        public static final int button_dismiss = 0x7f0a0090;
        public static final int button_download = 0x7f0a0091;
        public static final int button_estonian = 0x7f0a0092;
        public static final int button_expand = 0x7f0a0093;
        public static final int button_favorite = 0x7f0a0094;
        public static final int button_info = 0x7f0a0095;
        public static final int button_language = 0x7f0a0096;
        public static final int button_next = 0x7f0a0097;
        public static final int button_playNext = 0x7f0a0098;
        public static final int button_playPause = 0x7f0a0099;
        public static final int button_previous = 0x7f0a009a;
        public static final int button_remove = 0x7f0a009b;
        public static final int button_retry = 0x7f0a009c;
        public static final int button_russian = 0x7f0a009d;
        public static final int button_toggleFavorite = 0x7f0a009e;
        public static final int button_toggleSpeed = 0x7f0a009f;
        public static final int button_viewAll = 0x7f0a00a0;
        public static final int cardview_image = 0x7f0a00a6;
        public static final int divider = 0x7f0a00df;
        public static final int edittext_search = 0x7f0a00f0;
        public static final int fragment_content_main = 0x7f0a0140;
        public static final int fragment_player_bar = 0x7f0a0141;
        public static final int imageview = 0x7f0a015b;
        public static final int label = 0x7f0a0167;
        public static final int layout_card = 0x7f0a016a;
        public static final int layout_error = 0x7f0a016b;
        public static final int layout_navigation = 0x7f0a016c;
        public static final int layout_nextBar = 0x7f0a016d;
        public static final int layout_text = 0x7f0a016e;
        public static final int nav_graph = 0x7f0a01b9;
        public static final int progressbar = 0x7f0a01fa;
        public static final int recyclerview = 0x7f0a01ff;
        public static final int recyclerview_data = 0x7f0a0200;
        public static final int recyclerview_tags = 0x7f0a0201;
        public static final int separator = 0x7f0a0224;
        public static final int slider_playback = 0x7f0a022f;
        public static final int space_tablayout = 0x7f0a0237;
        public static final int swiper = 0x7f0a0253;
        public static final int tablayout = 0x7f0a0256;
        public static final int textview_description = 0x7f0a0275;
        public static final int textview_detail = 0x7f0a0276;
        public static final int textview_duration = 0x7f0a0277;
        public static final int textview_info = 0x7f0a0278;
        public static final int textview_name = 0x7f0a0279;
        public static final int textview_nextDescription = 0x7f0a027a;
        public static final int textview_nextTitle = 0x7f0a027b;
        public static final int textview_no_data = 0x7f0a027c;
        public static final int textview_position = 0x7f0a027d;
        public static final int textview_progress = 0x7f0a027e;
        public static final int textview_subtitle = 0x7f0a027f;
        public static final int textview_title = 0x7f0a0280;
        public static final int textview_title1 = 0x7f0a0281;
        public static final int textview_title2 = 0x7f0a0282;
        public static final int toolbar = 0x7f0a0288;
        public static final int viewpager = 0x7f0a02a4;

        private id() {}
    }
    public static final class layout {
        public static final int activity_main = 0x7f0d001c;
        public static final int activity_side = 0x7f0d001d;
        public static final int fragment_category = 0x7f0d003c;
        public static final int fragment_content = 0x7f0d003d;
        public static final int fragment_downloads = 0x7f0d003e;
        public static final int fragment_favorites = 0x7f0d003f;
        public static final int fragment_history = 0x7f0d0040;
        public static final int fragment_home = 0x7f0d0041;
        public static final int fragment_info = 0x7f0d0042;
        public static final int fragment_player = 0x7f0d0043;
        public static final int fragment_player_bar = 0x7f0d0044;
        public static final int fragment_profile = 0x7f0d0045;
        public static final int fragment_search = 0x7f0d0046;
        public static final int fragment_source = 0x7f0d0047;
        public static final int item_category_header = 0x7f0d004b;
        public static final int item_category_item = 0x7f0d004c;
        public static final int item_content_actions = 0x7f0d004d;
        public static final int item_content_header = 0x7f0d004e;
        public static final int item_content_item = 0x7f0d004f;
        public static final int item_content_related = 0x7f0d0050;
        public static final int item_content_seasons = 0x7f0d0051;
        public static final int item_download = 0x7f0d0052;
        public static final int item_favorite = 0x7f0d0053;
        public static final int item_history = 0x7f0d0054;
        public static final int item_home_featured = 0x7f0d0055;
        public static final int item_home_logo = 0x7f0d0056;
        public static final int item_home_portrait = 0x7f0d0057;
        public static final int item_home_progress = 0x7f0d0058;
        public static final int item_home_section = 0x7f0d0059;
        public static final int item_home_square = 0x7f0d005a;
        public static final int item_profile = 0x7f0d005b;
        public static final int item_search_header = 0x7f0d005c;
        public static final int item_search_item = 0x7f0d005d;
        public static final int item_search_space = 0x7f0d005e;
        public static final int item_tag = 0x7f0d005f;

        private layout() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_foreground = 0x7f0f0001;
        public static final int ic_launcher_round = 0x7f0f0002;

        private mipmap() {}
    }
    public static final class navigation {
        public static final int graph_home = 0x7f100000;
        public static final int graph_profile = 0x7f100001;
        public static final int graph_search = 0x7f100002;

        private navigation() {}
    }
    public static final class raw {
        public static final int silence = 0x7f120000;

        private raw() {}
    }
    public static final class string {
        public static final int app_name = 0x7f13001c;
        public static final int content_action_addFavorite = 0x7f130041;
        public static final int content_action_moreInfo = 0x7f130042;
        public static final int content_action_removeFavorite = 0x7f130043;
        public static final int content_action_retry = 0x7f130044;
        public static final int content_confirmResume_action_cancel = 0x7f130045;
        public static final int content_confirmResume_action_progress = 0x7f130046;
        public static final int content_confirmResume_action_start = 0x7f130047;
        public static final int content_confirmResume_message = 0x7f130048;
        public static final int content_confirmResume_title = 0x7f130049;
        public static final int content_format_episode = 0x7f13004a;
        public static final int content_format_resume = 0x7f13004b;
        public static final int content_format_season = 0x7f13004c;
        public static final int content_label_error = 0x7f13004d;
        public static final int content_label_finished = 0x7f13004e;
        public static final int content_label_loading = 0x7f13004f;
        public static final int content_label_next = 0x7f130050;
        public static final int content_label_progress = 0x7f130051;
        public static final int content_label_related = 0x7f130052;
        public static final int downloads_format_episode = 0x7f130057;
        public static final int downloads_label_empty = 0x7f130058;
        public static final int downloads_title = 0x7f130059;
        public static final int error_opening_privacy_link = 0x7f13006d;
        public static final int favorites_label_empty = 0x7f1300a9;
        public static final int favorites_title = 0x7f1300aa;
        public static final int history_label_empty = 0x7f1300ad;
        public static final int history_title = 0x7f1300ae;
        public static final int home_action_retry = 0x7f1300af;
        public static final int home_action_viewAll = 0x7f1300b0;
        public static final int home_label_error = 0x7f1300b1;
        public static final int home_label_loading = 0x7f1300b2;
        public static final int info_title = 0x7f1300b4;
        public static final int language = 0x7f1300b6;
        public static final int notification_action_next = 0x7f130127;
        public static final int notification_action_pause = 0x7f130128;
        public static final int notification_action_play = 0x7f130129;
        public static final int notification_action_previous = 0x7f13012a;
        public static final int notification_channel_name = 0x7f13012b;
        public static final int notification_error_no_content = 0x7f13012c;
        public static final int notification_error_open_app = 0x7f13012d;
        public static final int notification_loading_artist = 0x7f13012e;
        public static final int notification_loading_title = 0x7f13012f;
        public static final int player_bar_image_description = 0x7f130140;
        public static final int player_format_episode = 0x7f130141;
        public static final int privacy_link = 0x7f130143;
        public static final int privacy_message = 0x7f130144;
        public static final int privacy_neutral = 0x7f130145;
        public static final int privacy_ok = 0x7f130146;
        public static final int privacy_title = 0x7f130147;
        public static final int profile_action_downloads = 0x7f130148;
        public static final int profile_action_favorites = 0x7f130149;
        public static final int profile_action_resume = 0x7f13014a;
        public static final int profile_autoplay_limit = 0x7f13014b;
        public static final int profile_format_info = 0x7f13014c;
        public static final int profile_title = 0x7f13014d;
        public static final int search_label_categories = 0x7f130155;
        public static final int search_label_results = 0x7f130156;
        public static final int search_placeholder_search = 0x7f130158;
        public static final int source_action_estonian = 0x7f13015e;
        public static final int source_action_russian = 0x7f13015f;
        public static final int source_label_estonian = 0x7f130160;
        public static final int source_label_russian = 0x7f130161;

        private string() {}
    }
    public static final class style {
        public static final int CustomSliderStyle = 0x7f140123;
        public static final int TextAppearance_Ohtujutt_Big = 0x7f14024e;
        public static final int TextAppearance_Ohtujutt_Default = 0x7f14024f;
        public static final int TextAppearance_Ohtujutt_Heading1 = 0x7f140250;
        public static final int TextAppearance_Ohtujutt_Heading3 = 0x7f140251;
        public static final int ThemeOverlay_Ohtujutt_TabLayout = 0x7f140337;
        public static final int Theme_Ohtujutt = 0x7f1402bf;
        public static final int Theme_Ohtujutt_AlertDialog = 0x7f1402c0;
        public static final int Theme_Ohtujutt_AppBarOverlay = 0x7f1402c1;
        public static final int Theme_Ohtujutt_NoActionBar = 0x7f1402c2;
        public static final int Theme_Ohtujutt_PopupOverlay = 0x7f1402c3;
        public static final int Theme_Õhtujutt = 0x7f1402c4;
        public static final int Widget_Ohtujutt_Button_Default = 0x7f1404b7;
        public static final int Widget_Ohtujutt_Button_Large = 0x7f1404b8;
        public static final int Widget_Ohtujutt_Button_Outline = 0x7f1404b9;
        public static final int Widget_Ohtujutt_Button_Tag = 0x7f1404ba;
        public static final int Widget_Ohtujutt_Button_Text = 0x7f1404bb;
        public static final int Widget_Ohtujutt_Button_Text_Action = 0x7f1404bc;
        public static final int Widget_Ohtujutt_EditText_Default = 0x7f1404bd;
        public static final int Widget_Ohtujutt_ProgressBar = 0x7f1404be;
        public static final int Widget_Ohtujutt_Slider = 0x7f1404bf;
        public static final int Widget_Ohtujutt_TabLayout = 0x7f1404c0;

        private style() {}
    }
    public static final class xml {
        public static final int backup_rules = 0x7f160000;
        public static final int data_extraction_rules = 0x7f160001;

        private xml() {}
    }
}
