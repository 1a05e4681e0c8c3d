package ru.telvetro.sdk;

public final class R {

    public static final class string {
        public static final int app_name = 2131099898;
        public static final int advertising = 2131099897;
        public static final int skip_ad = 2131099918;
        public static final int skip_timer = 2131099920;
        public static final int seconds0 = 2131099915;
        public static final int seconds1 = 2131099916;
        public static final int seconds2 = 2131099917;
    }

    public static final class integer {
        public static final int plate_lines_number = 2131361792;
    }

    public static final class color {
        public static final int primary_dark = 2131034176;
        public static final int primary_light = 2131034179;
        public static final int background_dark = 2131034123;
        public static final int background_light = 2131034126;
    }
}
