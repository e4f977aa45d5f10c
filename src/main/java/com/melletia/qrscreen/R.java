package com.melletia.qrscreen;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2130968576;
        public static int notif_title = 2130968583;
        public static int notif_text = 2130968582;
        public static int notif_stop = 2130968581;
        public static int channel_name = 2130968578;
        public static int channel_desc = 2130968577;
        public static int create_qr_title = 2130968579;
        public static int tools_title = 2130968584;
        public static int my_qr_title = 2130968580;
    }

    public static final class color {

        private color() {
        }

        public static int bg = 2130771970;
        public static int bg_elev = 2130771971;
        public static int accent = 2130771968;
        public static int accent_dark = 2130771969;
        public static int text = 2130771973;
        public static int text_dim = 2130771974;
        public static int danger = 2130771972;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_logo_mark = 2130837510;
        public static int ic_stat_scan = 2130837511;
        public static int ic_launcher_background = 2130837508;
        public static int ic_launcher_foreground = 2130837509;
        public static int ic_create = 2130837505;
        public static int ic_tools = 2130837512;
        public static int ic_collection = 2130837504;
        public static int ic_history = 2130837507;
        public static int ic_gallery = 2130837506;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_QRScreen = 2131034112;
    }
}
