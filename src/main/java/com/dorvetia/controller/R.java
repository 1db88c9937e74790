package com.dorvetia.controller;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001f;
        public static int accessibility_service_label = 0x7f0e001d;
        public static int accessibility_service_description = 0x7f0e001b;
        public static int accessibility_service_hint = 0x7f0e001c;
        public static int btn_run = 0x7f0e002a;
        public static int btn_stop = 0x7f0e002b;
        public static int btn_clear_log = 0x7f0e0027;
        public static int btn_open_accessibility_settings = 0x7f0e0028;
        public static int btn_open_battery_settings = 0x7f0e0029;
        public static int hint_prompt_input = 0x7f0e0047;
        public static int hint_gateway_url = 0x7f0e0044;
        public static int hint_model_name = 0x7f0e0045;
        public static int hint_auth_token = 0x7f0e0043;
        public static int hint_privacy_denylist = 0x7f0e0046;
        public static int status_connected = 0x7f0e00c1;
        public static int status_disconnected = 0x7f0e00c2;
        public static int switch_remote_polling = 0x7f0e00c3;
        public static int polling_status_off = 0x7f0e00b8;
        public static int polling_status_idle = 0x7f0e00b7;
        public static int polling_status_polling = 0x7f0e00b9;
        public static int polling_status_executing = 0x7f0e00b6;
        public static int polling_status_error = 0x7f0e00b5;
        public static int card_local_title = 0x7f0e0035;
        public static int card_settings_title = 0x7f0e0038;
        public static int card_console_title = 0x7f0e0034;
        public static int card_accessibility_title = 0x7f0e0033;
        public static int card_readiness_title = 0x7f0e0037;
        public static int card_polling_title = 0x7f0e0036;
        public static int mode_gateway = 0x7f0e0071;
        public static int mode_direct_llm = 0x7f0e0070;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int item_scroll_row = 0x7f0b0032;
        public static int activity_scroll_list_test = 0x7f0b001d;
        public static int activity_search_test = 0x7f0b001e;
        public static int activity_text_input_test = 0x7f0b001f;

        private layout() {}
    }

    public static final class id {
        // Test form IDs
        public static int search_root = 0x7f08017b;
        public static int search_header = 0x7f080178;
        public static int search_src_text = 0x7f08017c;
        public static int btn_search = 0x7f08005c;
        public static int tv_search_status = 0x7f0801dd;
        public static int form_root = 0x7f0800bb;
        public static int form_container = 0x7f0800ba;
        public static int label_username = 0x7f0800df;
        public static int label_password = 0x7f0800de;
        public static int label_notes = 0x7f0800dd;
        public static int input_username = 0x7f0800d5;
        public static int input_password = 0x7f0800d4;
        public static int input_notes = 0x7f0800d3;
        public static int btn_submit = 0x7f08005e;
        public static int results_recycler_view = 0x7f08015d;
        public static int scroll_list_recycler_view = 0x7f080170;
        public static int tv_item_text = 0x7f0801d8;
        public static int tv_selected_item = 0x7f0801de;

        public static int et_prompt_input = 0x7f0800a8;
        public static int rb_mode_gateway = 0x7f08015a;
        public static int rb_mode_direct_llm = 0x7f080159;
        public static int et_gateway_url = 0x7f0800a5;
        public static int et_model_name = 0x7f0800a6;
        public static int et_auth_token = 0x7f0800a4;
        public static int et_privacy_denylist = 0x7f0800a7;
        public static int btn_run = 0x7f08005b;
        public static int btn_stop = 0x7f08005d;
        public static int switch_remote_polling = 0x7f0801a2;
        public static int tv_polling_status = 0x7f0801d9;
        public static int tv_status = 0x7f0801df;
        public static int status_indicator = 0x7f08019d;
        public static int tv_device_id = 0x7f0801d7;
        public static int btn_clear_log = 0x7f080058;
        public static int scroll_console = 0x7f08016f;
        public static int tv_console_log = 0x7f0801d6;
        public static int tv_readiness_accessibility = 0x7f0801da;
        public static int tv_readiness_battery = 0x7f0801db;
        public static int tv_readiness_notifications = 0x7f0801dc;
        public static int btn_open_accessibility_settings = 0x7f080059;
        public static int btn_open_battery_settings = 0x7f08005a;
        public static int rg_planner_mode = 0x7f08015f;

        private id() {}
    }

    public static final class style {
        public static int Theme_Whiteline = 0x7f0f0274;

        private style() {}
    }

    public static final class color {
        public static int card_bg = 0x7f05002b;
        public static int card_stroke = 0x7f05002c;
        public static int colorAccent = 0x7f050031;
        public static int colorPrimary = 0x7f050032;
        public static int colorPrimaryDark = 0x7f050033;
        public static int console_bg = 0x7f050034;
        public static int console_text = 0x7f050035;
        public static int emergency_stop = 0x7f050060;
        public static int emergency_stop_dark = 0x7f050061;
        public static int emergency_stop_disabled = 0x7f050062;
        public static int screen_background = 0x7f050303;
        public static int status_connected = 0x7f050308;
        public static int status_disconnected = 0x7f050309;
        public static int text_primary = 0x7f050310;
        public static int text_secondary = 0x7f050311;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card = 0x7f070079;
        public static int bg_console = 0x7f07007a;
        public static int bg_emergency_stop = 0x7f07007b;
        public static int bg_status_badge = 0x7f07007c;

        private drawable() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f110000;

        private xml() {}
    }
}
