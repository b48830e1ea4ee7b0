package com.talrivan.chiaki;

public final class R
{
	private R(){}
	
	public static final class attr
	{
		private attr(){}
		
		public static int drawableBase = 2130903452;
		public static int drawableHandle = 2130903455;
		public static int drawableIdle = 2130903456;
		public static int drawablePressed = 2130903458;
		public static int handleRadius = 2130903613;
		public static int radius = 2130904020;
	}
	
	public static final class color
	{
		private color(){}
		
		public static int accent = 2131034137;
		public static int control_pressed = 2131034171;
		public static int control_primary = 2131034172;
		public static int floating_action_button_speed_dial_background = 2131034217;
		public static int floating_action_button_speed_dial_tint = 2131034218;
		public static int ic_launcher_background = 2131034223;
		public static int item_delete_background = 2131034224;
		public static int mage_text_input_box_stroke = 2131034660;
		public static int primary = 2131034883;
		public static int primary_dark = 2131034884;
		public static int stream_background = 2131034899;
		public static int stream_material_button_icon_tint = 2131034900;
		public static int stream_overlay_background = 2131034901;
		public static int stream_text = 2131034902;
	}
	
	public static final class dimen
	{
		private dimen(){}
		
		public static int control_analog_stick_handle_radius = 2131099741;
		public static int control_analog_stick_radius = 2131099742;
		public static int control_face_button_padding_to_center = 2131099743;
		public static int control_face_button_padding_to_full = 2131099744;
		public static int control_face_button_padding_to_outside = 2131099745;
		public static int control_face_button_size_full = 2131099746;
		public static int control_face_button_size_half = 2131099747;
		public static int floating_action_button_speed_dial_anim_offset = 2131099802;
	}
	
	public static final class drawable
	{
		private drawable(){}
		
		public static int avd_add_to_close = 2131165311;
		public static int avd_close_to_add = 2131165312;
		public static int control_analog_stick_base = 2131165342;
		public static int control_analog_stick_handle = 2131165343;
		public static int control_button_box = 2131165344;
		public static int control_button_box_pressed = 2131165345;
		public static int control_button_cross = 2131165346;
		public static int control_button_cross_pressed = 2131165347;
		public static int control_button_home = 2131165348;
		public static int control_button_home_pressed = 2131165349;
		public static int control_button_l1 = 2131165350;
		public static int control_button_l1_pressed = 2131165351;
		public static int control_button_l2 = 2131165352;
		public static int control_button_l2_pressed = 2131165353;
		public static int control_button_l3 = 2131165354;
		public static int control_button_l3_pressed = 2131165355;
		public static int control_button_moon = 2131165356;
		public static int control_button_moon_pressed = 2131165357;
		public static int control_button_options = 2131165358;
		public static int control_button_options_pressed = 2131165359;
		public static int control_button_pyramid = 2131165360;
		public static int control_button_pyramid_pressed = 2131165361;
		public static int control_button_r1 = 2131165362;
		public static int control_button_r1_pressed = 2131165363;
		public static int control_button_r2 = 2131165364;
		public static int control_button_r2_pressed = 2131165365;
		public static int control_button_r3 = 2131165366;
		public static int control_button_r3_pressed = 2131165367;
		public static int control_button_share = 2131165368;
		public static int control_button_share_pressed = 2131165369;
		public static int control_dpad_idle = 2131165370;
		public static int control_dpad_left = 2131165371;
		public static int control_dpad_left_up = 2131165372;
		public static int control_touchpad = 2131165373;
		public static int control_touchpad_pressed = 2131165374;
		public static int ic_add = 2131165382;
		public static int ic_add_close = 2131165383;
		public static int ic_add_manual = 2131165384;
		public static int ic_bitrate = 2131165387;
		public static int ic_button_haptic = 2131165388;
		public static int ic_close = 2131165397;
		public static int ic_codec = 2131165398;
		public static int ic_console = 2131165399;
		public static int ic_console_ps5 = 2131165400;
		public static int ic_console_ps5_ready = 2131165401;
		public static int ic_console_ps5_standby = 2131165402;
		public static int ic_console_ready = 2131165403;
		public static int ic_console_simple = 2131165404;
		public static int ic_console_standby = 2131165405;
		public static int ic_delete_row = 2131165406;
		public static int ic_discover_off = 2131165407;
		public static int ic_discover_on = 2131165408;
		public static int ic_discovered_on_secondary = 2131165409;
		public static int ic_display_normal = 2131165410;
		public static int ic_display_stretch = 2131165411;
		public static int ic_display_zoom = 2131165412;
		public static int ic_export = 2131165413;
		public static int ic_fps = 2131165414;
		public static int ic_gamepad = 2131165415;
		public static int ic_host = 2131165416;
		public static int ic_import = 2131165417;
		public static int ic_launcher_foreground = 2131165419;
		public static int ic_log = 2131165420;
		public static int ic_motion = 2131165424;
		public static int ic_overflow = 2131165429;
		public static int ic_pin = 2131165430;
		public static int ic_psn_id = 2131165431;
		public static int ic_regist_console = 2131165432;
		public static int ic_register = 2131165433;
		public static int ic_resolution = 2131165434;
		public static int ic_rumble = 2131165435;
		public static int ic_settings = 2131165437;
		public static int ic_share = 2131165438;
		public static int ic_triangle = 2131165439;
		public static int selector_add_fab = 2131165514;
		public static int shurit_gold_frame = 2131165515;
		public static int shurit_night = 2131165516;
		public static int shurit_ring = 2131165517;
	}
	
