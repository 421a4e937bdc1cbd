package com.tradplus.unity.plugin;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int tp_native_ad_list_item = 0x7f0c00dc;
        public static final int tp_native_banner_ad_unit = 0x7f0c00dd;
        public static final int tp_splash_activity = 0x7f0c00e1;

        private layout() {
        }
    }

    public static final class id {
        public static final int native_outer_view = 0x7f09023e;
        public static final int tp_ad_choices_container = 0x7f0902d3;
        public static final int tp_layout_ad = 0x7f0902f2;
        public static final int tp_ll_ad_choices = 0x7f0902fa;
        public static final int tp_ll_nativebanner = 0x7f0902fb;
        public static final int tp_mopub_native_main_image = 0x7f0902fd;
        public static final int tp_native_ad_choice = 0x7f0902fe;
        public static final int tp_native_cta_btn = 0x7f0902ff;
        public static final int tp_native_icon_image = 0x7f090300;
        public static final int tp_native_main_image = 0x7f090301;
        public static final int tp_native_star = 0x7f090302;
        public static final int tp_native_text = 0x7f090303;
        public static final int tp_native_title = 0x7f090304;
        public static final int tp_splash_container = 0x7f09030a;
        public static final int tp_star_container = 0x7f09030c;
        public static final int tp_star_score = 0x7f09030d;

        private id() {
        }
    }

    public static final class drawable {
        public static final int tp_ad = 0x7f070257;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int keep = 0x7f100006;

        private raw() {
        }
    }
}
