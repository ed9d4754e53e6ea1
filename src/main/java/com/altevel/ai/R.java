package com.altevel.ai;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class style {
        private style() {}
        public static int Theme_AlteVel = 0x7f0a0009;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
