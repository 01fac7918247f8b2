package net.pelrolor.apklauncher;

public final class R {
  private R() {}

  public static final class array {
    public static final int com_google_android_gms_fonts_certs = 0x7f030000;
    public static final int com_google_android_gms_fonts_certs_dev = 0x7f030001;
    public static final int com_google_android_gms_fonts_certs_prod = 0x7f030002;
    public static final int preloaded_fonts = 0x7f030003;
    public static final int reply_entries = 0x7f030004;
    public static final int reply_values = 0x7f030005;

    private array() {}
  }
  public static final class attr {
    public static final int multiLineSummary = 0x7f04038e;
    public static final int url = 0x7f040536;

    private attr() {}
  }
  public static final class bool {
    public static final int is_beta_version = 0x7f050003;
    public static final int settings_use_download_size_humanizer = 0x7f050005;
    public static final int settings_use_si_units = 0x7f050006;

    private bool() {}
  }
  public static final class color {
    public static final int black = 0x7f060021;
    public static final int launcher_dark_background = 0x7f06005e;
    public static final int launcher_dark_install_button = 0x7f06005f;
    public static final int launcher_dark_install_progress_bar = 0x7f060060;
    public static final int launcher_dark_primary_text = 0x7f060061;
    public static final int launcher_dark_secondary_text = 0x7f060062;
    public static final int launcher_dark_toolbar = 0x7f060063;
    public static final int white = 0x7f0602f2;

    private color() {}
  }
  public static final class drawable {
    public static final int baseline_arrow_back_24 = 0x7f08007a;
    public static final int baseline_arrow_back_48 = 0x7f08007b;
    public static final int baseline_settings_24 = 0x7f08007c;
    public static final int baseline_stop_circle_24 = 0x7f08007d;
    public static final int bg_default = 0x7f08007e;
    public static final int bg_game_mw = 0x7f08007f;
    public static final int bg_game_mwt = 0x7f080080;
    public static final int empty = 0x7f080090;
    public static final int iarc_12 = 0x7f080091;
    public static final int iarc_16 = 0x7f080092;
    public static final int iarc_18 = 0x7f080093;
    public static final int iarc_3 = 0x7f080094;
    public static final int iarc_7 = 0x7f080095;
    public static final int ic_default = 0x7f08009c;
    public static final int ic_game_mw = 0x7f08009d;
    public static final int ic_game_mwt = 0x7f08009e;
    public static final int ic_launcher_background = 0x7f0800a0;
    public static final int ic_launcher_foreground = 0x7f0800a1;
    public static final int ic_toolbar = 0x7f0800aa;
    public static final int ic_umeng_logo = 0x7f0800ab;
    public static final int pegi_12 = 0x7f0800f4;
    public static final int pegi_16 = 0x7f0800f5;
    public static final int pegi_18 = 0x7f0800f6;
    public static final int pegi_3 = 0x7f0800f7;
    public static final int pegi_7 = 0x7f0800f8;
    public static final int pegi_parental_guidance_recommended = 0x7f0800f9;
    public static final int sc_game_mw_01 = 0x7f0800fb;
    public static final int sc_game_mw_02 = 0x7f0800fc;
    public static final int sc_game_mw_03 = 0x7f0800fd;
    public static final int sc_game_mw_04 = 0x7f0800fe;
    public static final int sc_game_mwt_01 = 0x7f0800ff;
    public static final int sc_game_mwt_02 = 0x7f080100;
    public static final int sc_game_mwt_03 = 0x7f080101;
    public static final int sc_game_mwt_04 = 0x7f080102;
    public static final int sc_game_mwt_05 = 0x7f080103;

    private drawable() {}
  }
  public static final class font {
    public static final int roboto = 0x7f090000;

