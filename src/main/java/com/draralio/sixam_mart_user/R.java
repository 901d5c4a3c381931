package com.draralio.sixam_mart_user;

/**
 * Class containing resource declarations.
 */

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background=0x7f06005f;
        public static int splash_gradient_end=0x7f060084;
        public static int splash_gradient_start=0x7f060085;
        public static int splash_mid=0x7f060086;
    }
    public static final class drawable {
        private drawable() {}
        public static int launch_background=0x7f0800b7;
        public static int notification_icon=0x7f0800c9;
        public static int playstore=0x7f0800d0;
        public static int splash_icon=0x7f0800d4;
        public static int splash_transparent=0x7f0800d5;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_foreground=0x7f0f0001;
        public static int ic_launcher_round=0x7f0f0002;
    }
    public static final class raw {
        private raw() {}
        public static int notification=0x7f100002;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f110023;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f11002b;
        public static int facebook_app_id=0x7f110069;
        public static int facebook_client_token=0x7f11006a;
        public static int gcm_defaultSenderId=0x7f110076;
        public static int google_api_key=0x7f11007a;
        public static int google_app_id=0x7f11007b;
        public static int google_crash_reporting_api_key=0x7f11007c;
        public static int google_storage_bucket=0x7f11007d;
        public static int project_id=0x7f110082;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme=0x7f1200aa;
        public static int NormalTheme=0x7f1200ba;
    }
}
