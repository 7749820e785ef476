package app.solvevia.vpn;

public final class R {
    private R() {
    }

    public static final class color {
        public static int solvevia_night = 2131034170;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_tunnel = 2131165299;
        public static int launch_background = 2131165300;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }
}