    private font() {}
  }
  public static final class id {
    public static final int AppCardLayout = 0x7f0a0001;
    public static final int AppDescriptionHeader = 0x7f0a0002;
    public static final int AppDescriptionLayout = 0x7f0a0003;
    public static final int AppDescriptionText = 0x7f0a0004;
    public static final int AppDetailsLayout = 0x7f0a0005;
    public static final int AppHeaderLayout = 0x7f0a0006;
    public static final int AppInfoLayout = 0x7f0a0007;
    public static final int AppNameText = 0x7f0a0008;
    public static final int AppRatingImage = 0x7f0a0009;
    public static final int AppThumbnailLayout = 0x7f0a000a;
    public static final int AppTraitsText = 0x7f0a000b;
    public static final int App_BottomLayout = 0x7f0a000c;
    public static final int App_FrameLayout = 0x7f0a000d;
    public static final int ButtonsLayout = 0x7f0a0011;
    public static final int CopyInformationText = 0x7f0a0014;
    public static final int CopyrightText = 0x7f0a0015;
    public static final int CreatedAtText = 0x7f0a0016;
    public static final int EventsLayout = 0x7f0a0017;
    public static final int FooterLayout = 0x7f0a0019;
    public static final int Icon = 0x7f0a001a;
    public static final int Icon_CardView = 0x7f0a001b;
    public static final int LauncherUpdateLayout = 0x7f0a001c;
    public static final int LauncherUpdateText = 0x7f0a001d;
    public static final int LeftLayout = 0x7f0a001e;
    public static final int LeftLayoutGuideline = 0x7f0a001f;
    public static final int LoadingLayout = 0x7f0a0020;
    public static final int LoadingProgressBar = 0x7f0a0021;
    public static final int LoadingProgressLayout = 0x7f0a0022;
    public static final int LoadingProgressText = 0x7f0a0023;
    public static final int LoadingProgress_Background = 0x7f0a0024;
    public static final int MainButton = 0x7f0a0026;
    public static final int MessageText = 0x7f0a0027;
    public static final int NewsLayout = 0x7f0a0029;
    public static final int NewsfeedHeader = 0x7f0a002a;
    public static final int NewsfeedLayout = 0x7f0a002b;
    public static final int RatingAndTraitsLayout = 0x7f0a002c;
    public static final int ReadText = 0x7f0a002d;
    public static final int RightLayout = 0x7f0a002e;
    public static final int RightLayoutGuideline = 0x7f0a002f;
    public static final int ScreenshotsCarousel = 0x7f0a0037;
    public static final int ScreenshotsHeader = 0x7f0a0038;
    public static final int ScreenshotsLayout = 0x7f0a0039;
    public static final int SettingsButton = 0x7f0a003a;
    public static final int ShowSummaryText = 0x7f0a003b;
    public static final int StopButton = 0x7f0a003c;
    public static final int StopProgressBar = 0x7f0a003d;
    public static final int Thumbnail = 0x7f0a0040;
    public static final int TitleText = 0x7f0a0041;
    public static final int VersionNameText = 0x7f0a0042;
    public static final int VersionPrefixText = 0x7f0a0043;
    public static final int Version_Layout = 0x7f0a0044;
    public static final int appBarLayout = 0x7f0a0088;
    public static final int imageView = 0x7f0a0119;
    public static final int main = 0x7f0a0135;
    public static final int settings = 0x7f0a01d7;
    public static final int textView1 = 0x7f0a0215;
    public static final int textView2 = 0x7f0a0216;
    public static final int textView3 = 0x7f0a0217;
    public static final int textView4 = 0x7f0a0218;
    public static final int textView5 = 0x7f0a0219;
    public static final int toolbar = 0x7f0a0229;
    public static final int webView = 0x7f0a0247;

    private id() {}
  }
  public static final class integer {
    public static final int settings_download_size_decimals = 0x7f0b0045;

    private integer() {}
  }
  public static final class layout {
    public static final int analytic_event_element = 0x7f0d001c;
    public static final int app_card = 0x7f0d001d;
    public static final int app_details_activity = 0x7f0d001e;
    public static final int app_details_buttons = 0x7f0d001f;
    public static final int app_details_header = 0x7f0d0020;
    public static final int app_details_icon_and_name = 0x7f0d0021;
    public static final int app_details_loading = 0x7f0d0022;
    public static final int app_details_rating_and_traits = 0x7f0d0023;
    public static final int app_details_thumbnail = 0x7f0d0024;
    public static final int beta_version_disclaimer_dialog = 0x7f0d0025;
    public static final int developer_activity = 0x7f0d0036;
    public static final int footer = 0x7f0d0038;
    public static final int main_activity = 0x7f0d0041;
    public static final int newsfeed_element = 0x7f0d0070;
    public static final int settings_activity = 0x7f0d008c;
    public static final int umeng_consent_dialog = 0x7f0d008e;
    public static final int webview_activity = 0x7f0d008f;

