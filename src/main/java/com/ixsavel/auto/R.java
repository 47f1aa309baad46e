package com.ixsavel.auto;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f050004;
        public static int ic_launcher_bg = 0x7f050005;
        public static int ic_launcher_fg = 0x7f050006;
        public static int ic_back = 0x7f050001;
        public static int ic_home = 0x7f050002;
        public static int ic_kbd = 0x7f050003;
        public static int mauto = 0x7f050007;
        public static int mtg_logo = 0x7f050008;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int a11y_desc = 0x7f0a0000;
        public static int credit = 0x7f0a0003;
        private string() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0d0000;
        private xml() {}
    }
}
