package com.fenbera.w2u;

public final class R {

    public static final class id {
        public static int adView = 2131230778;
        public static int adViewLayout = 2131230779;
        public static int btnCld = 2131230796;
        public static int btnGeoLocate = 2131230797;
        public static int btnInfo = 2131230798;
        public static int btnLeft = 2131230799;
        public static int btnPcp = 2131230800;
        public static int btnRain = 2131230801;
        public static int btnRight = 2131230802;
        public static int btnSettings = 2131230803;
        public static int btnShare = 2131230804;
        public static int btnSnow = 2131230805;
        public static int btnTmp2m = 2131230806;
        public static int btnTmp850mb = 2131230807;
        public static int btnWind = 2131230808;
        public static int btnWind100 = 2131230809;
        public static int buttonDayAfterTomorrow = 2131230810;
        public static int buttonToday = 2131230812;
        public static int buttonTomorrow = 2131230813;
        public static int buttonYesterday = 2131230814;
        public static int change_location_permission_button = 2131230816;
        public static int closeDialogButton = 2131230820;
        public static int close_settings_button = 2131230821;
        public static int dialogWebView = 2131230832;
        public static int headerLayout = 2131230843;
        public static int hourSeekBar = 2131230849;
        public static int location_permission_explanation = 2131230865;
        public static int logoImageView = 2131230866;
        public static int settingsCard1 = 2131230904;
        public static int toolbarSettings = 2131230940;
        public static int toolbar_title = 2131230941;
        public static int tvCurrentHour = 2131230944;
        public static int tvLocalTime = 2131230945;
        public static int tvUtcTime = 2131230946;
        public static int webView = 2131230956;

        private id() {
        }
    }

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_a = 2131492865;
        public static int ic_launcher_old = 2131492866;
        public static int ic_launcher_round = 2131492867;
        public static int ic_launcher_w = 2131492868;
        public static int ic_launcher_w_org = 2131492869;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int info = 2131558465;
        public static int logo = 2131558466;
        public static int title_activity_weather = 2131558558;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_Dark = 2131623942;
        public static int AppTheme_Light = 2131623943;
        public static int CityListActivityStyle = 2131624104;
        public static int Theme_FenbeRaWeather = 2131624216;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int dialog_info = 2131427362;

        private layout() {
        }
    }

    public static final class drawable {
        public static int baseline_arrow_left_24 = 2131165267;
        public static int baseline_arrow_right_24 = 2131165268;
        public static int baseline_close_24 = 2131165269;
        public static int baseline_info_outline_24 = 2131165270;
        public static int baseline_info_outline_24_white = 2131165271;
        public static int baseline_location_disabled_24 = 2131165272;
        public static int baseline_location_searching_24 = 2131165273;
        public static int baseline_settings_24 = 2131165274;
        public static int button_background_selector = 2131165283;
        public static int cloudsun = 2131165284;
        public static int crosshairs = 2131165304;
        public static int crosshairs2 = 2131165305;
        public static int ic_launcher = 2131165314;
        public static int ic_launcher_background = 2131165315;
        public static int ic_launcher_foreground = 2131165316;
        public static int ic_launcher_transparent = 2131165317;
        public static int larger_thumb = 2131165318;
        public static int location_crosshairs_slash = 2131165319;
        public static int logoorange = 2131165320;
        public static int pcp = 2131165336;
        public static int raindrops = 2131165337;
        public static int rounded_button = 2131165338;
        public static int rounded_button2 = 2131165339;
        public static int rounded_button_active = 2131165340;
        public static int settings = 2131165341;
        public static int share = 2131165342;
        public static int snowflake = 2131165343;
        public static int snowflakewhite = 2131165344;
        public static int thermometer = 2131165346;
        public static int thermometer850 = 2131165347;
        public static int wind1 = 2131165350;
        public static int windenergy = 2131165351;

        private drawable() {
        }
    }

    public static final class color {
        public static int active_day_color = 2131034139;
        public static int active_day_color_light = 2131034140;
        public static int background_dark = 2131034143;
        public static int background_light = 2131034146;
        public static int bannerAdBackground = 2131034149;
        public static int black = 2131034150;
        public static int blue = 2131034151;
        public static int cardBackground = 2131034166;
        public static int card_background_dark = 2131034167;
        public static int card_background_light = 2131034168;
        public static int dark_accent = 2131034184;
        public static int dark_primary = 2131034185;
        public static int dark_primary_dark = 2131034186;
        public static int dark_text = 2131034187;
        public static int footerColor = 2131034194;
        public static int headerColor = 2131034197;
        public static int light_accent = 2131034200;
        public static int light_primary = 2131034201;
        public static int light_primary_dark = 2131034202;
        public static int light_text = 2131034203;
        public static int passive_day_color = 2131034218;
        public static int passive_day_color_light = 2131034219;
        public static int purple_200 = 2131034228;
        public static int purple_500 = 2131034229;
        public static int purple_700 = 2131034230;
        public static int searchBarColor = 2131034233;
        public static int separator = 2131034238;
        public static int separator_alpha = 2131034239;
        public static int teal_200 = 2131034246;
        public static int teal_700 = 2131034247;
        public static int white = 2131034252;

        private color() {
        }
    }
}
