package com.example.wirelessphotomonitor;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
        private mipmap() {}
    }

    public static final class raw {
        public static int globalsign_root_r46 = 0x7f090000;
        private raw() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        private xml() {}
    }
}
