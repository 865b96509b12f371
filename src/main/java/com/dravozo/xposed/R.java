package com.dravozo.xposed;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int dravozo_fg = 0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
    }
    public static final class color {
        public static final int ic_bg_bottom = 0x7f020000;
        public static final int ic_bg_top = 0x7f020001;
        public static final int ic_fg = 0x7f020002;
    }
    public static final class array {
        public static final int xposedscope = 0x7f010000;
    }
}
