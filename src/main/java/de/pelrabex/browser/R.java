package de.pelrabex.browser;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f060000;
    }
    public static final class color {
        private color() {}
        public static int bg = 0x7f010002;
        public static int bar = 0x7f010001;
        public static int accent = 0x7f010000;
        public static int ic_bg = 0x7f010003;
    }
    public static final class id {
        private id() {}
        public static int root = 0x7f030013;
        public static int btnBack = 0x7f030001;
        public static int btnForward = 0x7f030003;
        public static int btnMenu = 0x7f030005;
        public static int urlBar = 0x7f030015;
        public static int btnReload = 0x7f030007;
        public static int btnTabs = 0x7f030009;
        public static int btnWipe = 0x7f03000a;
        public static int progress = 0x7f030012;
        public static int tabCount = 0x7f030014;
        public static int webContainer = 0x7f030016;
        public static int findBar = 0x7f03000b;
        public static int findInput = 0x7f03000e;
        public static int findClose = 0x7f03000c;
        public static int findNext = 0x7f03000f;
        public static int findPrev = 0x7f030010;
        public static int findCount = 0x7f03000d;
        public static int btnAi = 0x7f030000;
        public static int fullscreen = 0x7f030011;
        public static int btnStar = 0x7f030008;
        public static int btnHome = 0x7f030004;
        public static int btnQuick = 0x7f030006;
        public static int btnClearUrl = 0x7f030002;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f040000;
    }
    public static final class style {
        private style() {}
        public static int Theme_VasoBrowser = 0x7f070001;
        public static int BarButton = 0x7f070000;
    }
    public static final class drawable {
        private drawable() {}
        public static int url_bg = 0x7f020002;
        public static int url_bg_private = 0x7f020003;
        public static int ic_launcher_foreground = 0x7f020000;
        public static int tab_bg = 0x7f020001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
    }
}
