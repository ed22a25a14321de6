package com.pelbevia.app;

/**
 * References to this module's Android resources.
 */
public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0037;
        public static int package_name = 0x7f0e003c;
        public static int title_activity_main = 0x7f0e003f;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_stat_pelbevia = 0x7f070077;
        public static int ic_trend_up1 = 0x7f07007b;
        public static int ic_trend_up2 = 0x7f07007c;
        public static int ic_trend_flat = 0x7f07007a;
        public static int ic_trend_down1 = 0x7f070078;
        public static int ic_trend_down2 = 0x7f070079;
        public static int splash = 0x7f07008b;
        private drawable() {}
    }

    public static final class id {
        public static int notif_expanded = 0x7f08007f;
        public static int notif_title = 0x7f080081;
        public static int notif_trend = 0x7f080082;
        public static int notif_good = 0x7f080080;
        public static int notif_care = 0x7f08007e;
        private id() {}
    }

    public static final class layout {
        public static int notification_hour = 0x7f0b0026;
        public static int notification_hour_big = 0x7f0b0027;
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110004;
        public static int config = 0x7f110002;
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110003;
        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050047;
        private color() {}
    }
}
