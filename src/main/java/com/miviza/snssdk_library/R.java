package com.miviza.snssdk_library;

public final class R {
    public static final class color {
        public static final int colorText_logout = 2131427347;
        public static final int colorTransparent = 2131427348;
        public static final int colorWhite = 2131427349;
    }
    public static final class drawable {
        public static final int corner_10dp_rectangle_white = 2130837598;
        public static final int corner_5dp_rectangle_gray = 2130837599;
        public static final int corner_5dp_rectangle_red = 2130837600;
        public static final int corner_rounded_side_white = 2130837601;
        public static final int error_msg = 2130837604;
        public static final int ic_launcher = 2130837608;
        public static final int sns_logo = 2130837625;
    }
    public static final class id {
        public static final int connect_time_out = 2131492995;
        public static final int error_img = 2131492994;
        public static final int imageView = 2131492997;
        public static final int logout_cancel = 2131492999;
        public static final int logout_confirm = 2131493000;
        public static final int logout_parent_layout = 2131492996;
        public static final int logout_text = 2131492998;
        public static final int root_view = 2131493001;
        public static final int safe_webView = 2131493003;
        public static final int safe_webView_container = 2131493002;
    }
    public static final class layout {
        public static final int dialog_sns_errort = 2130968613;
        public static final int dialog_sns_platform_logout = 2130968614;
        public static final int dialog_sns_web_login = 2130968615;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903041;
    }
    public static final class string {
        public static final int app_name = 2131099704;
        public static final int cancel = 2131099707;
        public static final int confirm = 2131099709;
        public static final int user_logout_text = 2131099728;
    }
    public static final class style {
        public static final int AppTheme = 2131296406;
        public static final int myTransparent = 2131296614;
    }
}
