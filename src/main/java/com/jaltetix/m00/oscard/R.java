package com.jaltetix.m00.oscard;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bloobType_array = 2130903040;

        public static int contactCounty_array = 2130903041;

        public static int language_array = 2130903042;
    }

    public static final class attr {
        private attr() {}

        public static int civ_border_color = 2130968795;

        public static int civ_border_overlay = 2130968796;

        public static int civ_border_width = 2130968797;

        public static int civ_circle_background_color = 2130968798;
    }

    public static final class color {
        private color() {}

        public static int bottomNavigation = 2131099681;

        public static int buttonBlue = 2131099692;

        public static int buttonGreen = 2131099693;

        public static int buttonInquiry = 2131099694;

        public static int buttonOrange = 2131099695;

        public static int buttonPressedBlue = 2131099696;

        public static int buttonPressedGreen = 2131099697;

        public static int buttonPressedOrange = 2131099698;

        public static int colorAccent = 2131099705;

        public static int colorBlack = 2131099706;

        public static int colorBlue = 2131099707;

        public static int colorGray1 = 2131099708;

        public static int colorGray2 = 2131099709;

        public static int colorGray3 = 2131099710;

        public static int colorGray4 = 2131099711;

        public static int colorGray5 = 2131099712;

        public static int colorGray6 = 2131099713;

        public static int colorGray7 = 2131099714;

        public static int colorGray8 = 2131099715;

        public static int colorGray9 = 2131099716;

        public static int colorGreen1 = 2131099717;

        public static int colorGreen2 = 2131099718;

        public static int colorGreen3 = 2131099719;

        public static int colorLightBlue = 2131099720;

        public static int colorLightYellow = 2131099721;

        public static int colorOrange = 2131099722;

        public static int colorPrimary = 2131099723;

        public static int colorPrimaryDark = 2131099724;

        public static int colorRed = 2131099725;

        public static int colorRed2 = 2131099726;

        public static int colorTheme = 2131099727;

        public static int colorWhite = 2131099728;

        public static int colorYellow = 2131099729;

        public static int labelGreen = 2131099789;

        public static int loginBg = 2131099790;

        public static int seekBar = 2131100459;

        public static int sideNavigation = 2131100460;

        public static int sideNavigationText = 2131100461;

        public static int sideNavigationTitle = 2131100462;

        public static int switchBar = 2131100463;

        public static int toolbar = 2131100470;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131165265;

        public static int activity_vertical_margin = 2131165266;

        public static int design_bottom_navigation_active_text_size = 2131165285;

        public static int design_bottom_navigation_height = 2131165287;

        public static int design_bottom_navigation_text_size = 2131165294;

        public static int fab_margin = 2131165332;

        public static int nav_header_height = 2131165962;

        public static int nav_header_vertical_spacing = 2131165963;

        public static int text_margin = 2131165983;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_background = 2131230841;

        public static int bg_home = 2131230842;

        public static int bg_launch = 2131230843;

        public static int bg_login = 2131230844;

        public static int custom_button = 2131230872;

        public static int custom_button2 = 2131230873;

        public static int custom_button3 = 2131230874;

        public static int custom_button4 = 2131230875;

        public static int custom_edittext = 2131230876;

        public static int custom_edittext_focused = 2131230877;

        public static int custom_edittext_normal = 2131230878;

        public static int custom_progress = 2131230879;

        public static int custom_qualifiedlecturer = 2131230880;

        public static int custom_textview = 2131230881;

        public static int ic_arrow = 2131230889;

        public static int ic_arrow_back_white_24dp = 2131230891;

        public static int ic_baseline_language_24 = 2131230892;

        public static int ic_call = 2131230893;

        public static int ic_checkin = 2131230894;

        public static int ic_checkin_normal = 2131230895;

        public static int ic_checkin_selected = 2131230896;

        public static int ic_circle_black_24dp = 2131230897;

        public static int ic_credit_card = 2131230900;

        public static int ic_credit_card2 = 2131230901;

        public static int ic_credit_card3 = 2131230902;

        public static int ic_credit_card_24dp = 2131230903;

        public static int ic_delete = 2131230904;

        public static int ic_download = 2131230905;

        public static int ic_event_note_24dp = 2131230906;

        public static int ic_face = 2131230907;

        public static int ic_help_outline_black_24dp = 2131230908;

        public static int ic_home = 2131230909;

        public static int ic_home_normal = 2131230910;

        public static int ic_home_selected = 2131230911;

        public static int ic_inoutrecord = 2131230912;

        public static int ic_labor = 2131230914;

        public static int ic_labor_normal = 2131230915;

        public static int ic_labor_selected = 2131230916;

        public static int ic_menu_camera = 2131230920;

        public static int ic_menu_gallery = 2131230921;

        public static int ic_menu_manage = 2131230922;

        public static int ic_menu_send = 2131230923;

        public static int ic_menu_share = 2131230924;

        public static int ic_menu_slideshow = 2131230925;

        public static int ic_message = 2131230926;

        public static int ic_message_black_24dp = 2131230927;

        public static int ic_message_normal = 2131230928;

        public static int ic_message_selected = 2131230929;

        public static int ic_onesignal_large_icon_default = 2131230934;

        public static int ic_pc = 2131230936;

        public static int ic_photo_camera = 2131230937;

        public static int ic_photo_camera_black_48dp = 2131230938;

        public static int ic_pic_file = 2131230939;

        public static int ic_qrcode = 2131230940;

        public static int ic_remove_red_eye_black_24dp = 2131230941;

        public static int ic_search = 2131230942;
        public static int ic_search_24dp = 2131230943;

        public static int ic_training = 2131230945;

        public static int ic_training_normal = 2131230946;

        public static int ic_training_selected = 2131230947;

        public static int line_h = 2131230948;

        public static int nopic = 2131231008;

        public static int qrcode = 2131231021;

        public static int side_nav_bar = 2131231022;

        public static int virtualcard = 2131231026;
    }

    public static final class id {
        private id() {}

        public static int action_showCard = 2131296324;

        public static int btnAddReTraining = 2131296363;

        public static int btnCallCustomerService = 2131296364;

        public static int btnCancel = 2131296365;

        public static int btnConfirm = 2131296366;

        public static int btnDeleteLabor = 2131296367;

        public static int btnDeleteReTraining = 2131296368;

        public static int btnEditLabor = 2131296369;

        public static int btnEditQualifiedLecturer = 2131296370;

        public static int btnEditReTraining = 2131296371;

        public static int btnFinish = 2131296372;

        public static int btnGetValidateCode = 2131296373;

        public static int btnLogin = 2131296374;

        public static int btnNextStep = 2131296375;

        public static int btnOriginPasswordCheck = 2131296376;

        public static int btnPasswordCheck = 2131296377;

        public static int btnPasswordCheckAgain = 2131296378;

        public static int btnPhotoTest = 2131296379;

        public static int btnRegister = 2131296380;

        public static int btnSaveLabor = 2131296381;

        public static int btnSaveQualifiedLecturer = 2131296382;

        public static int btnSaveReTraining = 2131296383;

        public static int btnStartPhotoTest = 2131296384;

        public static int btnTakePhoto = 2131296385;

        public static int btnToFaceLoginPage = 2131296386;

        public static int btnToLoginPage = 2131296387;

        public static int btnUpload = 2131296388;

        public static int cardView = 2131296394;

        public static int cardViewInout = 2131296395;

        public static int cardViewQrcode = 2131296396;

        public static int cdLayout = 2131296398;

        public static int checkboxAgree = 2131296408;

        public static int container = 2131296421;

        public static int drawer_layout = 2131296463;

        public static int emptyLayout = 2131296473;

        public static int etBirthday = 2131296479;

        public static int etContactAddress = 2131296480;

        public static int etContactMobileTel = 2131296481;

        public static int etEmail = 2131296482;

        public static int etEmergencyName1 = 2131296483;

        public static int etEmergencyPhone1 = 2131296484;

        public static int etMemId = 2131296485;

        public static int etOrganizer = 2131296486;

        public static int etOriginPassword = 2131296487;

        public static int etPassword = 2131296488;

        public static int etPasswordAgain = 2131296489;

        public static int etPhoneNum = 2131296490;

        public static int etResume = 2131296491;

        public static int etServicePlace = 2131296492;

        public static int etTrHour = 2131296493;

        public static int etTrName = 2131296494;

        public static int etValidateCode = 2131296495;

        public static int focusPoint = 2131296512;

        public static int frameLayout = 2131296515;

        public static int group0 = 2131296523;

        public static int group1 = 2131296524;

        public static int group2 = 2131296525;

        public static int group3 = 2131296526;

        public static int group4 = 2131296527;

        public static int group5 = 2131296528;

        public static int group6 = 2131296529;

        public static int group7 = 2131296530;

        public static int group8 = 2131296531;

        public static int gvFile = 2131296535;

        public static int ivBackground = 2131296558;

        public static int ivCode = 2131296559;

        public static int ivDeleteIcon = 2131296560;

        public static int ivDownloadCard = 2131296561;

        public static int ivFaceLogin = 2131296562;

        public static int ivFilePreview = 2131296563;

        public static int ivFunction = 2131296564;

        public static int ivLaborPhoto = 2131296565;

        public static int ivPhoto = 2131296566;

        public static int ivTitleImage = 2131296567;

        public static int linearLayout = 2131296579;

        public static int linearLayout1 = 2131296580;

        public static int linearLayout2 = 2131296581;

        public static int linearLayout3 = 2131296582;

        public static int linearLayout4 = 2131296583;

        public static int linearLayout5 = 2131296584;

        public static int linearLayout6 = 2131296585;

        public static int linearLayout7 = 2131296586;

        public static int linearLayout8 = 2131296587;

        public static int linearLayoutReTrainingMark = 2131296588;

        public static int llCardViewRetraining = 2131296591;

        public static int llFunction = 2131296592;

        public static int llTraining = 2131296593;

        public static int nav_face_setting = 2131296655;

        public static int nav_language = 2131296656;

        public static int nav_listReTraining = 2131296657;

        public static int nav_logout = 2131296658;

        public static int nav_notification_setting = 2131296659;

        public static int nav_photoTest = 2131296660;

        public static int nav_privacyPolicy = 2131296661;

        public static int nav_resetPassword = 2131296662;

        public static int nav_systemInformation = 2131296663;

        public static int nav_view = 2131296664;

        public static int navigation = 2131296665;

        public static int navigation_home = 2131296673;

        public static int navigation_labor = 2131296674;

        public static int navigation_message = 2131296675;

        public static int navigation_training = 2131296676;

        public static int privacy1 = 2131296729;

        public static int progressBar = 2131296730;

        public static int rbEN = 2131296735;

        public static int rbID = 2131296736;

        public static int rbIN = 2131296737;

        public static int rbJP = 2131296738;

        public static int rbTH = 2131296739;

        public static int rbTW = 2131296740;

        public static int rbVN = 2131296741;

        public static int relativeLayout = 2131296743;

        public static int rgLanguage = 2131296746;

        public static int rvFAQ = 2131296753;

        public static int rvInoutRecord = 2131296754;

        public static int rvMessageInfo = 2131296755;

        public static int rvReTrainingInfo = 2131296756;

        public static int spBloobType = 2131296795;

        public static int spContactCounty = 2131296796;

        public static int spLanguage = 2131296797;

        public static int switchFaceLogin = 2131296822;

        public static int switchNotification = 2131296823;

        public static int toolbar = 2131296859;

        public static int tvAccount = 2131296871;

        public static int tvAnnotation1 = 2131296872;

        public static int tvAnswer = 2131296873;

        public static int tvAttachment = 2131296874;

        public static int tvBloobType = 2131296875;

        public static int tvChangeNameLink = 2131296876;

        public static int tvContactAddress = 2131296877;

        public static int tvContactMobileTel = 2131296878;

        public static int tvContent = 2131296879;

        public static int tvCsName = 2131296880;

        public static int tvEffectiveTime = 2131296881;

        public static int tvEmail = 2131296882;

        public static int tvEmergencyName1 = 2131296883;

        public static int tvEmergencyPhone1 = 2131296884;

        public static int tvFaceLogin = 2131296885;

        public static int tvFirstTrainingDate = 2131296886;

        public static int tvForgetPassword = 2131296887;

        public static int tvFunction = 2131296888;

        public static int tvGender = 2131296889;

        public static int tvInoutTime = 2131296890;

        public static int tvLaborName = 2131296891;

        public static int tvMessage = 2131296892;

        public static int tvMessageBadge = 2131296893;

        public static int tvName = 2131296894;

        public static int tvOrganizer = 2131296895;

        public static int tvPublishDate = 2131296896;

        public static int tvQualifiedLecturer = 2131296897;

        public static int tvQuestion = 2131296898;

        public static int tvReTrainingMark = 2131296899;

        public static int tvRegister = 2131296900;

        public static int tvStatus = 2131296901;

        public static int tvSystemVersion = 2131296902;

        public static int tvTakePhotoDescription = 2131296903;

        public static int tvTestDescription = 2131296904;

        public static int tvTitle = 2131296905;

        public static int tvToLoginPage = 2131296906;

        public static int tvTrDate = 2131296907;

        public static int tvTrDateAndTrHour = 2131296908;

        public static int tvTrHr = 2131296909;

        public static int tvTrId = 2131296910;

        public static int tvTrName = 2131296911;

        public static int tvTrainingEndDate = 2131296912;

        public static int zXingScannerView = 2131296937;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_login = 2131492892;

        public static int activity_loginface = 2131492893;

        public static int activity_loginfirst = 2131492894;

        public static int activity_main = 2131492895;

        public static int activity_register = 2131492896;

        public static int activity_scanqrcode = 2131492897;

        public static int activity_set_password = 2131492898;

        public static int activity_show_card = 2131492899;

        public static int activity_validate = 2131492900;

        public static int activity_welcome = 2131492901;

        public static int app_bar_main = 2131492902;

        public static int cardview_faq = 2131492905;

        public static int cardview_inoutfunction = 2131492906;

        public static int cardview_inoutrecord = 2131492907;

        public static int cardview_message = 2131492908;

        public static int cardview_retraining = 2131492909;

        public static int cardview_retraininginfo = 2131492910;

        public static int cardview_signqrcode = 2131492911;

        public static int cardview_training = 2131492912;

        public static int content_main = 2131492913;

        public static int dialog_phototest = 2131492930;

        public static int dialog_privacy = 2131492931;

        public static int dialog_sysmsg = 2131492932;

        public static int dialog_verifyaccount = 2131492933;

        public static int fragment_face_setting = 2131492934;

        public static int fragment_faq = 2131492935;

        public static int fragment_home = 2131492936;

        public static int fragment_labor = 2131492937;

        public static int fragment_labor_edit = 2131492938;

        public static int fragment_language = 2131492939;

        public static int fragment_list_inout = 2131492940;

        public static int fragment_list_retraining = 2131492941;

        public static int fragment_message = 2131492942;

        public static int fragment_notification_setting = 2131492943;

        public static int fragment_photo_test = 2131492944;

        public static int fragment_privacypolicy = 2131492945;

        public static int fragment_qualifiedlecturer_edit = 2131492946;

        public static int fragment_resetpassword = 2131492947;

        public static int fragment_retraining_edit = 2131492948;

        public static int fragment_system_information = 2131492949;

        public static int fragment_training = 2131492950;

        public static int gridview_file = 2131492951;

        public static int layout_message_badge = 2131492952;

        public static int nav_header_main = 2131493004;
    }

    public static final class menu {
        private menu() {
        }

        public static int activity_main_drawer = 2131623936;

        public static int main = 2131623937;

        public static int navigation = 2131623938;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int action_showCard = 2131886107;

        public static int app_name = 2131886109;

        public static int btn_accountLogin = 2131886117;

        public static int btn_addNewData = 2131886118;

        public static int btn_callCustomerService = 2131886119;

        public static int btn_cancel = 2131886120;

        public static int btn_clickToPhotoTest = 2131886121;

        public static int btn_confirm = 2131886122;

        public static int btn_confirm2 = 2131886123;

        public static int btn_confirmSubmit = 2131886124;

        public static int btn_delete = 2131886125;

        public static int btn_deleteLabor = 2131886126;

        public static int btn_edit = 2131886127;

        public static int btn_editQualifiedLecturer = 2131886128;

        public static int btn_faceLogin = 2131886129;

        public static int btn_finish = 2131886130;

        public static int btn_firstRegister = 2131886131;

        public static int btn_forgetPassword = 2131886132;

        public static int btn_getValidateCode = 2131886133;

        public static int btn_inoutRecord = 2131886134;

        public static int btn_login = 2131886135;

        public static int btn_nextStep = 2131886136;

        public static int btn_notification = 2131886137;

        public static int btn_openFaceRecognition = 2131886138;

        public static int btn_photoTest = 2131886139;

        public static int btn_register = 2131886140;

        public static int btn_signQrcode = 2131886141;

        public static int btn_startPhotoTest = 2131886142;

        public static int btn_toLoginPage = 2131886143;

        public static int btn_upload = 2131886144;

        public static int btn_uploadDucument = 2131886145;

        public static int btn_uploadDucumentAlready = 2131886146;

        public static int checkbox_agree = 2131886150;

        public static int customer_service_phone_number = 2131886171;

        public static int description1 = 2131886172;

        public static int description1_1 = 2131886173;

        public static int description1_2 = 2131886174;

        public static int description1_3 = 2131886175;

        public static int description2 = 2131886176;

        public static int description3 = 2131886177;

        public static int description4 = 2131886178;

        public static int description5 = 2131886179;

        public static int description6 = 2131886180;

        public static int description7 = 2131886181;

        public static int faceSetting_description1 = 2131886187;

        public static int faceSetting_description2 = 2131886188;

        public static int faceSetting_description3 = 2131886189;

        public static int faceSetting_description4 = 2131886190;

        public static int faceSetting_description5 = 2131886191;

        public static int label_QualifiedInstructor = 2131886208;

        public static int hint_birthday = 2131886197;

        public static int hint_cardId = 2131886198;

        public static int hint_cellphoneNum = 2131886199;

        public static int hint_newPasswordAgain = 2131886200;

        public static int hint_originPassword = 2131886201;

        public static int hint_password = 2131886202;

        public static int hint_passwordAgain = 2131886203;

        public static int hint_setPassword = 2131886204;

        public static int hint_validateCode = 2131886205;

        public static int label_account = 2131886209;

        public static int label_appVersion = 2131886210;

        public static int label_birthday = 2131886211;

        public static int label_bloodType = 2131886212;

        public static int label_cardNum = 2131886213;

        public static int label_checkPassword = 2131886214;

        public static int label_contactAddress = 2131886215;

        public static int label_contactMobileTel = 2131886216;

        public static int label_currentUnit = 2131886217;

        public static int label_email = 2131886218;

        public static int label_emergencyName1 = 2131886219;

        public static int label_emergencyPhone1 = 2131886220;

        public static int label_firstTrainingDate = 2131886221;

        public static int label_gender = 2131886222;

        public static int label_healthEducationTraining = 2131886223;

        public static int label_laborName = 2131886224;

        public static int label_name = 2131886225;

        public static int label_newPassword = 2131886226;

        public static int label_originPassword = 2131886227;

        public static int label_osVersion = 2131886228;

        public static int label_password = 2131886229;

        public static int label_phoneNumber = 2131886230;

        public static int label_reTrainingMark = 2131886231;

        public static int label_supportDocument = 2131886232;

        public static int label_supportDocumentR = 2131886233;

        public static int label_trDate = 2131886234;

        public static int label_trDateR = 2131886235;

        public static int label_trHr = 2131886236;

        public static int label_trHrR = 2131886237;

        public static int label_trId = 2131886238;

        public static int label_trName = 2131886239;

        public static int label_trNameR = 2131886240;

        public static int label_trOrganizer = 2131886241;

        public static int label_trOrganizerR = 2131886242;

        public static int label_trainingDeadline = 2131886243;

        public static int label_validateCode = 2131886244;

        public static int label_workExperience = 2131886245;

        public static int msg_MessageNotFound = 2131886288;

        public static int msg_NoNetwork = 2131886289;

        public static int msg_bindAccount = 2131886290;

        public static int msg_checkPassword = 2131886291;

        public static int msg_confirmDelete = 2131886292;

        public static int msg_confirmDownloadCard = 2131886293;

        public static int msg_dataNotFound = 2131886294;

        public static int msg_dataUnderReview = 2131886295;

        public static int msg_deleteLabor = 2131886296;

        public static int msg_disabled = 2131886297;

        public static int msg_downloadCardDone = 2131886298;

        public static int msg_emptyAccountBirthday = 2131886299;

        public static int msg_emptyAccountPassword = 2131886300;

        public static int msg_emptyPassword = 2131886301;

        public static int msg_emptyPhone = 2131886302;

        public static int msg_emptyValidateCode = 2131886303;

        public static int msg_enabled = 2131886304;

        public static int msg_eqPassword = 2131886305;

        public static int msg_faceLoginService = 2131886306;

        public static int msg_gpsAlert = 2131886307;

        public static int msg_gpsCheck = 2131886308;

        public static int msg_inoutNotFound = 2131886309;

        public static int msg_notUpload = 2131886310;

        public static int msg_oneTimeUploadLimit = 2131886311;

        public static int msg_overSixPic = 2131886312;

        public static int msg_permissionDeny = 2131886313;

        public static int msg_photoTestCheck = 2131886314;

        public static int msg_qrcodeError = 2131886315;

        public static int msg_registerAttention = 2131886316;

        public static int msg_reviewNotPass = 2131886317;

        public static int msg_reviewPass = 2131886318;

        public static int msg_signQrcode = 2131886319;

        public static int msg_systemError = 2131886320;

        public static int msg_unableConnect = 2131886321;

        public static int msg_uploadLimit = 2131886322;

        public static int msg_wrongImgType = 2131886323;

        public static int notificationSetting_description1 = 2131886407;

        public static int nav_bottom_checkIn = 2131886386;

        public static int nav_bottom_home = 2131886387;

        public static int nav_bottom_labor = 2131886388;

        public static int nav_bottom_message = 2131886389;

        public static int nav_bottom_training = 2131886390;

        public static int nav_header_desc = 2131886391;

        public static int nav_header_subtitle = 2131886392;

        public static int nav_header_title = 2131886393;

        public static int nav_side_FAQ = 2131886394;

        public static int nav_side_face_setting = 2131886395;

        public static int nav_side_language = 2131886396;

        public static int nav_side_listReTraining = 2131886397;

        public static int nav_side_logout = 2131886398;

        public static int nav_side_notification_setting = 2131886399;

        public static int nav_side_personalDataCollectionAgreement = 2131886400;

        public static int nav_side_photo_test = 2131886401;

        public static int nav_side_privacyPolicy = 2131886402;

        public static int nav_side_resetPassword = 2131886403;

        public static int nav_side_systemInformation = 2131886404;

        public static int navigation_drawer_close = 2131886405;

        public static int navigation_drawer_open = 2131886406;

        public static int photoTest_description1 = 2131886418;

        public static int photoTest_description11 = 2131886419;

        public static int photoTest_description12 = 2131886420;

        public static int photoTest_description13 = 2131886421;

        public static int photoTest_description14 = 2131886422;

        public static int photoTest_description15 = 2131886423;

        public static int photoTest_description2 = 2131886424;

        public static int photoTest_description3 = 2131886425;

        public static int photoTest_description4 = 2131886426;

        public static int photoTest_description5 = 2131886427;

        public static int photoTest_description6 = 2131886428;

        public static int photoTest_description7 = 2131886429;

        public static int photoTest_description8 = 2131886430;

        public static int photoTest_description9 = 2131886431;

        public static int privacyPolicy = 2131886432;

        public static int privacyPolicy7_1 = 2131886433;

        public static int privacyPolicy7_10 = 2131886434;

        public static int privacyPolicy7_2 = 2131886435;

        public static int privacyPolicy7_3 = 2131886436;

        public static int privacyPolicy7_4 = 2131886437;

        public static int privacyPolicy7_5 = 2131886438;

        public static int privacyPolicy7_6 = 2131886439;

        public static int privacyPolicy7_7 = 2131886440;

        public static int privacyPolicy7_8 = 2131886441;

        public static int privacyPolicy7_9 = 2131886442;

        public static int title_activity_main = 2131886450;

        public static int title_cellphoneNumValidate = 2131886451;

        public static int title_forgetPassword = 2131886452;

        public static int title_login = 2131886453;

        public static int title_register = 2131886454;

        public static int title_setLoginPassword = 2131886455;

        public static int title_setNewPassword = 2131886456;

        public static int title_setNewPassword2 = 2131886457;

        public static int title_systemInfo = 2131886458;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131951627;

        public static int AppTheme_AppBarOverlay = 2131951628;

        public static int AppTheme_NoActionBar = 2131951629;

        public static int AppTheme_NoActionBar_Fullscreen = 2131951630;

        public static int AppTheme_NoActionBar_Fullscreen_ShowCard = 2131951631;

        public static int AppTheme_PopupOverlay = 2131951632;

        public static int RippleWhite = 2131951946;

        public static int ThemeOverlay_MySwitchCompat = 2131952368;

        public static int myNavigationDrawerStyle = 2131952746;
    }

    public static final class styleable {
        private styleable() {}

        public static int CircleImage_civ_border_color;

        public static int CircleImage_civ_border_overlay = 1;

        public static int CircleImage_civ_border_width = 2;

        public static int CircleImage_civ_circle_background_color = 3;

        public static int[] CircleImage = {2130968795, 2130968796, 2130968797, 2130968798};
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2132082689;
    }
}