    private layout() {}
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f0f0000;
    public static final int ic_launcher_background = 0x7f0f0001;
    public static final int ic_launcher_foreground = 0x7f0f0002;
    public static final int ic_launcher_monochrome = 0x7f0f0003;
    public static final int ic_launcher_round = 0x7f0f0004;

    private mipmap() {}
  }
  public static final class raw {
    public static final int app_mw = 0x7f110000;
    public static final int app_mwt = 0x7f110001;
    public static final int project_settings = 0x7f110004;
    public static final int test = 0x7f110005;

    private raw() {}
  }
  public static final class string {
    public static final int app_name = 0x7f12001c;
    public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f120028;
    public static final int copyright = 0x7f12002b;
    public static final int gcm_defaultSenderId = 0x7f120032;
    public static final int google_api_key = 0x7f120033;
    public static final int google_app_id = 0x7f120034;
    public static final int google_crash_reporting_api_key = 0x7f120035;
    public static final int google_storage_bucket = 0x7f120036;
    public static final int locale_activity_app_details = 0x7f12003a;
    public static final int locale_activity_developer = 0x7f12003b;
    public static final int locale_activity_main = 0x7f12003c;
    public static final int locale_activity_settings = 0x7f12003d;
    public static final int locale_agree = 0x7f12003e;
    public static final int locale_app_details_description_header = 0x7f12003f;
    public static final int locale_app_details_newsfeed_header = 0x7f120040;
    public static final int locale_app_details_screenshots_header = 0x7f120041;
    public static final int locale_attention_app_in_progress_message = 0x7f120042;
    public static final int locale_attention_app_in_progress_title = 0x7f120043;
    public static final int locale_attention_internal_mobile_message = 0x7f120044;
    public static final int locale_attention_internet_mobile_title = 0x7f120045;
    public static final int locale_attention_internet_no_message = 0x7f120046;
    public static final int locale_attention_internet_no_title = 0x7f120047;
    public static final int locale_auto_run_app_switch_text = 0x7f120048;
    public static final int locale_beta_version_disclaimer_message = 0x7f120049;
    public static final int locale_beta_version_disclaimer_title = 0x7f12004a;
    public static final int locale_cancel = 0x7f12004b;
    public static final int locale_developer_copy_information_name = 0x7f12004c;
    public static final int locale_developer_show_summary_name = 0x7f12004d;
    public static final int locale_download_app = 0x7f12004e;
    public static final int locale_downloading_in_progress = 0x7f12004f;
    public static final int locale_error_app_to_run_not_found = 0x7f120050;
    public static final int locale_error_download_cancelled = 0x7f120051;
    public static final int locale_error_download_failed = 0x7f120052;
    public static final int locale_error_installation_cancelled = 0x7f120053;
    public static final int locale_error_installation_failed = 0x7f120054;
    public static final int locale_error_installation_failed_conflicted = 0x7f120055;
    public static final int locale_error_installation_failed_conflicted_message = 0x7f120056;
    public static final int locale_error_installation_failed_conflicted_title = 0x7f120057;
    public static final int locale_error_installation_failed_downgrade_detected_message = 0x7f120058;
    public static final int locale_error_installation_failed_downgrade_detected_title = 0x7f120059;
    public static final int locale_error_installation_failed_insufficient_space = 0x7f12005a;
    public static final int locale_error_installation_failed_insufficient_space_message = 0x7f12005b;
    public static final int locale_error_installation_failed_insufficient_space_title = 0x7f12005c;
    public static final int locale_error_installation_unknown_error = 0x7f12005d;
    public static final int locale_error_news_not_available = 0x7f12005e;
    public static final int locale_error_permission_denied = 0x7f12005f;
    public static final int locale_expand_less = 0x7f120060;
    public static final int locale_expand_more = 0x7f120061;
    public static final int locale_expand_read = 0x7f120062;
    public static final int locale_expand_symbols = 0x7f120063;
    public static final int locale_go_to_storage = 0x7f120064;
    public static final int locale_got_it = 0x7f120065;
    public static final int locale_install_app = 0x7f120066;
    public static final int locale_installation_in_progress = 0x7f120067;
    public static final int locale_launcher_new_version_available = 0x7f120068;
    public static final int locale_no = 0x7f120069;
    public static final int locale_notification_install_app_text = 0x7f12006a;
    public static final int locale_notification_install_app_title = 0x7f12006b;
    public static final int locale_notification_run_app_text = 0x7f12006c;
    public static final int locale_notification_run_app_title = 0x7f12006d;
    public static final int locale_notify_cache_cleared = 0x7f12006e;
    public static final int locale_okay = 0x7f12006f;
    public static final int locale_rationale_request_message_id = 0x7f120070;
    public static final int locale_rationale_request_title_id = 0x7f120071;
    public static final int locale_run_app = 0x7f120072;
    public static final int locale_running_in_progress = 0x7f120073;
    public static final int locale_settings_about_developer_summary = 0x7f120074;
    public static final int locale_settings_about_developer_title = 0x7f120075;
    public static final int locale_settings_about_header = 0x7f120076;
    public static final int locale_settings_about_version_summary = 0x7f120077;
    public static final int locale_settings_about_version_title = 0x7f120078;
    public static final int locale_settings_main_auto_updates_off = 0x7f120079;
    public static final int locale_settings_main_auto_updates_on = 0x7f12007a;
    public static final int locale_settings_main_auto_updates_title = 0x7f12007b;
    public static final int locale_settings_main_clear_cache_summary = 0x7f12007c;
    public static final int locale_settings_main_clear_cache_title = 0x7f12007d;
    public static final int locale_settings_main_header = 0x7f12007e;
    public static final int locale_settings_main_umeng_mobile_sdk_consent = 0x7f12007f;
    public static final int locale_settings_main_umeng_mobile_sdk_consent_off = 0x7f120080;
    public static final int locale_settings_main_umeng_mobile_sdk_consent_on = 0x7f120081;
    public static final int locale_settings_main_use_carrier_network_off = 0x7f120082;
    public static final int locale_settings_main_use_carrier_network_on = 0x7f120083;
    public static final int locale_settings_main_use_carrier_network_title = 0x7f120084;
    public static final int locale_settings_urls_beta_version_title = 0x7f120085;
    public static final int locale_settings_urls_contact_support_title = 0x7f120086;
    public static final int locale_settings_urls_header = 0x7f120087;
    public static final int locale_settings_urls_privacy_policy_title = 0x7f120088;
    public static final int locale_settings_urls_terms_of_use_title = 0x7f120089;
    public static final int locale_traits_inapp_purchases = 0x7f12008a;
    public static final int locale_traits_multiplayer = 0x7f12008b;
    public static final int locale_try_again = 0x7f12008c;
    public static final int locale_umeng_mobile_sdk_consent_request_item_1 = 0x7f12008d;
    public static final int locale_umeng_mobile_sdk_consent_request_item_2 = 0x7f12008e;
    public static final int locale_umeng_mobile_sdk_consent_request_item_3 = 0x7f12008f;
    public static final int locale_umeng_mobile_sdk_consent_request_item_4 = 0x7f120090;
    public static final int locale_umeng_mobile_sdk_consent_request_item_5 = 0x7f120091;
    public static final int locale_umeng_mobile_sdk_consent_request_message = 0x7f120092;
    public static final int locale_umeng_mobile_sdk_consent_request_title = 0x7f120093;
    public static final int locale_unknown_app_source_request_message = 0x7f120094;
    public static final int locale_unknown_app_source_request_title = 0x7f120095;
    public static final int locale_update_app = 0x7f120096;
    public static final int locale_verifying_in_progress = 0x7f120097;
    public static final int locale_version_prefix = 0x7f120098;
    public static final int locale_yes = 0x7f120099;
    public static final int notification_channel_main_description = 0x7f1200ff;
    public static final int notification_channel_main_name = 0x7f120100;
    public static final int project_id = 0x7f120107;
    public static final int test_name = 0x7f120110;
    public static final int version_name = 0x7f120113;

    private string() {}
  }
  public static final class style {
    public static final int Base_Theme_PelrolorApkLauncher = 0x7f130059;
    public static final int Theme_PelrolorApkLauncher = 0x7f130249;

    private style() {}
  }
  public static final class styleable {
    public static final int MultilinePreferenceCategory_multiLineSummary = 0;
    public static final int UrlButtonPreference_url = 0;
    public static final int[] MultilinePreferenceCategory = {
      0x7f04038e
    };
    public static final int[] UrlButtonPreference = {
      0x7f040536
    };

    private styleable() {}
  }
  public static final class xml {
    public static final int backup_rules = 0x7f150000;
    public static final int data_extraction_rules = 0x7f150001;
    public static final int provider_paths = 0x7f150003;
    public static final int root_preferences = 0x7f150004;

    private xml() {}
  }
}
