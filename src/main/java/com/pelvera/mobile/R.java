package com.pelvera.mobile;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060055;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int auth_cancel = 0x7f0e001d;
        public static int auth_expired = 0x7f0e001e;
        public static int auth_feat_ai_sub = 0x7f0e001f;
        public static int auth_feat_ai_title = 0x7f0e0020;
        public static int auth_feat_comms_sub = 0x7f0e0021;
        public static int auth_feat_comms_title = 0x7f0e0022;
        public static int auth_feat_office_sub = 0x7f0e0023;
        public static int auth_feat_office_title = 0x7f0e0024;
        public static int auth_open_telegram = 0x7f0e0025;
        public static int auth_signin_telegram = 0x7f0e0026;
        public static int auth_starting_telegram = 0x7f0e0027;
        public static int auth_tagline = 0x7f0e0028;
        public static int auth_tap_start = 0x7f0e0029;
        public static int auth_title = 0x7f0e002a;
        public static int briefing_refreshed = 0x7f0e002b;
        public static int briefing_title = 0x7f0e002c;
        public static int camera_load_failed = 0x7f0e0034;
        public static int camera_perm_required = 0x7f0e0035;
        public static int cast_dialog_title = 0x7f0e003b;
        public static int cast_searching = 0x7f0e0057;
        public static int cast_stop = 0x7f0e005b;
        public static int cast_stopped = 0x7f0e005d;
        public static int chat_greeting = 0x7f0e0066;
        public static int chat_greeting_sub = 0x7f0e0067;
        public static int chat_input_hint = 0x7f0e0068;
        public static int chat_prompt_1 = 0x7f0e0069;
        public static int chat_prompt_2 = 0x7f0e006a;
        public static int chat_prompt_3 = 0x7f0e006b;
        public static int chat_split_header = 0x7f0e006c;
        public static int chat_thinking = 0x7f0e006d;
        public static int close = 0x7f0e006e;
        public static int comms_add_btn = 0x7f0e0083;
        public static int comms_add_contact = 0x7f0e0084;
        public static int comms_add_contact_hint = 0x7f0e0085;
        public static int comms_call_title = 0x7f0e0086;
        public static int comms_calling = 0x7f0e0087;
        public static int comms_clear_recent = 0x7f0e0088;
        public static int comms_contacts = 0x7f0e0089;
        public static int comms_display_name_hint = 0x7f0e008a;
        public static int comms_end_call = 0x7f0e008b;
        public static int comms_join_btn = 0x7f0e008c;
        public static int comms_join_hint = 0x7f0e008d;
        public static int comms_matching_messages = 0x7f0e008e;
        public static int comms_meeting_title = 0x7f0e008f;
        public static int comms_mic_required = 0x7f0e0090;
        public static int comms_msg_hint = 0x7f0e0091;
        public static int comms_new_meeting = 0x7f0e0092;
        public static int comms_no_contacts = 0x7f0e0093;
        public static int comms_no_search_results = 0x7f0e0094;
        public static int comms_recent_calls = 0x7f0e0095;
        public static int comms_search_contacts_hint = 0x7f0e0096;
        public static int comms_search_messages_hint = 0x7f0e0097;
        public static int comms_status_connecting = 0x7f0e0098;
        public static int comms_status_in_call = 0x7f0e0099;
        public static int comms_status_peers = 0x7f0e009a;
        public static int comms_status_ringing = 0x7f0e009b;
        public static int comms_title = 0x7f0e009c;
        public static int drawer_checking_sub = 0x7f0e009f;
        public static int drawer_free_plan = 0x7f0e00a0;
        public static int drawer_model_label = 0x7f0e00a1;
        public static int drawer_new_chat = 0x7f0e00a2;
        public static int drawer_no_history = 0x7f0e00a3;
        public static int drawer_not_found = 0x7f0e00a4;
        public static int drawer_pro_active = 0x7f0e00a5;
        public static int drawer_recents = 0x7f0e00a6;
        public static int drawer_search_hint = 0x7f0e00a7;
        public static int drawer_tokens_left = 0x7f0e00a8;
        public static int drawer_unlimited_pro = 0x7f0e00a9;
        public static int menu_camera = 0x7f0e00e8;
        public static int menu_file = 0x7f0e00e9;
        public static int menu_image = 0x7f0e00ea;
        public static int office_clear = 0x7f0e010f;
        public static int office_loading_pdf = 0x7f0e0110;
        public static int office_pdf_error = 0x7f0e0111;
        public static int office_present_chrome = 0x7f0e0112;
        public static int office_present_chromecast = 0x7f0e0113;
        public static int office_present_comms = 0x7f0e0114;
        public static int office_present_fullscreen = 0x7f0e0115;
        public static int office_present_miracast = 0x7f0e0116;
        public static int office_prop_name = 0x7f0e0117;
        public static int office_prop_size = 0x7f0e0118;
        public static int office_prop_type = 0x7f0e0119;
        public static int office_properties = 0x7f0e011a;
        public static int sign_out = 0x7f0e011f;
        public static int speech_prompt = 0x7f0e0120;
        public static int speech_unavailable = 0x7f0e0121;
        public static int sub_dialog_title = 0x7f0e0126;
        public static int sub_view_web = 0x7f0e0127;
        public static int voice_answering = 0x7f0e012d;
        public static int voice_mode_title = 0x7f0e012e;
        public static int voice_speak_btn = 0x7f0e012f;
        public static int voice_speaking = 0x7f0e0130;
        public static int voice_tap_mic = 0x7f0e0131;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
