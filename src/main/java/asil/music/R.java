package asil.music;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f080070;
        public static int ic_launcher_foreground = 0x7f080071;
        public static int ic_notification_small = 0x7f080072;
        public static int logo_primary = 0x7f080073;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0003;
    }
}
