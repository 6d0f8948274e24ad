package com.school.sportsmeet;

public final class R {

    private R() { }

    public static final class color {
        private color() { }
        public static int primary = 2131034868;
        public static int primaryLight = 2131034870;
        public static int primaryDark = 2131034869;
        public static int accent = 2131034137;
        public static int accentDark = 2131034138;
        public static int bg = 2131034147;
        public static int cardStroke = 2131034160;
        public static int textPrimary = 2131034894;
        public static int textSecondary = 2131034895;
        public static int white = 2131034898;
        public static int gold = 2131034212;
        public static int silver = 2131034885;
        public static int bronze = 2131034155;
        public static int success = 2131034886;
        public static int danger = 2131034165;
        public static int textLight = 2131034893;
        public static int blackOverlay = 2131034148;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher = 2131165332;
        public static int bg_card = 2131165305;
        public static int bg_hero = 2131165306;
        public static int bg_login = 2131165307;
        public static int bg_pill = 2131165308;
    }

    public static final class raw {
        private raw() { }
        public static int gunshot = 2131623936;
    }

    public static final class id {
        private id() { }
        public static int tvTitle = 2131231324;
        public static int btnSave = 2131230845;
        public static int laneContainer = 2131230999;
        public static int splitsContainer = 2131231186;
        public static int inputRow = 2131230991;
        public static int etLaneTime = 2131230942;
        public static int btnEvents = 2131230827;
        public static int btnAnnounce = 2131230820;
        public static int btnCheckin = 2131230826;
        public static int cardHero = 2131230859;
        public static int btnBracket = 2131230823;
        public static int btnResults = 2131230841;
        public static int tvMeetName = 2131231298;
        public static int pbProgress = 2131231121;
        public static int tvProgress = 2131231302;
        public static int tvGreeting = 2131231281;
        public static int tvUserName = 2131231326;
        public static int btnLogout = 2131230832;
        public static int categoryRow = 2131230864;
        public static int container = 2131230886;
        public static int scheduleContainer = 2131231146;
        public static int stEvents = 2131231195;
        public static int stHeats = 2131231196;
        public static int stAthletes = 2131231194;
        public static int stResults = 2131231197;
        public static int listContainer = 2131231007;
        public static int announcementContainer = 2131230798;
        public static int tvScheduleCount = 2131231315;
        public static int tvCount = 2131231274;
        public static int tvTimerB = 2131231323;
        public static int tvCamHintA = 2131231268;
        public static int tvCamHintB = 2131231269;
        public static int textureA = 2131231240;
        public static int textureB = 2131231241;
        public static int tvA = 2131231259;
        public static int tvB = 2131231265;
        public static int btnPlayPause = 2131230836;
        public static int btnPrevFrame = 2131230837;
        public static int btnNextFrame = 2131230835;
        public static int seekBar = 2131231163;
        public static int tvFrameInfo = 2131231280;
        public static int tvResultEvent = 2131231307;
        public static int tvResultAthlete = 2131231306;
        public static int tvResultScore = 2131231308;
        public static int etUser = 2131230945;
        public static int etPass = 2131230943;
        public static int btnLogin = 2131230831;
        public static int etServer = 2131230944;
        public static int tilServer = 2131231242;
        public static int myTaskContainer = 2131231071;
        public static int cardJoin = 2131230860;
        public static int tvJoinStatus = 2131231289;
        public static int btnLoad = 2131230829;
        public static int rowLane = 2131231140;
        public static int btnManual = 2131230833;
        public static int manualRow = 2131231011;
        public static int btnRefresh = 2131230840;
        public static int btnFireStart = 2131230828;
        public static int btnLocalStart = 2131230830;
        public static int btnResync = 2131230842;
        public static int tvInfo = 2131231288;
        public static int tvT0A = 2131231321;
        public static int tvT0B = 2131231322;
        public static int tvMatchTitle = 2131231296;
        public static int tvMatchSub = 2131231295;
        public static int btnRoleA = 2131230843;
        public static int btnRoleB = 2131230844;
        public static int tvRoleBadge = 2131231309;
        public static int cardReplay = 2131230861;
        public static int btnRecStart = 2131230838;
        public static int btnWinA = 2131230853;
        public static int btnRecStop = 2131230839;
        public static int btnUploadVideo = 2131230852;
        public static int tvRecordA = 2131231305;
        public static int tvRecBadgeB = 2131231304;
        public static int cardRole = 2131230862;
        public static int btnWinB = 2131230854;
        public static int tvEventName = 2131231277;
        public static int tvEventSub = 2131231279;
        public static int tvSchedTime = 2131231314;
        public static int tvSchedTag = 2131231313;
        public static int btnBack = 2131230822;
        public static int tvHeatTitle = 2131231286;
        public static int tvHeatSub = 2131231285;
        public static int btnAddAttempt = 2131230819;
        public static int tvAnnTitle = 2131231262;
        public static int tvAnnContent = 2131231260;
        public static int tvMeetYear = 2131231300;
        public static int tvMeetDate = 2131231297;
        public static int tvSub = 2131231319;
        public static int tvBest = 2131231266;
        public static int tvCheckinName = 2131231271;
        public static int tvCheckinLane = 2131231270;
        public static int tvCheckinSub = 2131231272;
        public static int tvLaneNo = 2131231292;
        public static int tvLaneName = 2131231291;
        public static int etCode = 2131230941;
        public static int btnTaskCheckin = 2131230850;
        public static int tvLoginSubtitle = 2131231294;
        public static int tvMyTaskCount = 2131231301;
        public static int btnAssign = 2131230821;
        public static int btnBtSpeaker = 2131230824;
        public static int btnCapture = 2131230825;
        public static int btnMarkTime = 2131230834;
        public static int btnSpeed05 = 2131230846;
        public static int btnSpeed1 = 2131230847;
        public static int btnSpeed2 = 2131230848;
        public static int btnSplitAssign = 2131230849;
        public static int btnUploadResults = 2131230851;
        public static int panelA = 2131231111;
        public static int panelB = 2131231112;
        public static int tvAnnTime = 2131231261;
        public static int tvAnnType = 2131231263;
        public static int tvAthleteName = 2131231264;
        public static int tvBib = 2131231267;
        public static int tvCollege = 2131231273;
        public static int tvDevice = 2131231275;
        public static int tvEventGender = 2131231276;
        public static int tvEventRight = 2131231278;
        public static int tvGroupInfo = 2131231282;
        public static int tvHeatNo = 2131231283;
        public static int tvHeatStatus = 2131231284;
        public static int tvHint = 2131231287;
        public static int tvLaneHint = 2131231290;
        public static int tvLaneSub = 2131231293;
        public static int tvMeetStatus = 2131231299;
        public static int tvRank = 2131231303;
        public static int tvSchedDate = 2131231310;
        public static int tvSchedEvent = 2131231311;
        public static int tvSchedSub = 2131231312;
        public static int tvSplitCount = 2131231316;
        public static int tvSplitIndex = 2131231317;
        public static int tvSplitTime = 2131231318;
        public static int tvSyncInfo = 2131231320;
        public static int tvUnit = 2131231325;
        public static int videoView = 2131231333;
    }

    public static final class layout {
        private layout() { }
        public static int activity_login = 2131427362;
        public static int activity_main = 2131427363;
        public static int activity_checkin = 2131427358;
        public static int activity_collect = 2131427359;
        public static int activity_timing = 2131427365;
        public static int activity_results = 2131427364;
        public static int item_checkin = 2131427385;
        public static int activity_bracket = 2131427357;
        public static int activity_events = 2131427360;
        public static int activity_heats = 2131427361;
        public static int activity_announcement = 2131427356;
        public static int item_announcement = 2131427384;
        public static int item_match = 2131427389;
        public static int item_collect_row = 2131427386;
        public static int item_schedule = 2131427391;
        public static int item_event = 2131427387;
        public static int item_result = 2131427390;
        public static int item_heat = 2131427388;
        public static int item_split = 2131427392;
        public static int item_timing_lane = 2131427393;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131689500;
        public static int login_demo_hint = 2131689527;
    }

    public static final class style {
        private style() { }
        public static int StatValue = 2131755414;
        public static int StatLabel = 2131755413;
        public static int CardTitle = 2131755296;
        public static int CardSub = 2131755295;
        public static int Theme_SportsMeet = 2131755637;
    }
}
