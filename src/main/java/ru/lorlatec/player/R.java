package ru.lorlatec.player;

public final class R {
    public static final class array {
        public static final int streams_list=0x7f050001;
        public static final int themes_list=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int greendivider=0x7f060000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
        public static final int greendividerheight=0x7f070002;
    }
    public static final class drawable {
        public static final int btn_back=0x7f020000;
        public static final int btn_back_gray=0x7f020001;
        public static final int btn_next=0x7f020002;
        public static final int btn_next_gray=0x7f020003;
        public static final int btn_pause=0x7f020004;
        public static final int btn_pause_gray=0x7f020005;
        public static final int btn_play=0x7f020006;
        public static final int btn_play_gray=0x7f020007;
        public static final int btn_stop=0x7f020008;
        public static final int btn_stop_gray=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
    }
    public static final class id {
        public static final int action_about=0x7f0a0018;
        public static final int action_free_phone=0x7f0a0012;
        public static final int action_mail=0x7f0a0015;
        public static final int action_moscow_phone=0x7f0a0016;
        public static final int action_settings=0x7f0a0017;
        public static final int action_skype=0x7f0a0013;
        public static final int action_sms=0x7f0a0014;
        public static final int button_play=0x7f0a000f;
        public static final int button_stop=0x7f0a0010;
        public static final int buttons_pannel=0x7f0a0002;
        public static final int channel_button_back_10=0x7f0a0003;
        public static final int channel_button_next_10=0x7f0a0006;
        public static final int channel_button_play=0x7f0a0004;
        public static final int channel_button_stop=0x7f0a0005;
        public static final int dev_btn=0x7f0a0000;
        public static final int list_view=0x7f0a0011;
        public static final int list_view_a=0x7f0a0007;
        public static final int list_view_archive=0x7f0a000d;
        public static final int pager=0x7f0a0008;
        public static final int settings_cancel_button=0x7f0a000b;
        public static final int settings_save_button=0x7f0a000c;
        public static final int spinner_stream=0x7f0a000a;
        public static final int spinner_theme=0x7f0a0009;
        public static final int text_view=0x7f0a000e;
        public static final int text_view_a=0x7f0a0001;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_channel_reader=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_settings=0x7f030003;
        public static final int fragment_archive=0x7f030004;
        public static final int fragment_today=0x7f030005;
        public static final int list_item=0x7f030006;
        public static final int list_item_large=0x7f030007;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int about_text=0x7f040000;
        public static final int action_send_mail=0x7f04001c;
        public static final int action_send_sms=0x7f04001d;
        public static final int action_settings=0x7f040007;
        public static final int action_show_about=0x7f040026;
        public static final int action_show_settings=0x7f04001a;
        public static final int app_description=0x7f040005;
        public static final int app_name=0x7f040004;
        public static final int archive_rss_feed=0x7f040014;
        public static final int button_back_10_text=0x7f040015;
        public static final int button_next_10_text=0x7f040016;
        public static final int button_pause_text=0x7f04000b;
        public static final int button_play_text=0x7f04000a;
        public static final int button_stop_text=0x7f04000c;
        public static final int call_free_phone_number=0x7f040018;
        public static final int call_moscow_phone_number=0x7f040019;
        public static final int call_via_skype=0x7f040017;
        public static final int cancel_button_text=0x7f040023;
        public static final int connecting_to_server=0x7f040012;
        public static final int developer_button_text=0x7f040003;
        public static final int developer_info=0x7f040002;
        public static final int hello_world=0x7f040006;
        public static final int in_air_is=0x7f040013;
        public static final int loading_data=0x7f040010;
        public static final int no_internet_connection=0x7f04000d;
        public static final int no_time_table=0x7f04000f;
        public static final int please_wait=0x7f040011;
        public static final int save_button_text=0x7f040022;
        public static final int server_lorlatec_unavailable=0x7f04000e;
        public static final int settings_top_text=0x7f04001b;
        public static final int skype_not_found=0x7f04001e;
        public static final int stream_read_error=0x7f040024;
        public static final int stream_selector_title=0x7f040021;
        public static final int theme_selector_title=0x7f040020;
        public static final int title_activity_about=0x7f040025;
        public static final int title_activity_settings=0x7f04001f;
        public static final int title_archive=0x7f040009;
        public static final int title_today=0x7f040008;
        public static final int version_info=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
