package com.elrino.android;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_monochrome = 2131230723;
        public static int ic_launcher_round = 2131230724;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int clip_accessibility_description = 2131296267;
        public static int clip_accessibility_label = 2131296268;
        public static int send_to_mac = 2131296347;
        public static int tile_label = 2131296356;
        private string() {}
    }

    public static final class xml {
        public static int clip_accessibility = 2131492864;
        private xml() {}
    }

    public static final class style {
        public static int Theme_AndroidConnect = 2131361801;
        public static int Theme_AndroidConnect_Transparent = 2131361802;
        private style() {}
    }
}
