package com.game.ai;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f080002;
        public static int accessibility_description = 0x7f080000;
        public static int bugly_app_id = 0x7f080004;
        public static int bugly_app_channel = 0x7f080003;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f04001e;
        public static int customer_default_qr = 0x7f040013;
        public static int customer_wechat_qr = 0x7f040014;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        public static int HudDetailTheme = 0x7f090001;

        private style() {
        }
    }
}
