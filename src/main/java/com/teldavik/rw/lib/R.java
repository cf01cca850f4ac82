package com.teldavik.rw.lib;

public final class R {
    public static final class array {
        public static final int rc_frequency_entries=0x7f0e0000;
        public static final int rc_frequency_values=0x7f0e0001;
    }
    public static final class bool {
        public static final int wq_quality_default=0x7f0d002b;
    }
    public static final class drawable {
        public static final int bg_rating=0x7f020007;
        public static final int bg_rating_bad=0x7f020008;
        public static final int bg_rating_good=0x7f020009;
        public static final int btn_bg_rating_bad=0x7f020010;
        public static final int btn_bg_rating_good=0x7f020011;
        public static final int ic_bad=0x7f02003e;
        public static final int ic_good=0x7f020043;
    }
    public static final class layout {
        public static final int download_notif=0x7f03000f;
        public static final int rate_call_screen=0x7f030018;
        public static final int webauth=0x7f03001f;
    }
    public static final class string {
        public static final int downloading=0x7f080063;
        public static final int done=0x7f080064;
        public static final int title_rating=0x7f080065;
        public static final int rc_frequency_default=0x7f080061;
        public static final int title_thankyou=0x7f080066;
        public static final int wq_quality_threshold_default=0x7f080062;
        public static final int rc_summary_prefix=0x7f080067;
    }
    public static final class style {
        public static final int NotificationTitle=0x7f0b0007;
    }
    public static final class id {
        public static final int countdown=0x7f070042;
        public static final int instructions=0x7f07002c;
        public static final int rate_bad=0x7f070040;
        public static final int rate_good=0x7f070041;
        public static final int status_icon=0x7f070027;
        public static final int status_progress=0x7f07002a;
        public static final int status_progress_wrapper=0x7f070029;
        public static final int status_text=0x7f070028;
        public static final int call_quality=0x7f07003f;
        public static final int instructions_wrapper=0x7f07002b;
        public static final int webview=0x7f070058;
    }
}
