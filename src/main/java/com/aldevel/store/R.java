package com.aldevel.store;

/** Resources of the Akin Store app. */
public final class R {

    private R() { /* utility */ }

    public static final class color {
        private color() { }
        public static int black = 0x7f050025;
        public static int white = 0x7f05030b;
        public static int akin_navy = 0x7f05001d;
        public static int akin_teal = 0x7f05001e;
        public static int akin_ink = 0x7f05001c;
        public static int akin_bg = 0x7f05001b;
        public static int ic_launcher_background = 0x7f050064;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0f001c;
        public static int error_title = 0x7f0f0036;
        public static int error_message = 0x7f0f0034;
        public static int error_code_fmt = 0x7f0f0032;
        public static int error_retry = 0x7f0f0035;
        public static int error_close = 0x7f0f0031;
        public static int update_app = 0x7f0f00ad;
        public static int app_start_url = 0x7f0f001d;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_foreground = 0x7f070094;
        public static int progress_teal = 0x7f0700e6;
        public static int akin_logo = 0x7f070077;
        public static int ic_launcher = 0x7f070092;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_error_native = 0x7f070090;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 0x7f120001;
        public static int file_paths = 0x7f120000;
    }

    public static final class id {
        private id() { }
        public static int webView = 0x7f0801f3;
        public static int progressBar = 0x7f080169;
        public static int errorTitle = 0x7f0800b9;
        public static int errorMessage = 0x7f0800b8;
        public static int errorCode = 0x7f0800b7;
        public static int btnRetry = 0x7f080063;
        public static int btnClose = 0x7f080062;
        public static int btnUpdate = 0x7f080064;
        public static int btnUpdateFab = 0x7f080065;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 0x7f0b001d;
        public static int activity_error = 0x7f0b001c;
    }

    public static final class style {
        private style() { }
        public static int Theme_AkinStore = 0x7f10020b;
    }
}