	public static final class id
	{
		private id(){}
		
		public static int account = 2131230769;
		public static int action_delete = 2131230782;
		public static int action_discover = 2131230783;
		public static int action_edit = 2131230785;
		public static int action_settings = 2131230792;
		public static int action_wakeup = 2131230794;
		public static int add = 2131230797;
		public static int addManualButton = 2131230798;
		public static int addManualLabelButton = 2131230799;
		public static int appBarLayout = 2131230812;
		public static int aspectRatioLayout = 2131230815;
		public static int bitLine = 2131230828;
		public static int bottomInfoTextView = 2131230831;
		public static int boxButtonView = 2131230836;
		public static int broadcastCheckBox = 2131230837;
		public static int centerGuideline = 2131230845;
		public static int close = 2131230860;
		public static int code = 2131230862;
		public static int connect = 2131230866;
		public static int consoles = 2131230867;
		public static int continueRegist = 2131230873;
		public static int controlsFragment = 2131230875;
		public static int crossButtonView = 2131230880;
		public static int discoveredIndicatorLayout = 2131230905;
		public static int displayModeToggle = 2131230907;
		public static int display_mode_normal_button = 2131230908;
		public static int display_mode_stretch_button = 2131230909;
		public static int display_mode_zoom_button = 2131230910;
		public static int dpadView = 2131230911;
		public static int emptyInfoGroup = 2131230930;
		public static int emptyInfoImageView = 2131230931;
		public static int emptyInfoLayout = 2131230932;
		public static int emptyInfoTextView = 2131230933;
		public static int faceButtonsLayout = 2131230942;
		public static int floatingActionButton = 2131230956;
		public static int floatingActionButtonDial = 2131230957;
		public static int floatingActionButtonDialBackground = 2131230958;
		public static int game5 = 2131230963;
		public static int game6 = 2131230964;
		public static int games = 2131230965;
		public static int hostEditText = 2131230982;
		public static int hostTextInputLayout = 2131230983;
		public static int hostTextView = 2131230984;
		public static int hostsRecyclerView = 2131230985;
		public static int iconImageView = 2131230987;
		public static int idTextView = 2131230991;
		public static int infoTextView = 2131231000;
		public static int l1ButtonView = 2131231008;
		public static int l2ButtonView = 2131231009;
		public static int l3ButtonView = 2131231010;
		public static int leftAnalogStickView = 2131231014;
		public static int license = 2131231017;
		public static int licenseText = 2131231018;
		public static int lockBody = 2131231026;
		public static int lockPrice = 2131231027;
		public static int lockStatus = 2131231028;
		public static int lockTitle = 2131231029;
		public static int logTextView = 2131231030;
		public static int logsRecyclerView = 2131231031;
		public static int mainStreamLayout = 2131231034;
		public static int menuButton = 2131231060;
		public static int moonButtonView = 2131231070;
		public static int nameTextView = 2131231096;
		public static int onScreenControlsSwitch = 2131231118;
		public static int optionsButtonView = 2131231133;
		public static int orderId = 2131231134;
		public static int overlay = 2131231137;
		public static int paid = 2131231140;
		public static int pair = 2131231141;
		public static int pairStatus = 2131231142;
		public static int pinEditText = 2131231154;
		public static int pinHelpAfterTextView = 2131231155;
		public static int pinHelpBeforeTextView = 2131231156;
		public static int pinHelpNavigationTextView = 2131231157;
		public static int pinTextInputLayout = 2131231158;
		public static int planFriends = 2131231159;
		public static int planStandard = 2131231160;
		public static int progressBar = 2131231168;
		public static int ps4VersionGE7RadioButton = 2131231171;
		public static int ps4VersionGE8RadioButton = 2131231172;
		public static int ps4VersionLT7RadioButton = 2131231173;
		public static int ps4VersionRadioGroup = 2131231174;
		public static int ps5RadioButton = 2131231175;
		public static int ps5Steps = 2131231176;
		public static int psButtonView = 2131231177;
		public static int psnAccountIdHelpGroup = 2131231178;
		public static int psnAccountIdHelpTextView = 2131231179;
		public static int psnAccountIdHelpURLTextView = 2131231180;
		public static int psnIdEditText = 2131231181;
		public static int psnIdTextInputLayout = 2131231182;
		public static int pyramidButtonView = 2131231183;
		public static int qr = 2131231184;
		public static int r1ButtonView = 2131231185;
		public static int r2ButtonView = 2131231186;
		public static int r3ButtonView = 2131231187;
		public static int registButton = 2131231192;
		public static int registerButton = 2131231193;
		public static int registerLabelButton = 2131231194;
		public static int registeredHostTextInputLayout = 2131231195;
		public static int registeredHostTextView = 2131231196;
		public static int rightAnalogStickView = 2131231200;
		public static int rootLayout = 2131231204;
		public static int save = 2131231208;
		public static int saveButton = 2131231209;
		public static int server = 2131231235;
		public static int settingsFragment = 2131231236;
		public static int shareButton = 2131231237;
		public static int shareButtonView = 2131231238;
		public static int shareLogButton = 2131231239;
		public static int shuritStatus = 2131231246;
		public static int shuritSubtitle = 2131231247;
		public static int stateIndicatorImageView = 2131231274;
		public static int status = 2131231277;
		public static int summaryTextView = 2131231282;
		public static int surfaceView = 2131231284;
		public static int titleTextView = 2131231319;
		public static int toolbar = 2131231322;
		public static int touchpadOnlyFragment = 2131231326;
		public static int touchpadOnlySwitch = 2131231327;
		public static int touchpadView = 2131231328;
		public static int trialClock = 2131231339;
		public static int updateCheck = 2131231345;
		public static int versionLine = 2131231347;
	}
	
