package com.example;

/**
 * Central registry of all resources in the project
 */
public final class R {
    private R() {}

    /**
     * Application-defined color values
     */
    public static final class color {
        private color() {}

        public static int black = 2131034146;

        public static int purple_200 = 2131034189;

        public static int purple_500 = 2131034190;

        public static int purple_700 = 2131034191;

        public static int teal_200 = 2131034204;

        public static int teal_700 = 2131034205;

        public static int white = 2131034210;
    }

    /**
     * Application-defined Drawable resources
     */
    public static final class drawable {
        private drawable() {}

        public static int dirapesa_launcher_foreground = 2131165278;

        public static int dirapesa_logo = 2131165279;

        public static int ic_launcher_background = 2131165288;

        public static int ic_launcher_foreground = 2131165289;

        public static int ic_launcher_foreground_art = 2131165290;
    }

    /**
     * Application-defined mipmap resources
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    /**
     * Application-defined string values
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    /**
     * Application-defined theme values
     */
    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 2131624207;
    }

    /**
     * Application-defined XML files
     */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;

        public static int data_extraction_rules = 2131755009;

        public static int file_paths = 2131755010;
    }
}
