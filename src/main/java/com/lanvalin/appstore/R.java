package com.lanvalin.appstore;

public final class R {
    private R() {
    }
    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int cardBackground = 2131034155;
        public static int cardShadow = 2131034156;
        public static int categoryNormal = 2131034161;
        public static int categorySelected = 2131034162;
        public static int colorAccent = 2131034163;
        public static int colorAccentLight = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int colorPrimaryLight = 2131034167;
        public static int danger = 2131034168;
        public static int divider = 2131034211;
        public static int info = 2131034218;
        public static int modern_block_bg = 2131034815;
        public static int modern_card_bg = 2131034816;
        public static int modern_divider = 2131034817;
        public static int modern_icon_dark = 2131034818;
        public static int modern_icon_gray = 2131034819;
        public static int modern_outline_stroke = 2131034820;
        public static int modern_page_bg = 2131034821;
        public static int modern_pill_bg = 2131034822;
        public static int modern_pill_stroke = 2131034823;
        public static int modern_primary = 2131034824;
        public static int modern_primary_dark = 2131034825;
        public static int modern_rail_bg = 2131034826;
        public static int modern_soft_bg = 2131034827;
        public static int modern_text = 2131034828;
        public static int modern_text_sub = 2131034829;
        public static int modern_tile_blue = 2131034830;
        public static int modern_tile_orange = 2131034831;
        public static int success = 2131034903;
        public static int textHint = 2131034910;
        public static int textPrimary = 2131034911;
        public static int textSecondary = 2131034912;
        public static int textWhite = 2131034913;
        public static int transparent = 2131034916;
        public static int warning = 2131034917;
        public static int white = 2131034918;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int CardStyle = 2131755296;
        public static int ModernCard = 2131755320;
        public static int ModernPill = 2131755321;
        public static int ModernPrimaryButton = 2131755322;
        public static int PrimaryButton = 2131755337;
        public static int SecondaryButton = 2131755355;
        public static int Theme_AppStore_Modern = 2131755560;

