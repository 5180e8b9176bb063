package com.ixverix.stocktapandroid;

/**
 * Resource ids for the resources declared in `res/`.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
        public static int nfc_tag_description = 0x7f0e0080;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06003c;
        public static int accent = 0x7f060019;
        public static int canvas = 0x7f060031;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f08005f;
        public static int stocktap_logo = 0x7f08006d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_RorkApp = 0x7f0f010e;
    }

    public static final class xml {
        private xml() {}
        public static int apduservice = 0x7f110000;
    }
}
