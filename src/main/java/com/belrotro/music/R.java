package com.belrotro.music;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_play = 2131034206;
        public static int ic_pause = 2131034205;
        public static int ic_skip_next = 2131034207;
        public static int ic_skip_previous = 2131034208;
        public static int ic_favorite = 2131034200;
        public static int ic_favorite_border = 2131034201;
        public static int ic_lyrics = 2131034204;
        public static int ic_stat_music = 2131034209;
        public static int notification_bg = 2131034288;
        public static int ic_stop = 2131034210;
        public static int ic_launcher_full = 2131034203;
        public static int ic_launcher_foreground = 2131034202;
    }

    public static final class layout {
        private layout() {}
        public static int notification_player_small = 2131296283;
        public static int notification_player_big = 2131296282;
    }

    public static final class id {
        private id() {}
        public static int np_cover = 2131165314;
        public static int np_title = 2131165324;
        public static int np_artist = 2131165313;
        public static int np_progress_line = 2131165323;
        public static int np_position = 2131165320;
        public static int np_duration = 2131165315;
        public static int np_progress = 2131165322;
        public static int np_prev = 2131165321;
        public static int np_play = 2131165319;
        public static int np_next = 2131165318;
        public static int np_lyrics = 2131165317;
        public static int np_favorite = 2131165316;
    }

    public static final class string {
        private string() {}
        public static int notification_channel_name = 2131493016;
        public static int notification_channel_description = 2131493015;
        public static int notification_lyrics = 2131493018;
        public static int notification_favorite = 2131493017;
        public static int notification_prev = 2131493021;
        public static int notification_play_pause = 2131493020;
        public static int notification_next = 2131493019;
        public static int app_name = 2131492865;
    }

    public static final class color {
        private color() {}
        public static int splash_background = 2130903057;
        public static int ic_launcher_background = 2130903051;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_fg = 2131361794;
        public static int ic_launcher_bg = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelroTro = 2131558447;
    }
}
