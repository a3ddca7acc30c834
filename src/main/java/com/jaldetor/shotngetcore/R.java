package com.jaldetor.shotngetcore;

public final class R {
    public static final class color {
        public static final int bleu=0x7f09000c;
        public static final int contents_text=0x7f09000d;
        public static final int encode_view=0x7f09000e;
        public static final int help_button_view=0x7f09000f;
        public static final int help_view=0x7f090010;
        public static final int lv_background=0x7f09000b;
        public static final int lv_header_background=0x7f09000a;
        public static final int possible_result_points=0x7f090011;
        public static final int result_image_border=0x7f090012;
        public static final int result_minor_text=0x7f090013;
        public static final int result_points=0x7f090014;
        public static final int result_text=0x7f090015;
        public static final int result_view=0x7f090016;
        public static final int sbc_header_text=0x7f090017;
        public static final int sbc_header_view=0x7f090018;
        public static final int sbc_layout_view=0x7f09001a;
        public static final int sbc_list_item=0x7f090019;
        public static final int sbc_page_number_text=0x7f09001b;
        public static final int sbc_snippet_text=0x7f09001c;
        public static final int share_text=0x7f09001d;
        public static final int share_view=0x7f09001e;
        public static final int status_text=0x7f090020;
        public static final int status_view=0x7f09001f;
        public static final int text_color=0x7f090009;
        public static final int transparent=0x7f090021;
        public static final int viewfinder_frame=0x7f090022;
        public static final int viewfinder_laser=0x7f090023;
        public static final int viewfinder_mask=0x7f090024;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f02007f;
        public static final int ic_launcher=0x7f020083;
    }
    public static final class id {
        public static final int body=0x7f0700b9;
        public static final int contents_text_view=0x7f070055;
        public static final int encode_view=0x7f070053;
        public static final int image_view=0x7f070054;
        public static final int menu_settings=0x7f0700d1;
        public static final int message=0x7f0700ba;
        public static final int preview_view=0x7f07003e;
        public static final int result_view=0x7f070040;
        public static final int status_view=0x7f070041;
        public static final int viewfinder_view=0x7f07003f;
    }
    public static final class layout {
        public static final int capture=0x7f030019;
        public static final int encode=0x7f03001d;
        public static final int request=0x7f030034;
    }
    public static final class menu {
        public static final int activity_main=0x7f0f0000;
    }
    public static final class raw {
        public static final int kpub=0x7f060005;
        public static final int navigation=0x7f060006;
    }
    public static final class string {
        public static final int app_name=0x7f0c000f;
        public static final int app_picker_name=0x7f0c0012;
        public static final int bookmark_picker_name=0x7f0c0013;
        public static final int button_add_calendar=0x7f0c0014;
        public static final int button_add_contact=0x7f0c0015;
        public static final int button_back=0x7f0c0016;
        public static final int button_book_search=0x7f0c0017;
        public static final int button_cancel=0x7f0c0018;
        public static final int button_clipboard_empty=0x7f0c0019;
        public static final int button_custom_product_search=0x7f0c001a;
        public static final int button_dial=0x7f0c001b;
        public static final int button_done=0x7f0c001c;
        public static final int button_email=0x7f0c001d;
        public static final int button_get_directions=0x7f0c001e;
        public static final int button_google_shopper=0x7f0c001f;
        public static final int button_mms=0x7f0c0020;
        public static final int button_ok=0x7f0c0021;
        public static final int button_open_browser=0x7f0c0022;
        public static final int button_product_search=0x7f0c0023;
        public static final int button_read_book=0x7f0c0024;
        public static final int button_search_book_contents=0x7f0c0025;
        public static final int button_share_app=0x7f0c0026;
        public static final int button_share_bookmark=0x7f0c0027;
        public static final int button_share_by_email=0x7f0c0028;
        public static final int button_share_by_sms=0x7f0c0029;
        public static final int button_share_clipboard=0x7f0c002a;
        public static final int button_share_contact=0x7f0c002b;
        public static final int button_show_map=0x7f0c002c;
        public static final int button_sms=0x7f0c002d;
        public static final int button_web_search=0x7f0c002e;
        public static final int button_wifi=0x7f0c002f;
        public static final int contents_contact=0x7f0c0030;
        public static final int contents_email=0x7f0c0031;
        public static final int contents_location=0x7f0c0032;
        public static final int contents_phone=0x7f0c0033;
        public static final int contents_sms=0x7f0c0034;
        public static final int contents_text=0x7f0c0035;
        public static final int history_clear_text=0x7f0c0036;
        public static final int history_email_title=0x7f0c0037;
        public static final int history_send=0x7f0c0038;
        public static final int history_title=0x7f0c0039;
        public static final int menu_about=0x7f0c003a;
        public static final int menu_help=0x7f0c003b;
        public static final int menu_history=0x7f0c003c;
        public static final int menu_settings=0x7f0c003d;
        public static final int menu_share=0x7f0c003e;
        public static final int msg_about=0x7f0c003f;
        public static final int msg_buggy=0x7f0c0040;
        public static final int msg_bulk_mode_scanned=0x7f0c0041;
        public static final int msg_camera_framework_bug=0x7f0c0042;
        public static final int msg_default_contents=0x7f0c0043;
        public static final int msg_default_format=0x7f0c0044;
        public static final int msg_default_meta=0x7f0c0045;
        public static final int msg_default_mms_subject=0x7f0c0046;
        public static final int msg_default_status=0x7f0c0010;
        public static final int msg_default_time=0x7f0c0047;
        public static final int msg_default_type=0x7f0c0048;
        public static final int msg_encode_barcode_failed=0x7f0c0049;
        public static final int msg_encode_contents_failed=0x7f0c004a;
        public static final int msg_google_shopper_missing=0x7f0c004b;
        public static final int msg_install_google_shopper=0x7f0c004c;
        public static final int msg_intent_failed=0x7f0c004d;
        public static final int msg_loading_apps=0x7f0c004e;
        public static final int msg_not_our_results=0x7f0c004f;
        public static final int msg_sbc_book_not_searchable=0x7f0c0050;
        public static final int msg_sbc_failed=0x7f0c0051;
        public static final int msg_sbc_no_page_returned=0x7f0c0052;
        public static final int msg_sbc_page=0x7f0c0053;
        public static final int msg_sbc_searching_book=0x7f0c0054;
        public static final int msg_sbc_snippet_unavailable=0x7f0c0055;
        public static final int msg_sbc_unknown_page=0x7f0c0056;
        public static final int msg_share_explanation=0x7f0c0057;
        public static final int msg_share_subject_line=0x7f0c0058;
        public static final int msg_unmount_usb=0x7f0c0059;
        public static final int preferences_actions_title=0x7f0c005a;
        public static final int preferences_bulk_mode_summary=0x7f0c005b;
        public static final int preferences_bulk_mode_title=0x7f0c005c;
        public static final int preferences_copy_to_clipboard_title=0x7f0c005d;
        public static final int preferences_custom_product_search_summary=0x7f0c005e;
        public static final int preferences_custom_product_search_title=0x7f0c005f;
        public static final int preferences_decode_1D_title=0x7f0c0060;
        public static final int preferences_decode_Data_Matrix_title=0x7f0c0061;
        public static final int preferences_decode_QR_title=0x7f0c0062;
        public static final int preferences_front_light_summary=0x7f0c0063;
        public static final int preferences_front_light_title=0x7f0c0064;
        public static final int preferences_general_title=0x7f0c0065;
        public static final int preferences_name=0x7f0c0066;
        public static final int preferences_play_beep_title=0x7f0c0067;
        public static final int preferences_result_title=0x7f0c0068;
        public static final int preferences_scanning_title=0x7f0c0069;
        public static final int preferences_vibrate_title=0x7f0c006a;
        public static final int request_loading=0x7f0c0011;
        public static final int result_address_book=0x7f0c006b;
        public static final int result_calendar=0x7f0c006c;
        public static final int result_email_address=0x7f0c006d;
        public static final int result_geo=0x7f0c006e;
        public static final int result_isbn=0x7f0c006f;
        public static final int result_product=0x7f0c0070;
        public static final int result_sms=0x7f0c0071;
        public static final int result_tel=0x7f0c0072;
        public static final int result_text=0x7f0c0073;
        public static final int result_uri=0x7f0c0074;
        public static final int result_wifi=0x7f0c0075;
        public static final int sbc_name=0x7f0c0076;
        public static final int share_name=0x7f0c0077;
        public static final int title_about=0x7f0c0078;
        public static final int wa_name=0x7f0c0079;
        public static final int wifi_changing_network=0x7f0c007a;
        public static final int wifi_connect_failed=0x7f0c007b;
        public static final int wifi_connected=0x7f0c007c;
        public static final int wifi_creating_network=0x7f0c007d;
        public static final int wifi_modifying_network=0x7f0c007e;
        public static final int wifi_ssid_label=0x7f0c007f;
        public static final int wifi_ssid_missing=0x7f0c0080;
        public static final int wifi_type_incorrect=0x7f0c0081;
        public static final int wifi_type_label=0x7f0c0082;
        public static final int zxing_url=0x7f0c0083;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d005a;
        public static final int AppTheme=0x7f0d0059;
    }
    public static final class xml {
        public static final int xzing=0x7f050002;
    }
}
