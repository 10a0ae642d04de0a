package dev.hockey.test;

public final class R {
	private R() {}

	public static final class drawable {
		public static int banner = 0x7f050000;
		public static int exo_styled_controls_audiotrack = 0x7f05003a;
		public static int exo_styled_controls_check = 0x7f05003b;
		public static int exo_styled_controls_fastforward = 0x7f05003c;
		public static int exo_styled_controls_fullscreen_enter = 0x7f05003d;
		public static int exo_styled_controls_fullscreen_exit = 0x7f05003e;
		public static int exo_styled_controls_next = 0x7f05003f;
		public static int exo_styled_controls_overflow_hide = 0x7f050040;
		public static int exo_styled_controls_overflow_show = 0x7f050041;
		public static int exo_styled_controls_pause = 0x7f050042;
		public static int exo_styled_controls_play = 0x7f050043;
		public static int exo_styled_controls_previous = 0x7f050044;
		public static int exo_styled_controls_repeat_all = 0x7f050045;
		public static int exo_styled_controls_repeat_off = 0x7f050046;
		public static int exo_styled_controls_repeat_one = 0x7f050047;
		public static int exo_styled_controls_rewind = 0x7f050048;
		public static int exo_styled_controls_settings = 0x7f050049;
		public static int exo_styled_controls_shuffle_off = 0x7f05004a;
		public static int exo_styled_controls_shuffle_on = 0x7f05004b;
		public static int exo_styled_controls_simple_fastforward = 0x7f05004c;
		public static int exo_styled_controls_simple_rewind = 0x7f05004d;
		public static int exo_styled_controls_speed = 0x7f05004e;
		public static int exo_styled_controls_subtitle_off = 0x7f05004f;
		public static int exo_styled_controls_subtitle_on = 0x7f050050;
		public static int fa_arrow_down = 0x7f050052;
		public static int fa_arrow_left = 0x7f050053;
		public static int fa_arrow_right = 0x7f050054;
		public static int fa_arrow_up = 0x7f050055;
		public static int fa_backward = 0x7f050056;
		public static int fa_backward_step = 0x7f050057;
		public static int fa_check = 0x7f050058;
		public static int fa_chevron_left = 0x7f050059;
		public static int fa_chevron_right = 0x7f05005a;
		public static int fa_closed_captioning = 0x7f05005b;
		public static int fa_compress = 0x7f05005c;
		public static int fa_expand = 0x7f05005d;
		public static int fa_forward = 0x7f05005e;
		public static int fa_forward_step = 0x7f05005f;
		public static int fa_gauge_high = 0x7f050060;
		public static int fa_gear = 0x7f050061;
		public static int fa_headphones = 0x7f050062;
		public static int fa_hockey_puck = 0x7f050063;
		public static int fa_pause = 0x7f050064;
		public static int fa_play = 0x7f050065;
		public static int fa_repeat = 0x7f050066;
		public static int fa_rotate_right = 0x7f050067;
		public static int fa_shuffle = 0x7f050068;
		public static int fa_volume_high = 0x7f050069;
		public static int fa_volume_xmark = 0x7f05006a;
		public static int fa_xmark = 0x7f05006b;
		public static int icon = 0x7f050072;

		private drawable() {}
	}

	public static final class id {
		public static int auto_feed_button = 0x7f070029;
		public static int away_team_stats = 0x7f07002a;
		public static int error_logs_button = 0x7f070031;
		public static int feed_loading = 0x7f070064;
		public static int feed_priority = 0x7f070065;
		public static int first_error_notice = 0x7f070067;
		public static int first_manual_feed = 0x7f070068;
		public static int game_start_time = 0x7f07006d;
		public static int games_button = 0x7f07006e;
		public static int games_scroll = 0x7f07006f;
		public static int home_team_stats = 0x7f070071;
		public static int last_updated = 0x7f070078;
		public static int logs_clear = 0x7f07007b;
		public static int logs_close = 0x7f07007c;
		public static int logs_detail_back = 0x7f07007d;
		public static int logs_detail_text = 0x7f07007e;
		public static int logs_empty = 0x7f07007f;
		public static int logs_refresh = 0x7f070080;
		public static int main_loading = 0x7f070081;
		public static int refresh_button = 0x7f07008b;
		public static int scale_apply = 0x7f07008f;
		public static int scale_cancel = 0x7f070090;
		public static int scale_slider = 0x7f070091;
		public static int scale_value = 0x7f070092;
		public static int settings_button = 0x7f070093;
		public static int update_cancel = 0x7f0700a8;
		public static int update_check = 0x7f0700a9;
		public static int update_install = 0x7f0700aa;
		public static int update_notes = 0x7f0700ab;
		public static int update_notice = 0x7f0700ac;
		public static int update_status = 0x7f0700ad;
		public static int updates_button = 0x7f0700ae;
		public static int updates_close = 0x7f0700af;

		private id() {}
	}

	public static final class style {
		public static int AppTheme = 0x7f0c0000;

		private style() {}
	}

	public static final class xml {
		public static int update_paths = 0x7f0e0000;

		private xml() {}
	}
}
