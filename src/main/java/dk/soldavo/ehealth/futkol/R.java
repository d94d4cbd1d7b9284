package dk.soldavo.ehealth.futkol;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f060022;
        public static int border_color = 0x7f060023;
        public static int brand_base = 0x7f060024;
        public static int brand_dark = 0x7f060025;
        public static int button = 0x7f060030;
        public static int leave_video_color = 0x7f06006a;
        public static int purple_200 = 0x7f0600ca;
        public static int purple_500 = 0x7f0600cb;
        public static int purple_700 = 0x7f0600cc;
        public static int teal_200 = 0x7f0600da;
        public static int teal_700 = 0x7f0600db;
        public static int white = 0x7f0600e0;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fab_margin = 0x7f070093;
        public static int margin_dialog_horizontal = 0x7f0700a2;
        public static int round_button_corner_radius = 0x7f070198;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int camera_off = 0x7f080067;
        public static int camera_on = 0x7f080068;
        public static int end_call = 0x7f080070;
        public static int ic_launcher_background = 0x7f08007c;
        public static int ic_launcher_background_debug = 0x7f08007d;
        public static int ic_launcher_background_education = 0x7f08007e;
        public static int ic_launcher_background_exttest = 0x7f08007f;
        public static int ic_launcher_background_preprod = 0x7f080080;
        public static int ic_launcher_background_test = 0x7f080081;
        public static int ic_launcher_foreground = 0x7f080082;
        public static int microphone_off = 0x7f080093;
        public static int microphone_on = 0x7f080094;
        public static int participants = 0x7f0800ad;
    }

    public static final class font {
        private font() {
        }

        public static int nunito = 0x7f090000;
    }

    public static final class id {
        private id() {
        }

        public static int audio = 0x7f0a004d;
        public static int bottombar = 0x7f0a0058;
        public static int closeCallButton = 0x7f0a0073;
        public static int demoMode = 0x7f0a0087;
        public static int disconnect = 0x7f0a0093;
        public static int localRenderer = 0x7f0a00dc;
        public static int main_web_view = 0x7f0a00dd;
        public static int participants = 0x7f0a012d;
        public static int participantsIcon = 0x7f0a012e;
        public static int remoteRenderer = 0x7f0a013c;
        public static int scrollView1 = 0x7f0a014e;
        public static int stayButton = 0x7f0a0179;
        public static int textView = 0x7f0a0197;
        public static int video = 0x7f0a01b7;
        public static int whitelistTable = 0x7f0a01bf;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_video_view = 0x7f0d001c;
        public static int activity_web_view = 0x7f0d001d;
        public static int device_setup_activity = 0x7f0d0030;
        public static int video_close_dialog = 0x7f0d0078;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_debug = 0x7f0e0001;
        public static int ic_launcher_debug_round = 0x7f0e0002;
        public static int ic_launcher_education = 0x7f0e0003;
        public static int ic_launcher_education_round = 0x7f0e0004;
        public static int ic_launcher_exttest = 0x7f0e0005;
        public static int ic_launcher_exttest_round = 0x7f0e0006;
        public static int ic_launcher_preprod = 0x7f0e0007;
        public static int ic_launcher_preprod_round = 0x7f0e0008;
        public static int ic_launcher_round = 0x7f0e0009;
        public static int ic_launcher_test = 0x7f0e000a;
        public static int ic_launcher_test_round = 0x7f0e000b;
    }

    public static final class string {
        private string() {
        }

        public static int action_settings = 0x7f11001b;
        public static int activity_cancel_dialog_body = 0x7f11001c;
        public static int activity_cancel_dialog_button_cancel = 0x7f11001d;
        public static int activity_cancel_dialog_button_decline = 0x7f11001e;
        public static int activity_cancel_dialog_title = 0x7f11001f;
        public static int activity_completed = 0x7f110020;
        public static int activity_pause_info = 0x7f110021;
        public static int activity_submit_failed = 0x7f110022;
        public static int activity_submit_failed_action_abort = 0x7f110023;
        public static int activity_submit_failed_action_close = 0x7f110024;
        public static int activity_submit_failed_action_retry = 0x7f110025;
        public static int activity_submit_failed_action_retrying = 0x7f110026;
        public static int activity_submit_failed_action_sending = 0x7f110027;
        public static int activity_submit_failed_description = 0x7f110028;
        public static int activity_submit_failed_nointernet_description = 0x7f110029;
        public static int activity_title_pause = 0x7f11002a;
        public static int ble_admin_enter_password = 0x7f11002f;
        public static int ble_admin_incorrect_password_message = 0x7f110030;
        public static int ble_admin_password_hint = 0x7f110031;
        public static int bt_setup_accept_action = 0x7f110034;
        public static int bt_setup_choose_action = 0x7f110035;
        public static int bt_setup_data_received = 0x7f110036;
        public static int bt_setup_discovered_title = 0x7f110037;
        public static int bt_setup_ignore_action = 0x7f110038;
        public static int bt_setup_permissions_message = 0x7f110039;
        public static int bt_setup_permissions_title = 0x7f11003a;
        public static int bt_setup_reset_blacklist_button = 0x7f11003b;
        public static int bt_setup_reset_whitelist_button = 0x7f11003c;
        public static int bt_setup_subscribe_action = 0x7f11003d;
        public static int bt_setup_title = 0x7f11003e;
        public static int bt_setup_turned_off_message = 0x7f11003f;
        public static int bt_setup_turned_off_title = 0x7f110040;
        public static int bt_setup_whitelist_title = 0x7f110041;
        public static int button_cancel = 0x7f110042;
        public static int button_close = 0x7f110043;
        public static int button_details = 0x7f110044;
        public static int button_fetch_retry = 0x7f110045;
        public static int button_finish = 0x7f110046;
        public static int button_ignore = 0x7f110047;
        public static int button_logout = 0x7f110048;
        public static int button_next = 0x7f110049;
        public static int button_ok = 0x7f11004a;
        public static int button_previous = 0x7f11004b;
        public static int button_skip = 0x7f11004c;
        public static int button_skip_and_send = 0x7f11004d;
        public static int cancel_description = 0x7f110055;
        public static int cancel_title = 0x7f110056;
        public static int common_timeprefix = 0x7f11005c;
        public static int common_today = 0x7f11005d;
        public static int connection_status_icon = 0x7f11005f;
        public static int default_web_client_id = 0x7f110062;
        public static int demo_mode = 0x7f110063;
        public static int device_picker_card_mobile = 0x7f110065;
        public static int device_picker_card_tablet = 0x7f110066;
        public static int device_picker_description = 0x7f110067;
        public static int device_picker_save = 0x7f110068;
        public static int device_picker_title = 0x7f110069;
        public static int device_setup_button = 0x7f11006a;
        public static int device_setup_title = 0x7f11006b;
        public static int enter_password_message = 0x7f11006c;
        public static int enter_password_title = 0x7f11006d;
        public static int error_description = 0x7f11006e;
        public static int error_fetch_description_messages = 0x7f11006f;
        public static int error_fetch_description_results = 0x7f110070;
        public static int error_loadActivitiesFailed = 0x7f110071;
        public static int error_missing_permissions_message = 0x7f110076;
        public static int error_submit_description_messages = 0x7f110072;
        public static int error_title = 0x7f110073;
        public static int error_unauthorized = 0x7f110074;
        public static int error_wrong_password_message = 0x7f110077;
        public static int error_wrong_password_title = 0x7f110078;
        public static int foobarErrorMessage = 0x7f11008b;
        public static int forgotpin_actions_cancel = 0x7f11008c;
        public static int forgotpin_actions_confirm = 0x7f11008d;
        public static int forgotpin_description = 0x7f11008e;
        public static int forgotpin_title = 0x7f11008f;
        public static int frontpage_about = 0x7f110090;
        public static int frontpage_activitiestoday = 0x7f110091;
        public static int frontpage_calendar = 0x7f110092;
        public static int frontpage_empty = 0x7f110093;
        public static int frontpage_hi = 0x7f110094;
        public static int frontpage_messages = 0x7f110095;
        public static int frontpage_more = 0x7f110096;
        public static int frontpage_notimplemented = 0x7f110097;
        public static int frontpage_results = 0x7f110098;
        public static int frontpage_video_appointments = 0x7f110099;
        public static int gcm_defaultSenderId = 0x7f11009a;
        public static int general_and = 0x7f11009b;
        public static int general_bffClientVersion = 0x7f11009c;
        public static int general_bffVersion = 0x7f11009d;
        public static int general_buildNumber = 0x7f11009e;
        public static int general_error = 0x7f11009f;
        public static int general_fetching = 0x7f1100a0;
        public static int general_image = 0x7f1100a1;
        public static int general_info = 0x7f1100a2;
        public static int general_no = 0x7f1100a3;
        public static int general_ok = 0x7f1100a4;
        public static int general_patientId = 0x7f1100a5;
        public static int general_scrollmore = 0x7f1100a6;
        public static int general_triage_green = 0x7f1100a7;
        public static int general_triage_red = 0x7f1100a8;
        public static int general_triage_yellow = 0x7f1100a9;
        public static int general_version = 0x7f1100aa;
        public static int general_yes = 0x7f1100ab;
        public static int google_api_key = 0x7f1100af;
        public static int google_app_id = 0x7f1100b0;
        public static int google_crash_reporting_api_key = 0x7f1100b1;
        public static int google_storage_bucket = 0x7f1100b2;
        public static int keyboard_delete = 0x7f1100ba;
        public static int login_button = 0x7f1100bf;
        public static int login_description = 0x7f1100bb;
        public static int login_error_bad_internet = 0x7f1100c0;
        public static int login_error_check_device_time = 0x7f1100c1;
        public static int login_error_create = 0x7f1100c2;
        public static int login_error_empty_pin = 0x7f1100c3;
        public static int login_error_key_locked = 0x7f1100c4;
        public static int login_error_no_user = 0x7f1100c5;
        public static int login_error_other = 0x7f1100c6;
        public static int login_error_pin_locked = 0x7f1100c7;
        public static int login_error_positive_button = 0x7f1100c8;
        public static int login_error_reregistration_needed = 0x7f1100c9;
        public static int login_error_title = 0x7f1100ca;
        public static int login_error_token_currupted_reregistration_needed = 0x7f1100cb;
        public static int login_error_try_again = 0x7f1100cc;
        public static int login_error_wrong_pin = 0x7f1100cd;
        public static int login_forgotPin = 0x7f1100bc;
        public static int login_hello = 0x7f1100bd;
        public static int login_pincode = 0x7f1100be;
        public static int logout_button = 0x7f1100ce;
        public static int manufacturer_title = 0x7f1100cf;
        public static int measurement_add = 0x7f1100e4;
        public static int measurement_addComment = 0x7f1100e5;
        public static int measurement_addComment2 = 0x7f1100e6;
        public static int measurement_bloodPressure_diastolic = 0x7f1100e7;
        public static int measurement_bloodPressure_over_spoken = 0x7f1100e8;
        public static int measurement_bloodPressure_systolic = 0x7f1100e9;
        public static int measurement_cancel = 0x7f1100ea;
        public static int measurement_cancelComment = 0x7f1100eb;
        public static int measurement_changeToManual = 0x7f1100ec;
        public static int measurement_confirm = 0x7f1100ed;
        public static int measurement_edit = 0x7f1100ee;
        public static int measurement_enter = 0x7f1100ef;
        public static int measurement_enterBloodPressure = 0x7f1100f0;
        public static int measurement_enterFev = 0x7f1100f1;
        public static int measurement_enterHeight = 0x7f1100f2;
        public static int measurement_enterPulse = 0x7f1100f3;
        public static int measurement_enterResults = 0x7f1100f4;
        public static int measurement_enterRss = 0x7f1100f5;
        public static int measurement_enterSaturation = 0x7f1100f6;
        public static int measurement_enterWeight = 0x7f1100f7;
        public static int measurement_errorMessage_bp_kPa = 0x7f1100f8;
        public static int measurement_errorMessage_delayExpired = 0x7f1100f9;
        public static int measurement_errorMessage_delayExpired_title = 0x7f1100fa;
        public static int measurement_errorMessage_spinner_text = 0x7f1100fb;
        public static int measurement_errorMessage_ws_pounds = 0x7f1100fc;
        public static int measurement_failed_to_automatic_get_measurement_text = 0x7f1100fd;
        public static int measurement_fetchingError = 0x7f1100fe;
        public static int measurement_fetchingMeasurement = 0x7f1100ff;
        public static int measurement_noMeasurement_spoken = 0x7f110100;
        public static int measurement_result = 0x7f110101;
        public static int measurement_resultIdHomeBloodPressure = 0x7f110102;
        public static int measurement_resultIdPulse = 0x7f110103;
        public static int measurement_resultIdSaturation = 0x7f110104;
        public static int measurement_resultIdWeight = 0x7f110105;
        public static int measurement_resultsFound = 0x7f110106;
        public static int measurement_resultsFound_spoken = 0x7f110107;
        public static int measurement_retry = 0x7f110108;
        public static int measurement_showComment = 0x7f110109;
        public static int measurement_type_bloodPressure = 0x7f11010a;
        public static int measurement_type_height = 0x7f11010b;
        public static int measurement_type_manually = 0x7f11010c;
        public static int measurement_type_pulse = 0x7f11010d;
        public static int measurement_type_saturation = 0x7f11010e;
        public static int measurement_type_unknown = 0x7f11010f;
        public static int measurement_type_weight = 0x7f110110;
        public static int measurement_unit_beatsPerMin = 0x7f110111;
        public static int measurement_unit_beatsPerMin_spoken = 0x7f110112;
        public static int measurement_unit_kg = 0x7f110113;
        public static int measurement_unit_kg_spoken = 0x7f110114;
        public static int measurement_unit_liter = 0x7f110115;
        public static int measurement_unit_liter_spoken = 0x7f110116;
        public static int measurement_unit_mmHg = 0x7f110117;
        public static int measurement_unit_mmHg_spoken = 0x7f110118;
        public static int measurement_unit_per30Sec = 0x7f110119;
        public static int measurement_unit_per30Sec_spoken = 0x7f11011a;
        public static int measurement_unit_percentSpO2 = 0x7f11011b;
        public static int measurement_unit_percentSpO2_spoken = 0x7f11011c;
        public static int measurement_unit_unknown = 0x7f11011d;
        public static int measurement_unit_unknown_spoken = 0x7f11011e;
        public static int measurement_validate = 0x7f11011f;
        public static int measurement_warningMessage_bluetoothCommunicationUnavailable = 0x7f110120;
        public static int measurement_warningMessage_bluetoothNotTurnedOn = 0x7f110121;
        public static int measurement_warningMessage_nan_received = 0x7f110122;
        public static int measurement_warningMessage_noBluetoothPermissions = 0x7f110123;
        public static int measurement_warningMessage_po_displaced = 0x7f110124;
        public static int measurement_warningMessage_po_perfusion = 0x7f110125;
        public static int measurement_warningMessage_po_signal = 0x7f110126;
        public static int measurement_warningTitle = 0x7f110127;
        public static int measurementspage_filter_time_1year = 0x7f110128;
        public static int measurementspage_filter_time_30days = 0x7f110129;
        public static int measurementspage_filter_time_3months = 0x7f11012a;
        public static int measurementspage_filter_time_6months = 0x7f11012b;
        public static int measurementspage_filter_time_twoweeks = 0x7f11012c;
        public static int measurementspage_graph_nodata = 0x7f11012d;
        public static int measurementspage_menu_arialabel = 0x7f11012e;
        public static int measurementspage_noresults = 0x7f11012f;
        public static int measurementspage_noresults_questionaire = 0x7f110130;
        public static int measurementspage_table_acknowledged = 0x7f110131;
        public static int measurementspage_table_acknowledged_no = 0x7f110132;
        public static int measurementspage_table_acknowledged_yes = 0x7f110133;
        public static int measurementspage_table_clinical = 0x7f110134;
        public static int measurementspage_table_timeStamp = 0x7f110135;
        public static int measurementspage_table_triage = 0x7f110136;
        public static int measurementspage_table_value = 0x7f110137;
        public static int measurementspage_title = 0x7f110138;

        public static int messages_acknowledged = 0x7f110139;
        public static int messages_back_to_list = 0x7f11013a;
        public static int messages_button_back = 0x7f11013b;
        public static int messages_empty = 0x7f11013c;
        public static int messages_from = 0x7f11013d;
        public static int messages_me = 0x7f11013e;
        public static int messages_message_count = 0x7f11013f;
        public static int messages_message_count_single = 0x7f110140;
        public static int messages_message_placeholder = 0x7f110141;
        public static int messages_new_messages = 0x7f110142;
        public static int messages_newthread_cancel = 0x7f110143;
        public static int messages_newthread_choosecareteam = 0x7f110144;
        public static int messages_newthread_continue = 0x7f110145;
        public static int messages_newthread_description = 0x7f110146;
        public static int messages_newthread_header = 0x7f110147;
        public static int messages_newthread_subject = 0x7f110148;
        public static int messages_newthread_subject_placeholder = 0x7f110149;
        public static int messages_newthread_to = 0x7f11014a;
        public static int messages_send = 0x7f11014b;
        public static int messages_subtitle_all = 0x7f11014c;
        public static int messages_subtitle_start = 0x7f11014d;
        public static int messages_threads_create = 0x7f11014e;
        public static int messages_threads_info_text = 0x7f11014f;

        public static int messages_threads_info_text_header = 0x7f110150;
        public static int messages_threads_label_read = 0x7f110151;
        public static int messages_threads_messages_button = 0x7f110152;
        public static int messages_threads_messages_new_from = 0x7f110153;
        public static int messages_threads_messages_read = 0x7f110154;
        public static int messages_threads_messages_received_time = 0x7f110155;
        public static int messages_title = 0x7f110156;
        public static int messages_to = 0x7f110157;
        public static int model_title = 0x7f110158;
        public static int offline_description = 0x7f11017e;
        public static int offline_title = 0x7f11017f;
        public static int onboarding_logon = 0x7f110180;
        public static int onboarding_notIdenticalPin = 0x7f110181;
        public static int onboarding_repeatPin = 0x7f110182;
        public static int onboarding_repeatPinDescription = 0x7f110183;
        public static int onboarding_selectPin = 0x7f110184;
        public static int onboarding_selectPinDescription = 0x7f110185;
        public static int onboarding_terms_conditions = 0x7f110186;
        public static int onboarding_welcomeParagraph = 0x7f110187;
        public static int onboarding_welcomeTitle = 0x7f110188;
        public static int priority_green = 0x7f11018e;
        public static int priority_red = 0x7f11018f;
        public static int priority_yellow = 0x7f110190;
        public static int project_id = 0x7f110191;
        public static int questionnaire_boolean = 0x7f110192;
        public static int questionnaire_checkbox = 0x7f110193;
        public static int questionnaire_checkboxMax = 0x7f110194;
        public static int questionnaire_checkboxMin = 0x7f110195;
        public static int questionnaire_checkboxMinMax = 0x7f110196;
        public static int questionnaire_finished = 0x7f110197;
        public static int questionnaire_radiobutton = 0x7f110198;
        public static int questionnaire_response_answer = 0x7f110199;
        public static int questionnaire_response_question = 0x7f11019a;
        public static int questionnaire_text = 0x7f11019b;
        public static int questionnaire_unknownItem = 0x7f11019c;
        public static int questionnaire_summary_answer_count = 0x7f11019d;
        public static int questionnaire_summary_back = 0x7f11019e;
        public static int questionnaire_summary_error = 0x7f11019f;
        public static int questionnaire_summary_navigate = 0x7f1101a0;
        public static int questionnaire_summary_skipped = 0x7f1101a1;
        public static int questionnaire_summary_title = 0x7f1101a2;
        public static int remove_device_button = 0x7f1101a3;
        public static int results_menu_questionnaires = 0x7f1101a4;
        public static int results_table_questionnaire = 0x7f1101a5;

        public static int resultspage_body1 = 0x7f1101a6;

        public static int resultspage_header = 0x7f1101a7;
        public static int seamless_activityNotSupported = 0x7f1101a9;
        public static int seamless_confirm = 0x7f1101aa;
        public static int seamless_confirmText = 0x7f1101ab;
        public static int seamless_saveError = 0x7f1101ac;
        public static int serial_number_title = 0x7f1101ae;
        public static int specialization_bp = 0x7f1101b0;
        public static int specialization_icon = 0x7f1101b1;
        public static int specialization_min_ecg = 0x7f1101b2;
        public static int specialization_pulseox = 0x7f1101b3;
        public static int specialization_scale = 0x7f1101b4;
        public static int specialization_title = 0x7f1101b5;
        public static int specialization_unknown = 0x7f1101b6;
        public static int tabheaders_today = 0x7f1101b8;
        public static int tabheaders_voluntary = 0x7f1101b9;
        public static int taskdetail_back = 0x7f1101ba;
        public static int taskdetail_save = 0x7f1101bb;
        public static int tasklist_appointmenttime = 0x7f1101bc;
        public static int tasklist_appointmenttimespan = 0x7f1101bd;
        public static int tasklist_cpr = 0x7f1101be;
        public static int tasklist_deadline = 0x7f1101bf;
        public static int tasklist_deadline_exact = 0x7f1101c0;
        public static int tasklist_description = 0x7f1101c1;
        public static int tasklist_errorDetails = 0x7f1101c2;
        public static int tasklist_errorText = 0x7f1101c3;
        public static int tasklist_errorTryAgain = 0x7f1101c4;
        public static int tasklist_exceeded = 0x7f1101c5;
        public static int tasklist_fetch = 0x7f1101c6;
        public static int tasklist_measure = 0x7f1101c7;
        public static int tasklist_start = 0x7f1101c8;
        public static int tasklist_startmeasurement = 0x7f1101c9;
        public static int tasklist_startmeeting = 0x7f1101ca;
        public static int tasklist_startquestionnaire = 0x7f1101cb;
        public static int tasklist_title = 0x7f1101cc;
        public static int version_check_retry = 0x7f1101d4;
        public static int version_expired = 0x7f1101d5;
        public static int version_service_unavailable = 0x7f1101d6;
        public static int version_update_later = 0x7f1101d7;
        public static int version_will_expire = 0x7f1101d8;
        public static int video_appointments_button_back = 0x7f1101d9;
        public static int video_appointments_empty_state_text = 0x7f1101da;

        public static int video_appointments_timestamp_text = 0x7f1101db;
        public static int video_appointments_title = 0x7f1101dc;
        public static int video_button_camera_off = 0x7f1101de;
        public static int video_button_camera_on = 0x7f1101df;
        public static int video_button_hangup = 0x7f1101e0;
        public static int video_button_mute = 0x7f1101e1;
        public static int video_button_unmute = 0x7f1101e2;
        public static int video_conference_display_name = 0x7f1101e3;
        public static int video_error_message = 0x7f1101e4;
        public static int video_leave_button_cancel = 0x7f1101e5;
        public static int video_leave_button_confirm = 0x7f1101e6;
        public static int video_leave_message = 0x7f1101e7;

        public static int video_multiple_attendees = 0x7f1101dd;
        public static int video_participants = 0x7f1101e8;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_KOLAndroidClient = 0x7f1201a2;
        public static int Theme_KOLAndroidClient_AppBarOverlay = 0x7f1201a3;
        public static int Theme_KOLAndroidClient_NoActionBar = 0x7f1201a4;
        public static int Theme_KOLAndroidClient_PopupOverlay = 0x7f1201a5;
    }
}