	public static final class layout
	{
		private layout(){}
		
		public static int activity_edit_manual = 2131427356;
		public static int activity_main = 2131427357;
		public static int activity_regist = 2131427358;
		public static int activity_regist_execute = 2131427359;
		public static int activity_settings = 2131427360;
		public static int activity_shurit_account = 2131427361;
		public static int activity_shurit_home = 2131427362;
		public static int activity_shurit_license = 2131427363;
		public static int activity_shurit_lock = 2131427364;
		public static int activity_shurit_pair_help = 2131427365;
		public static int activity_stream = 2131427366;
		public static int dialog_login_pin = 2131427383;
		public static int dropdown_menu_popup_item = 2131427384;
		public static int fragment_controls = 2131427386;
		public static int fragment_settings_logs = 2131427387;
		public static int fragment_settings_registered_hosts = 2131427388;
		public static int fragment_touchpad_only = 2131427389;
		public static int item_display_host = 2131427393;
		public static int item_log_file = 2131427394;
		public static int item_registered_host = 2131427395;
	}
	
	public static final class menu
	{
		private menu(){}
		
		public static int display_host = 2131558400;
		public static int main = 2131558401;
	}
	
	public static final class mipmap
	{
		private mipmap(){}
		
		public static int atv_banner = 2131623936;
		public static int ic_launcher = 2131623937;
		public static int ic_launcher_round = 2131623938;
	}
	
	public static final class string
	{
		private string(){}
		
