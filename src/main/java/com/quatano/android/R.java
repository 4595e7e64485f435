package com.quatano.android;

public final class R {

    private R() {
    }

    public static final class color {
        public static int color_background = 2130968580;
        public static int ic_launcher_background = 2130968588;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_emby = 2131099738;
        public static int ic_feiniu = 2131099739;
        public static int ic_jellyfin = 2131099740;
        public static int ic_launcher_background = 2131099741;
        public static int ic_launcher_foreground = 2131099742;
        public static int ic_launcher_foreground_haoshi = 2131099743;
        public static int ic_plex = 2131099744;
        public static int ic_rottentomatoes = 2131099745;
        public static int tmdb_logo = 2131099835;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HaoshiPlayer = 2131623983;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
        public static int network_security_config = 2131755011;

        private xml() {
        }
    }
}
