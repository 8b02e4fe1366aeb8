package com.qualevio.android;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2130968582;
        public static int ic_media_next = 2130968583;
        public static int ic_media_pause = 2130968584;
        public static int ic_media_play = 2130968585;
        public static int ic_media_previous = 2130968586;
        public static int ic_notification = 2130968587;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_QualeVio = 2131296265;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131427328;
        private xml() {}
    }

    private R() {}
}
