package ru.tt2.driver;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand = 2131034145;

        private color() {
        }
    }

    public static final class drawable {
        public static int card = 2131165313;
        public static int ic_car = 2131165347;
        public static int ic_launcher_foreground = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static int action = 2131230768;
        public static int list = 2131230965;
        public static int nav = 2131231028;
        public static int orderCard = 2131231064;
        public static int orderText = 2131231065;
        public static int shift = 2131231122;
        public static int status = 2131231154;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
