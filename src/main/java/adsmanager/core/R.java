package adsmanager.core;

public final class R {
    private R() {}

    public static final class array {
        public static int mediation_options = 0x7f030000;

        private array() {}
    }

    public static final class color {
        public static int md_theme_background = 0x7f0600b9;
        public static int md_theme_error = 0x7f0600ba;
        public static int md_theme_error_container = 0x7f0600bb;
        public static int md_theme_on_background = 0x7f0600bc;
        public static int md_theme_on_error = 0x7f0600bd;
        public static int md_theme_on_error_container = 0x7f0600be;
        public static int md_theme_on_primary = 0x7f0600bf;
        public static int md_theme_on_primary_container = 0x7f0600c0;
        public static int md_theme_on_secondary = 0x7f0600c1;
        public static int md_theme_on_secondary_container = 0x7f0600c2;
        public static int md_theme_on_surface = 0x7f0600c3;
        public static int md_theme_on_surface_variant = 0x7f0600c4;
        public static int md_theme_on_tertiary = 0x7f0600c5;
        public static int md_theme_on_tertiary_container = 0x7f0600c6;
        public static int md_theme_outline = 0x7f0600c7;
        public static int md_theme_outline_variant = 0x7f0600c8;
        public static int md_theme_primary = 0x7f0600c9;
        public static int md_theme_primary_container = 0x7f0600ca;
        public static int md_theme_secondary = 0x7f0600cb;
        public static int md_theme_secondary_container = 0x7f0600cc;
        public static int md_theme_surface = 0x7f0600cd;
        public static int md_theme_surface_variant = 0x7f0600ce;
        public static int md_theme_tertiary = 0x7f0600cf;
        public static int md_theme_tertiary_container = 0x7f0600d0;
        public static int wild_ads_blue = 0x7f060124;
        public static int wild_ads_green = 0x7f060125;
        public static int wild_ads_orange = 0x7f060126;
        public static int wild_ads_red = 0x7f060127;

        private color() {}
    }

    public static final class drawable {
        public static int card_background = 0x7f08009d;
        public static int ic_analytics = 0x7f0800cf;
        public static int ic_chevron_right = 0x7f0800d6;
        public static int ic_close = 0x7f0800d8;
        public static int ic_settings = 0x7f0800e3;
        public static int levelplay_button_shape = 0x7f0800e6;
        public static int primary_button_background = 0x7f080112;
        public static int secondary_button_background = 0x7f080113;
        public static int wild_ads_logo = 0x7f080119;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f11002f;
        public static int banner = 0x7f11003d;
        public static int close = 0x7f11004c;
        public static int destroy = 0x7f11007b;
        public static int initialize = 0x7f11008f;
        public static int initializing = 0x7f110090;
        public static int interstitial = 0x7f110091;
        public static int interstitialAvailable = 0x7f110092;
        public static int isButtonState = 0x7f110093;
        public static int levelplay_mediation = 0x7f110095;
        public static int load = 0x7f110096;
        public static int loading = 0x7f110097;
        public static int mediation_selection = 0x7f1100ac;
        public static int rewardAvailable = 0x7f1100e7;
        public static int rewarded_dialog_header = 0x7f1100e8;
        public static int rewarded_dialog_message = 0x7f1100e9;
        public static int rewarded_video = 0x7f1100ea;
        public static int rvButtonState = 0x7f1100eb;
        public static int show = 0x7f1100f5;
        public static int showBanner = 0x7f1100f6;
        public static int showInterstitial = 0x7f1100f7;
        public static int showReward = 0x7f1100f8;
        public static int test_mediation = 0x7f1100fa;
        public static int version = 0x7f1100fc;
        public static int wild_ads_force_close_content_description = 0x7f1100fe;

        private string() {}
    }

    public static final class style {
        public static int AdUnderlayTheme = 0x7f120000;

        private style() {}
    }
}