		public static int action_add_manual = 2131755035;
		public static int action_add_manual_save = 2131755036;
		public static int action_connect_cancel_connect = 2131755037;
		public static int action_connect_immediately = 2131755038;
		public static int action_delete = 2131755039;
		public static int action_discover = 2131755040;
		public static int action_edit = 2131755041;
		public static int action_export_settings = 2131755042;
		public static int action_import_cancel = 2131755043;
		public static int action_import_failed_ack = 2131755044;
		public static int action_import_import = 2131755045;
		public static int action_keep = 2131755046;
		public static int action_login_pin_connect = 2131755047;
		public static int action_quit_session = 2131755048;
		public static int action_reconnect = 2131755049;
		public static int action_regist = 2131755050;
		public static int action_regist_discard = 2131755051;
		public static int action_regist_overwrite = 2131755052;
		public static int action_register = 2131755053;
		public static int action_settings = 2131755054;
		public static int action_share_log = 2131755055;
		public static int action_wakeup = 2131755056;
		public static int add_manual_regist_on_connect = 2131755057;
		public static int alert_message_delete_manual_host = 2131755058;
		public static int alert_message_delete_registered_host = 2131755059;
		public static int alert_message_import = 2131755060;
		public static int alert_message_import_failed = 2131755061;
		public static int alert_message_login_pin_request = 2131755062;
		public static int alert_message_login_pin_request_incorrect = 2131755063;
		public static int alert_message_session_create_error = 2131755064;
		public static int alert_message_session_quit = 2131755065;
		public static int alert_message_standby_wakeup = 2131755066;
		public static int alert_regist_duplicate = 2131755067;
		public static int alert_title_import = 2131755068;
		public static int app_name = 2131755070;
		public static int display_host_app_title_id = 2131755108;
		public static int display_host_host = 2131755109;
		public static int display_host_id_registered = 2131755110;
		public static int display_host_id_unregistered = 2131755111;
		public static int display_hosts_empty_discovery_off_info = 2131755112;
		public static int display_hosts_empty_discovery_on_info = 2131755113;
		public static int entered_host_invalid = 2131755114;
		public static int hint_add_manual_regist_host = 2131755122;
		public static int hint_regist_host = 2131755123;
		public static int hint_regist_pin = 2131755124;
		public static int hint_regist_psn_account_id = 2131755125;
		public static int hint_regist_psn_online_id = 2131755126;
		public static int preferences_bitrate_auto = 2131755236;
		public static int preferences_bitrate_key = 2131755237;
		public static int preferences_bitrate_title = 2131755238;
		public static int preferences_button_haptic_enabled_key = 2131755239;
		public static int preferences_button_haptic_enabled_summary = 2131755240;
		public static int preferences_button_haptic_enabled_title = 2131755241;
		public static int preferences_category_title_export = 2131755242;
		public static int preferences_category_title_general = 2131755243;
		public static int preferences_category_title_stream = 2131755244;
		public static int preferences_codec_key = 2131755245;
		public static int preferences_codec_title = 2131755246;
		public static int preferences_codec_title_h264 = 2131755247;
		public static int preferences_codec_title_h265 = 2131755248;
		public static int preferences_discovery_enabled_key = 2131755249;
		public static int preferences_export_settings_key = 2131755250;
		public static int preferences_export_settings_summary = 2131755251;
		public static int preferences_export_settings_title = 2131755252;
		public static int preferences_fps_key = 2131755253;
		public static int preferences_fps_title = 2131755254;
		public static int preferences_fps_title_30 = 2131755255;
		public static int preferences_fps_title_60 = 2131755256;
		public static int preferences_import_settings_key = 2131755257;
		public static int preferences_import_settings_summary = 2131755258;
		public static int preferences_import_settings_title = 2131755259;
		public static int preferences_log_verbose_key = 2131755260;
		public static int preferences_log_verbose_summary = 2131755261;
		public static int preferences_log_verbose_title = 2131755262;
		public static int preferences_logs_summary = 2131755263;
		public static int preferences_logs_title = 2131755264;
		public static int preferences_motion_enabled_key = 2131755265;
		public static int preferences_motion_enabled_summary = 2131755266;
		public static int preferences_motion_enabled_title = 2131755267;
		public static int preferences_on_screen_controls_enabled_key = 2131755268;
		public static int preferences_registered_hosts_summary = 2131755269;
		public static int preferences_registered_hosts_title = 2131755270;
		public static int preferences_resolution_key = 2131755271;
		public static int preferences_resolution_title = 2131755272;
		public static int preferences_resolution_title_1080p = 2131755273;
		public static int preferences_resolution_title_360p = 2131755274;
		public static int preferences_resolution_title_540p = 2131755275;
		public static int preferences_resolution_title_720p = 2131755276;
		public static int preferences_rumble_enabled_key = 2131755277;
		public static int preferences_rumble_enabled_summary = 2131755278;
		public static int preferences_rumble_enabled_title = 2131755279;
		public static int preferences_swap_cross_moon_key = 2131755280;
		public static int preferences_swap_cross_moon_summary = 2131755281;
		public static int preferences_swap_cross_moon_title = 2131755282;
		public static int preferences_touchpad_only_enabled_key = 2131755283;
		public static int regist_broadcast = 2131755284;
		public static int regist_info_failed = 2131755285;
		public static int regist_info_success = 2131755286;
		public static int regist_option_ps4_ge_7 = 2131755287;
		public static int regist_option_ps4_ge_8 = 2131755288;
		public static int regist_option_ps4_lt_7 = 2131755289;
		public static int regist_option_ps5 = 2131755290;
		public static int regist_pin_instructions_after = 2131755291;
		public static int regist_pin_instructions_ps4_before = 2131755292;
		public static int regist_pin_instructions_ps4_navigation = 2131755293;
		public static int regist_pin_instructions_ps5_before = 2131755294;
		public static int regist_pin_instructions_ps5_navigation = 2131755295;
		public static int regist_pin_invalid = 2131755296;
		public static int regist_psn_account_id_help = 2131755297;
		public static int regist_psn_account_id_help_url = 2131755298;
		public static int regist_psn_account_id_invalid = 2131755299;
		public static int regist_psn_online_id_invalid = 2131755300;
		public static int registered_hosts_empty_info = 2131755301;
		public static int session_logs_empty_info = 2131755306;
		public static int shurit_api_base = 2131755307;
		public static int shurit_commit = 2131755308;
		public static int shurit_source_url = 2131755309;
		public static int stream_on_screen_controls = 2131755313;
		public static int stream_touchpad_only = 2131755314;
		public static int title_edit_manual = 2131755316;
		public static int title_main = 2131755317;
		public static int title_regist = 2131755318;
		public static int title_settings = 2131755319;
	}
	
