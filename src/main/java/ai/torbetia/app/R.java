package ai.torbetia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034183;
    public static int torbetia_widget_ink = 2131034218;
    public static int torbetia_widget_surface = 2131034219;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165301;
    public static int ic_launcher_foreground = 2131165302;
    public static int ic_stat_torbetia = 2131165303;
    public static int splash = 2131165318;
    public static int torbetia_widget_add = 2131165319;
    public static int torbetia_widget_background = 2131165320;
    public static int torbetia_widget_calendar = 2131165321;
    public static int torbetia_widget_inbox = 2131165322;
    public static int torbetia_widget_meetings = 2131165323;
    public static int torbetia_widget_quick = 2131165324;
    public static int torbetia_widget_tile = 2131165325;
    public static int torbetia_widget_today = 2131165326;

    private drawable() {}
  }

  public static final class id {
    public static int widget_action_one = 2131230928;
    public static int widget_action_one_icon = 2131230929;
    public static int widget_action_one_label = 2131230930;
    public static int widget_action_three = 2131230931;
    public static int widget_action_three_icon = 2131230932;
    public static int widget_action_three_label = 2131230933;
    public static int widget_action_two = 2131230934;
    public static int widget_action_two_icon = 2131230935;
    public static int widget_action_two_label = 2131230936;
    public static int widget_backdrop = 2131230937;
    public static int widget_detail = 2131230938;
    public static int widget_label = 2131230939;
    public static int widget_mark = 2131230940;
    public static int widget_metrics = 2131230941;
    public static int widget_primary = 2131230942;
    public static int widget_root = 2131230943;
    public static int widget_secondary = 2131230944;
    public static int widget_secondary_label = 2131230945;
    public static int widget_secondary_value = 2131230946;
    public static int widget_title = 2131230947;
    public static int widget_updated = 2131230948;
    public static int widget_value = 2131230949;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int torbetia_widget = 2131427375;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }

  public static final class string {
    public static int active_calls = 2131623963;
    public static int app_name = 2131623965;
    public static int call_in_progress = 2131623966;
    public static int custom_url_scheme = 2131623996;
    public static int file_saved_downloads = 2131624001;
    public static int gcm_defaultSenderId = 2131624002;
    public static int google_api_key = 2131624003;
    public static int google_app_id = 2131624004;
    public static int google_crash_reporting_api_key = 2131624005;
    public static int google_storage_bucket = 2131624006;
    public static int incoming_call = 2131624007;
    public static int incoming_calls = 2131624008;
    public static int media_permission_message = 2131624009;
    public static int media_permission_title = 2131624010;
    public static int open_settings = 2131624012;
    public static int package_name = 2131624013;
    public static int project_id = 2131624014;
    public static int shortcut_voice_call = 2131624016;
    public static int title_activity_main = 2131624018;
    public static int transfer_active = 2131624019;
    public static int transfer_channel = 2131624020;
    public static int update_error = 2131624021;
    public static int update_install = 2131624022;
    public static int update_install_prompt = 2131624023;
    public static int update_later = 2131624024;
    public static int update_permission = 2131624025;
    public static int update_ready = 2131624026;
    public static int widget_inbox = 2131624027;
    public static int widget_inbox_description = 2131624028;
    public static int widget_meetings = 2131624029;
    public static int widget_meetings_description = 2131624030;
    public static int widget_quick = 2131624031;
    public static int widget_quick_description = 2131624032;
    public static int widget_refresh = 2131624033;
    public static int widget_today = 2131624034;
    public static int widget_today_description = 2131624035;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int TorbetiaWidgetAction = 2131689670;
    public static int TorbetiaWidgetKey = 2131689671;
    public static int TorbetiaWidgetKeyIcon = 2131689672;
    public static int TorbetiaWidgetText = 2131689673;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131820544;
    public static int data_extraction_rules = 2131820545;
    public static int file_paths = 2131820546;
    public static int shortcuts = 2131820548;
    public static int widget_inbox = 2131820549;
    public static int widget_meetings = 2131820550;
    public static int widget_quick = 2131820551;
    public static int widget_today = 2131820552;

    private xml() {}
  }
}
