package com.caltano.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        public static int back_again_to_exit = 2131558429;
        public static int no_stream = 2131558464;
        public static int no_player = 2131558463;
        public static int open_failed = 2131558474;
        public static int cmd_unknown = 2131558450;
        public static int diag_title = 2131558457;
        public static int diag_running = 2131558456;
        public static int diag_copy = 2131558453;
        public static int diag_copied = 2131558452;
        public static int diag_notify = 2131558454;
        public static int diag_notify_fail = 2131558455;
        public static int diag_close = 2131558451;
        public static int follow_title = 2131558462;
        public static int follow_go = 2131558460;
        public static int follow_later = 2131558461;
        public static int share_title = 2131558490;
        public static int share_text = 2131558489;
        public static int playback_channel = 2131558481;
        public static int playback_channel_desc = 2131558482;
        public static int pb_cast = 2131558475;
        public static int pb_external = 2131558476;
        public static int pb_next = 2131558477;
        public static int pb_pause = 2131558478;
        public static int pb_play = 2131558479;
        public static int pb_prev = 2131558480;
        public static int cast_title = 2131558449;
        public static int cast_pick = 2131558445;
        public static int cast_sending = 2131558448;
        public static int cast_ok = 2131558444;
        public static int cast_fail = 2131558437;
        public static int cast_no_stream = 2131558441;
        public static int cast_none_title = 2131558443;
        public static int cast_none = 2131558442;
        public static int cast_searching = 2131558447;
        public static int cast_retry = 2131558446;
        public static int cast_mirror = 2131558438;
        public static int cast_mirror_hint = 2131558439;
        public static int cast_mirror_manual = 2131558440;
        public static int download_started = 2131558459;
        public static int download_failed = 2131558458;
        public static int update_title = 2131558507;
        public static int update_message = 2131558503;
        public static int update_now = 2131558506;
        public static int update_later = 2131558502;
        public static int update_none = 2131558505;
        public static int offline_title_net = 2131558472;
        public static int offline_desc_net = 2131558467;
        public static int offline_title_site = 2131558473;
        public static int offline_desc_site = 2131558468;
        public static int offline_retry = 2131558471;
        public static int offline_check = 2131558466;
        public static int offline_browser = 2131558465;
        public static int update_downloading = 2131558499;
        public static int update_bad_package = 2131558493;
        public static int update_bad_package_name = 2131558494;
        public static int update_bad_package_version = 2131558497;
        public static int update_bad_package_sign = 2131558496;
        public static int update_bad_package_parse = 2131558495;
        public static int update_verifying = 2131558508;
        public static int update_failed = 2131558500;
        public static int update_browser = 2131558498;
        public static int update_need_permission = 2131558504;
        public static int update_go_settings = 2131558501;
        public static int sc_check = 2131558483;
        public static int sc_continue = 2131558484;
        public static int sc_hall = 2131558485;
        public static int sc_ranking = 2131558486;
        public static int sc_search = 2131558487;
        public static int webview_recovered = 2131558509;

        private string() {}
    }

    public static final class color {
        public static int gy_bg = 2131034163;
        public static int gy_gold = 2131034164;
        public static int gy_text = 2131034165;
        public static int gy_text_sub = 2131034166;
        public static int ic_launcher_background = 2131034169;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165277;
        public static int launch_background = 2131165278;
        public static int splash = 2131165292;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Caltano = 2131624207;
        public static int Theme_Caltano_Splash = 2131624208;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int shortcuts = 2131755010;
        public static int network_security_config = 2131755009;

        private xml() {}
    }

    public static final class id {
        public static int root = 2131230851;
        public static int web = 2131230913;
        public static int progress = 2131230844;
        public static int offline = 2131230838;
        public static int offline_icon = 2131230840;
        public static int offline_title = 2131230841;
        public static int offline_desc = 2131230839;
        public static int btn_retry = 2131230788;
        public static int btn_check = 2131230787;
        public static int btn_browser = 2131230786;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }
}