	public static final class style
	{
		private style(){}
		
		public static int AppTheme = 2131820555;
		public static int AppTheme_AlertDialog = 2131820556;
		public static int AppTheme_AlertDialog_Button = 2131820557;
		public static int AppTheme_AlertDialog_NonMaterial = 2131820558;
		public static int AppTheme_FloatingActionButtonSpeedDial = 2131820559;
		public static int AppTheme_Toolbar = 2131820560;
		public static int MageTheme = 2131820841;
		public static int MageTheme_Button = 2131820842;
		public static int MageTheme_TextAppearanceButton = 2131820843;
		public static int MageTheme_TextAppearanceHeadline1 = 2131820844;
		public static int MageTheme_TextInputStyle = 2131820845;
		public static int MageTheme_TextInputStyle_ExposedDropdownMenu = 2131820846;
		public static int MageTheme_Translucent = 2131820847;
		public static int StreamTheme = 2131820992;
	}
	
	public static final class styleable
	{
		private styleable(){}
		
		public static int[] AnalogStickView = new int[]
		{
			2130903452/*drawableBase*/, 2130903455/*drawableHandle*/, 2130903613/*handleRadius*/, 2130904020/*radius*/
		};
		public static int AnalogStickView_drawableBase = 0;
		public static int AnalogStickView_drawableHandle = 1;
		public static int AnalogStickView_handleRadius = 2;
		public static int AnalogStickView_radius = 3;
		public static int[] ButtonView = new int[]
		{
			2130903456/*drawableIdle*/, 2130903458/*drawablePressed*/
		};
		public static int ButtonView_drawableIdle = 0;
		public static int ButtonView_drawablePressed = 1;
		public static int[] TouchpadView = new int[]
		{
			2130903456/*drawableIdle*/, 2130903458/*drawablePressed*/
		};
		public static int TouchpadView_drawableIdle = 0;
		public static int TouchpadView_drawablePressed = 1;
	}
	
	public static final class xml
	{
		private xml(){}
		
		public static int filepaths = 2131951616;
		public static int preferences = 2131951617;
	}
}
