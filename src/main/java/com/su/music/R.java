package com.su.music;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2131034145;

        public static int bg_card = 2131034146;

        public static int bg_elevated = 2131034147;

        public static int bg_main = 2131034148;

        public static int bg_primary = 2131034149;

        public static int bg_secondary = 2131034150;

        public static int black = 2131034151;

        public static int border = 2131034152;

        public static int card_bg = 2131034161;

        public static int divider = 2131034208;

        public static int error = 2131034209;

        public static int heart_active = 2131034214;

        public static int mini_player_bg = 2131034813;

        public static int nav_active = 2131034869;

        public static int nav_bg = 2131034870;

        public static int nav_normal = 2131034871;

        public static int search_bg = 2131034886;

        public static int shadow = 2131034891;

        public static int success = 2131034892;

        public static int text_hint = 2131034899;

        public static int text_inverse = 2131034900;

        public static int text_primary = 2131034901;

        public static int text_secondary = 2131034902;

        public static int theme_color = 2131034903;

        public static int theme_color_dark = 2131034904;

        public static int theme_color_light = 2131034905;

        public static int theme_color_pressed = 2131034906;

        public static int transparent = 2131034909;

        public static int warning = 2131034910;

        public static int white = 2131034911;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int spacing_xs = 2131100456;

        public static int spacing_sm = 2131100454;

        public static int spacing_md = 2131100453;

        public static int spacing_lg = 2131100452;

        public static int spacing_xl = 2131100455;

        public static int text_size_xs = 2131100461;

        public static int text_size_sm = 2131100459;

        public static int text_size_md = 2131100458;

        public static int text_size_lg = 2131100457;

        public static int text_size_xl = 2131100460;

        public static int text_size_xxl = 2131100462;

        public static int cover_size_sm = 2131099747;

        public static int cover_size_md = 2131099746;

        public static int cover_size_lg = 2131099745;

        public static int cover_size_xl = 2131099748;

        public static int bottom_nav_height = 2131099730;

        public static int player_bar_height = 2131100444;

        public static int card_radius_xs = 2131099733;

        public static int card_radius_sm = 2131099732;

        public static int card_radius = 2131099731;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_button_play = 2131165305;

        public static int bg_button_primary = 2131165306;

        public static int bg_card = 2131165307;

        public static int bg_cd = 2131165308;

        public static int bg_cd_round = 2131165309;

        public static int bg_circle_btn = 2131165310;

        public static int bg_circle_btn_primary = 2131165311;

        public static int bg_circle_play = 2131165312;

        public static int bg_cover = 2131165313;

        public static int bg_cover_blank = 2131165314;

        public static int bg_cover_glow = 2131165315;

        public static int bg_cover_ring = 2131165316;

        public static int bg_grad_hot = 2131165317;

        public static int bg_grad_mylike = 2131165318;

        public static int bg_grad_rank = 2131165319;

        public static int bg_item_shadow = 2131165320;

        public static int bg_key_search = 2131165321;

        public static int bg_level_bar_low = 2131165322;

        public static int bg_level_bar_mid = 2131165323;

        public static int bg_level_bar_tall = 2131165324;

        public static int bg_netease_btn = 2131165325;

        public static int bg_pill_active = 2131165326;

        public static int bg_play_button = 2131165327;

        public static int bg_play_button_big = 2131165328;

        public static int bg_player_bar = 2131165329;

        public static int bg_progress_player = 2131165330;

        public static int bg_progress_progress = 2131165331;

        public static int bg_progress_thumb = 2131165332;

        public static int bg_progress_track = 2131165333;

        public static int bg_ranking_item = 2131165334;

        public static int bg_search = 2131165335;

        public static int bg_search_bar = 2131165336;

        public static int bg_song_row = 2131165337;

        public static int bg_state_pill = 2131165338;

        public static int gradient_theme = 2131165352;

        public static int ic_add_next = 2131165353;

        public static int ic_arrow_down = 2131165355;

        public static int ic_back = 2131165357;

        public static int ic_back_white = 2131165358;

        public static int ic_close = 2131165361;

        public static int ic_download = 2131165362;

        public static int ic_equalizer = 2131165363;

        public static int ic_heart = 2131165364;

        public static int ic_heart_active = 2131165365;

        public static int ic_heart_filled = 2131165366;

        public static int ic_home = 2131165367;

        public static int ic_home_active = 2131165368;

        public static int ic_launcher = 2131165370;

        public static int ic_launcher_foreground = 2131165371;

        public static int ic_launcher_round = 2131165372;

        public static int ic_list = 2131165373;

        public static int ic_mine = 2131165377;

        public static int ic_mine_active = 2131165378;

        public static int ic_more = 2131165379;

        public static int ic_music_note = 2131165384;

        public static int ic_needle = 2131165385;

        public static int ic_next = 2131165386;

        public static int ic_notification_music = 2131165387;

        public static int ic_pause = 2131165388;

        public static int ic_play = 2131165389;

        public static int ic_playlist = 2131165390;

        public static int ic_playlist_active = 2131165391;

        public static int ic_prev = 2131165392;

        public static int ic_repeat = 2131165393;

        public static int ic_repeat_one = 2131165394;

        public static int ic_search = 2131165395;

        public static int ic_search_active = 2131165396;

        public static int ic_settings = 2131165398;

        public static int ic_settings_active = 2131165399;

        public static int ic_shuffle = 2131165400;

        public static int img_rank_classic = 2131165401;

        public static int img_rank_dj = 2131165402;

        public static int img_rank_douyin = 2131165403;

        public static int img_rank_hot = 2131165404;

        public static int img_rank_new = 2131165405;

        public static int img_rank_rising = 2131165406;

        public static int placeholder_cover = 2131165478;

        public static int tv_focus_bg = 2131165483;

        public static int tv_glass_panel = 2131165484;

        public static int tv_hero_bg = 2131165485;

        public static int tv_key_bg = 2131165486;

        public static int tv_mode_item_bg = 2131165487;

        public static int tv_pill_nav = 2131165488;
    }

    public static final class id {
        private id() {
        }

        public static int btnAddNext = 2131230820;

        public static int btnBack = 2131230821;

        public static int btnClear = 2131230822;

        public static int btnDownload = 2131230823;

        public static int btnFavorite = 2131230824;

        public static int btnHotCard = 2131230825;

        public static int btnLogin = 2131230826;

        public static int btnMineCard = 2131230827;

        public static int btnMode = 2131230828;

        public static int btnNext = 2131230829;

        public static int btnPlay = 2131230830;

        public static int btnPlayAll = 2131230831;

        public static int btnPrev = 2131230832;

        public static int btnRankCard = 2131230833;

        public static int btnSettings = 2131230834;

        public static int contentScroll = 2131230865;

        public static int detailTitle = 2131230888;

        public static int divider = 2131230897;

        public static int emptyView = 2131230915;

        public static int etSearch = 2131230921;

        public static int fragmentContainer = 2131230939;

        public static int gvRanks = 2131230952;

        public static int hdrEqMeter = 2131230953;

        public static int hdrNowPlaying = 2131230954;

        public static int hdrTvLyric = 2131230955;

        public static int hdrTvTitle = 2131230956;

        public static int hotwordContainer = 2131230963;

        public static int hotwordContent = 2131230964;

        public static int inputSid = 2131230976;

        public static int inputUid = 2131230977;

        public static int ivBg = 2131230983;

        public static int ivCover = 2131230984;

        public static int ivNeedle = 2131230985;

        public static int ivPlaying = 2131230986;

        public static int ivRankIcon = 2131230987;

        public static int levelMeter = 2131230995;

        public static int loadingBar = 2131231001;

        public static int lyricScroll = 2131231004;

        public static int menuDownload = 2131231033;

        public static int menuFavorite = 2131231034;

        public static int menuHistory = 2131231035;

        public static int menuSettings = 2131231036;

        public static int midColumn = 2131231038;

        public static int midTitle = 2131231039;

        public static int miniBtnNext = 2131231042;

        public static int miniBtnPlay = 2131231043;

        public static int miniBtnPrev = 2131231044;

        public static int miniIvCover = 2131231045;

        public static int miniPlayer = 2131231046;

        public static int miniTvArtist = 2131231047;

        public static int miniTvTitle = 2131231048;

        public static int navIvMine = 2131231080;

        public static int navIvRecommend = 2131231081;

        public static int navIvSearch = 2131231082;

        public static int navMine = 2131231083;

        public static int navRecommend = 2131231084;

        public static int navSearch = 2131231085;

        public static int navTvMine = 2131231086;

        public static int navTvRecommend = 2131231087;

        public static int navTvSearch = 2131231088;

        public static int nav_home = 2131231089;

        public static int nav_mine = 2131231090;

        public static int nav_playlist = 2131231091;

        public static int nav_search = 2131231092;

        public static int nav_settings = 2131231093;

        public static int progressBar = 2131231151;

        public static int rankRow = 2131231155;

        public static int rvHotSongs = 2131231168;

        public static int rvResults = 2131231169;

        public static int rvSongs = 2131231170;

        public static int seekBar = 2131231191;

        public static int songList = 2131231211;

        public static int spinnerQuality = 2131231216;

        public static int switchAutoCheckUpdate = 2131231239;

        public static int switchCoverRotation = 2131231240;

        public static int switchDarkMode = 2131231241;

        public static int switchHideTitleLyric = 2131231242;

        public static int tvArtist = 2131231290;

        public static int tvCurrentTime = 2131231291;

        public static int tvDock = 2131231292;

        public static int tvDockMeta = 2131231293;

        public static int tvDockState = 2131231294;

        public static int tvDockTitle = 2131231295;

        public static int tvHotTitle = 2131231296;

        public static int tvIndex = 2131231297;

        public static int tvKeyboard = 2131231298;

        public static int tvLyric = 2131231299;

        public static int tvMeta = 2131231300;

        public static int tvName = 2131231301;

        public static int tvPlayState = 2131231302;

        public static int tvRankName = 2131231303;

        public static int tvRankTitle = 2131231304;

        public static int tvTitle = 2131231305;

        public static int tvTotalTime = 2131231306;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427357;

        public static int fragment_recommend = 2131427381;

        public static int item_song = 2131427387;

        public static int activity_player = 2131427358;

        public static int activity_playlist_detail = 2131427359;

        public static int activity_settings = 2131427360;

        public static int activity_login = 2131427356;

        public static int activity_splash = 2131427362;

        public static int item_ranking = 2131427386;

        public static int fragment_search = 2131427382;

        public static int item_hotword = 2131427384;

        public static int fragment_mine = 2131427380;

        public static int item_playlist = 2131427385;

        public static int activity_song_list = 2131427361;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int add_next = 2131755035;

        public static int app_name = 2131755037;

        public static int cancel = 2131755045;

        public static int clear = 2131755049;

        public static int confirm = 2131755051;

        public static int delete = 2131755053;

        public static int download = 2131755054;

        public static int downloads = 2131755055;

        public static int empty_downloads = 2131755056;

        public static int empty_favorites = 2131755057;

        public static int empty_history = 2131755058;

        public static int empty_playlist = 2131755059;

        public static int empty_result = 2131755060;

        public static int empty_search = 2131755061;

        public static int favorite = 2131755077;

        public static int favorites = 2131755078;

        public static int history = 2131755080;

        public static int load_more = 2131755083;

        public static int loading = 2131755084;

        public static int login = 2131755085;

        public static int login_hint_sid = 2131755086;

        public static int login_hint_uid = 2131755087;

        public static int logout = 2131755088;

        public static int loop_list = 2131755089;

        public static int loop_none = 2131755090;

        public static int loop_random = 2131755091;

        public static int loop_single = 2131755092;

        public static int lyric_loading = 2131755093;

        public static int mode_auto = 2131755132;

        public static int mode_phone = 2131755133;

        public static int mode_tv = 2131755134;

        public static int multi_select = 2131755197;

        public static int my_playlists = 2131755198;

        public static int network_error = 2131755199;

        public static int no_lyric = 2131755200;

        public static int no_more = 2131755201;

        public static int not_playing = 2131755202;

        public static int notification_channel = 2131755204;

        public static int notification_channel_desc = 2131755205;

        public static int play_all = 2131755211;

        public static int play_error = 2131755212;

        public static int playing = 2131755213;

        public static int quality_exhigh = 2131755215;

        public static int quality_lossless = 2131755216;

        public static int quality_low = 2131755217;

        public static int quality_standard = 2131755218;

        public static int ranking_dj = 2131755219;

        public static int ranking_hot = 2131755220;

        public static int ranking_new = 2131755221;

        public static int ranking_old = 2131755222;

        public static int ranking_rise = 2131755223;

        public static int ranking_tiktok = 2131755224;

        public static int search_hint = 2131755225;

        public static int search_mv = 2131755227;

        public static int search_playlist = 2131755228;

        public static int search_song = 2131755229;

        public static int select_all = 2131755233;

        public static int settings_about = 2131755234;

        public static int settings_dark_mode = 2131755235;

        public static int settings_mode_switch = 2131755236;

        public static int settings_quality = 2131755237;

        public static int settings_sleep_timer = 2131755238;

        public static int settings_theme = 2131755239;

        public static int tab_home = 2131755244;

        public static int tab_mine = 2131755245;

        public static int tab_playlist = 2131755246;

        public static int tab_recommend = 2131755247;

        public static int tab_search = 2131755248;

        public static int tab_settings = 2131755249;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SUMusic_Player = 2131821207;

        public static int Theme_SUMusic = 2131821206;

        public static int Theme_SUMusic_Splash = 2131821208;
    }

    public static final class xml {
        private xml() {
        }

        public static int automotive_app_desc = 2131951616;

        public static int network_security_config = 2131951617;
    }
}
