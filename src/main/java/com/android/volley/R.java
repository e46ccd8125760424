package com.android.volley;

public final class R {
    public static final class color {
        public static final int photo_crop_dim_color;
        public static final int photo_crop_highlight_color;
        public static final int solid_black = 2131689576;

        static {
            photo_crop_dim_color = 2131689560;
            photo_crop_highlight_color = 2131689561;
        }
    }

    public static final class dimen {
        public static final int photo_crop_stroke_width;
        public static final int photo_crop_width;
        public static final int photo_preview_size = 2131361927;

        static {
            photo_crop_stroke_width = 2131361925;
            photo_crop_width = 2131361926;
        }
    }

    public static final class string {
        public static final int auth_failed;
        public static final int generic_error;
        public static final int generic_server_down;
        public static final int generic_server_timeout;
        public static final int no_internet;
        public static final int no_network_connection;
        public static final int parsing_failed;

        static {
            auth_failed = 2131296353;
            generic_error = 2131296449;
            generic_server_down = 2131296450;
            generic_server_timeout = 2131296451;
            no_internet = 2131296465;
            no_network_connection = 2131296466;
            parsing_failed = 2131296467;
        }
    }
}
