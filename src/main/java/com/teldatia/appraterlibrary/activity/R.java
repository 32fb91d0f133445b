package com.teldatia.appraterlibrary.activity;

public final class R {
    public static final class drawable {
        public static final int nothanks = 2130837658;
        public static final int rate_bg = 2130837674;
        public static final int ratingstars = 2130837675;
        public static final int star_active = 2130837704;
        public static final int star_inactive = 2130837705;
        public static final int submit = 2130837706;
    }

    public static final class id {
        public static final int bg = 2131361857;
        public static final int ratingBar = 2131361858;
    }

    public static final class layout {
        public static final int activity_app_rater = 2130903063;
    }

    public static final class string {
        public static final int app_name = 2131230720;
        public static final int hello_world = 2131230721;
        public static final int menu_settings = 2131230722;
        public static final int please_wait = 2131230723;
    }

    public static final class style {
        public static final int Theme_Transparent = 2131296256;
        public static final int myRatingBar = 2131296257;
    }
}