        private style() {
        }
    }

    public static final class drawable {
        public static int bg_app_icon = 2131165305;
        public static int bg_btn_border = 2131165306;
        public static int bg_btn_primary = 2131165307;
        public static int bg_button_accent = 2131165308;
        public static int bg_button_install = 2131165309;
        public static int bg_button_outline = 2131165310;
        public static int bg_button_primary = 2131165311;
        public static int bg_button_secondary = 2131165312;
        public static int bg_card = 2131165313;
        public static int bg_category_item = 2131165314;
        public static int bg_category_pill_normal = 2131165315;
        public static int bg_category_pill_selected = 2131165316;
        public static int bg_download_count = 2131165317;
        public static int bg_modern_block = 2131165318;
        public static int bg_modern_block_selected = 2131165319;
        public static int bg_modern_card = 2131165320;
        public static int bg_modern_outline_btn = 2131165321;
        public static int bg_modern_primary_btn = 2131165322;
        public static int bg_modern_soft_row = 2131165323;
        public static int bg_modern_white_pill = 2131165324;
        public static int bg_rail_selected = 2131165325;
        public static int bg_search_box = 2131165326;
        public static int bg_tile_blue = 2131165327;
        public static int bg_tile_orange = 2131165328;
        public static int bg_tile_red = 2131165329;
        public static int bg_toolbar = 2131165330;
        public static int category_normal = 2131165339;
        public static int category_selected = 2131165340;
        public static int ic_app_default = 2131165346;
        public static int ic_category_all = 2131165348;
        public static int ic_category_food = 2131165349;
        public static int ic_category_input = 2131165350;
        public static int ic_category_payment = 2131165351;
        public static int ic_category_retail = 2131165352;
        public static int ic_category_tools = 2131165353;
        public static int ic_category_transport = 2131165354;
        public static int ic_category_travel = 2131165355;
        public static int ic_modern_logo = 2131165362;
        public static int ic_quick_device = 2131165367;
        public static int ic_quick_download = 2131165368;
        public static int ic_quick_task = 2131165369;
        public static int ic_quick_update = 2131165370;
        public static int ic_rail_grid = 2131165371;
        public static int ic_rail_home = 2131165372;
        public static int ic_rail_person = 2131165373;
        public static int ic_sync = 2131165375;
        public static int ic_task_auth = 2131165376;
        public static int ic_task_os = 2131165377;
        public static int ic_task_sn = 2131165378;
        public static int ic_theme_switch = 2131165379;
        public static int progress_bar_style = 2131165451;
        public static int tab_indicator = 2131165452;
        public static int tab_indicator_white = 2131165453;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_app_detail = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_main_modern = 2131427358;
        public static int fragment_app_update = 2131427375;
        public static int fragment_category = 2131427376;
        public static int fragment_device_info = 2131427377;
        public static int fragment_installed_apps = 2131427378;
        public static int fragment_mine = 2131427379;
        public static int fragment_recommend = 2131427380;
        public static int fragment_recommend_modern = 2131427381;
        public static int fragment_settings = 2131427382;
        public static int item_app = 2131427383;
        public static int item_app_page = 2131427384;
        public static int item_app_update = 2131427385;
        public static int item_category = 2131427386;
        public static int item_installed_app = 2131427387;
        public static int item_mine_menu = 2131427388;
        public static int item_modern_app_card = 2131427389;
        public static int item_section_header = 2131427390;
        public static int item_version = 2131427391;

        private layout() {
        }
    }

    public static final class id {
        public static int appSlot1 = 2131230794;
        public static int appSlot2 = 2131230795;
        public static int appSlot3 = 2131230796;
        public static int appSlot4 = 2131230797;
        public static int authCodeLayout = 2131230801;
        public static int btnBack = 2131230813;
        public static int btnDownload = 2131230814;
        public static int btnInstall = 2131230815;
        public static int btnSyncSettings = 2131230816;
        public static int btnThemeSwitch = 2131230817;
        public static int btnUninstall = 2131230818;
        public static int btnUpdate = 2131230819;
        public static int categoryRecyclerView = 2131230822;
        public static int checkUpdateLayout = 2131230830;
        public static int clearCacheLayout = 2131230835;
        public static int contentFrame = 2131230845;
        public static int deviceSnLayout = 2131230866;
        public static int downloadProgressLayout = 2131230874;
        public static int emptyText = 2131230889;
        public static int emptyView = 2131230890;
        public static int etAuthCode = 2131230895;
        public static int installCount = 2131230935;
        public static int installedAppsRecyclerView = 2131230936;
        public static int ivIcon = 2131230942;
        public static int latestDots = 2131230946;
        public static int latestRecycler = 2131230947;
        public static int latestSection = 2131230948;
        public static int latestTitle = 2131230949;
        public static int manageStatusLayout = 2131230960;
        public static int mineMenuRecyclerView = 2131230987;
        public static int modernMore = 2131230989;
        public static int nextBtn = 2131231029;
        public static int noticeDots = 2131231033;
        public static int noticeRecyclerView = 2131231034;
        public static int pageInfo = 2131231057;
        public static int prevBtn = 2131231073;
        public static int privacyPolicyLayout = 2131231074;
        public static int progressView = 2131231075;
        public static int quickDevice = 2131231078;
        public static int quickDownload = 2131231079;
        public static int quickTask = 2131231080;
        public static int quickUpdate = 2131231081;
        public static int railCategory = 2131231083;
        public static int railHome = 2131231084;
        public static int railMine = 2131231085;
        public static int recommendDots = 2131231087;
        public static int recommendRecycler = 2131231088;
        public static int recommendSection = 2131231089;
        public static int recommendTitle = 2131231090;
        public static int recyclerView = 2131231092;
        public static int rowBeian = 2131231100;
        public static int rowChannel = 2131231101;
        public static int rowOs = 2131231102;
        public static int rowSn = 2131231103;
        public static int rvVersions = 2131231105;
        public static int searchClearBtn = 2131231116;
        public static int searchEditText = 2131231117;
        public static int segLatest = 2131231128;
        public static int segLatestTitle = 2131231129;
        public static int segRecommend = 2131231130;
        public static int segRecommendTitle = 2131231131;
        public static int segTools = 2131231132;
        public static int segToolsTitle = 2131231133;
        public static int tabCategory = 2131231169;
        public static int tabMine = 2131231170;
        public static int tabRecommend = 2131231172;
        public static int tvAppVersion = 2131231218;
        public static int tvBeianValue = 2131231219;
        public static int tvCacheSize = 2131231220;
        public static int tvCategory = 2131231221;
        public static int tvCategoryName = 2131231222;
        public static int tvChannelValue = 2131231223;
        public static int tvCurrentVersion = 2131231224;
        public static int tvDate = 2131231225;
        public static int tvDescription = 2131231226;
        public static int tvDeviceBrand = 2131231227;
        public static int tvDeviceModel = 2131231228;
        public static int tvDeviceSn = 2131231229;
        public static int tvDownloads = 2131231230;
        public static int tvInstalledAppName = 2131231231;
        public static int tvInstalledAppPackage = 2131231232;
        public static int tvInstalledAppVersion = 2131231233;
        public static int tvManageStatus = 2131231234;
        public static int tvMenuItemName = 2131231235;
        public static int tvName = 2131231236;
        public static int tvNewVersion = 2131231237;
        public static int tvOsValue = 2131231238;
        public static int tvOsVersion = 2131231239;
        public static int tvProgress = 2131231240;
        public static int tvProviderName = 2131231241;
        public static int tvSize = 2131231242;
        public static int tvSnValue = 2131231243;
        public static int tvStats = 2131231244;
        public static int tvTitle = 2131231245;
        public static int tvUpdateAppName = 2131231246;
        public static int tvUpdateStatus = 2131231247;
        public static int tvVersion = 2131231248;
        public static int updateAppsRecyclerView = 2131231253;
        public static int updateHint = 2131231254;

        private id() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }
}
