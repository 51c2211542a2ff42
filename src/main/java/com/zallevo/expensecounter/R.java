package com.zallevo.expensecounter;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int app_bg = 2130837506;
        public static int icon_bg = 2130837509;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_launcher_logo = 2130968583;
        public static int logo = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_ExpenseCounter = 2131361802;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
    }
}
