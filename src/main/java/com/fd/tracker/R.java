package com.fd.tracker;

public final class R {
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int back=0x7f040001;
        public static final int cancel=0x7f040003;
        public static final int confirm=0x7f040002;
        public static final int prompt=0x7f040004;
    }
    public static final class layout {
        public static final int bubble_left=0x7f030000;
        public static final int mo_amap_bubble_left=0x7f030001;
        public static final int mo_amap_bubble_right=0x7f030002;
        public static final int mo_amap_bubble_webview=0x7f030003;
        public static final int mo_ui_action_selector_citys=0x7f030004;
        public static final int mo_ui_action_selector_main=0x7f030005;
        public static final int uiloading_keyframe_layout=0x7f030006;
        public static final int webview=0x7f030007;
    }
    public static final class id {
        public static final int btn_cancle=0x7f060008;
        public static final int btn_enter=0x7f06000a;
        public static final int frameAnimImage=0x7f060010;
        public static final int frameAnimText=0x7f060011;
        public static final int icon=0x7f060000;
        public static final int id_area=0x7f06000e;
        public static final int id_city=0x7f06000d;
        public static final int id_province=0x7f06000c;
        public static final int ll=0x7f060003;
        public static final int mo_amap_bubble_webview=0x7f060005;
        public static final int mo_amap_textlinearlayout=0x7f060004;
        public static final int rl=0x7f060012;
        public static final int rl_navigation=0x7f060007;
        public static final int selectorContainer=0x7f060006;
        public static final int subTitle=0x7f060002;
        public static final int textView=0x7f06000f;
        public static final int title=0x7f060001;
        public static final int titleText=0x7f060009;
        public static final int wheel_layout=0x7f06000b;
    }
    public static final class drawable {
        public static final int amap_bus=0x7f020000;
        public static final int amap_car=0x7f020001;
        public static final int amap_end=0x7f020002;
        public static final int amap_man=0x7f020003;
        public static final int amap_ride=0x7f020004;
        public static final int amap_start=0x7f020005;
        public static final int amap_through=0x7f020006;
        public static final int dir1=0x7f020007;
        public static final int dir10=0x7f020008;
        public static final int dir11=0x7f020009;
        public static final int dir13=0x7f02000a;
        public static final int dir2=0x7f02000b;
        public static final int dir3=0x7f02000c;
        public static final int dir4=0x7f02000d;
        public static final int dir5=0x7f02000e;
        public static final int dir6=0x7f02000f;
        public static final int dir7=0x7f020010;
        public static final int dir8=0x7f020011;
        public static final int dir9=0x7f020012;
        public static final int flower=0x7f020013;
        public static final int ic_launcher=0x7f020014;
        public static final int keyframe1=0x7f020015;
        public static final int keyframe10=0x7f020016;
        public static final int keyframe11=0x7f020017;
        public static final int keyframe12=0x7f020018;
        public static final int keyframe13=0x7f020019;
        public static final int keyframe14=0x7f02001a;
        public static final int keyframe15=0x7f02001b;
        public static final int keyframe16=0x7f02001c;
        public static final int keyframe17=0x7f02001d;
        public static final int keyframe18=0x7f02001e;
        public static final int keyframe19=0x7f02001f;
        public static final int keyframe2=0x7f020020;
        public static final int keyframe20=0x7f020021;
        public static final int keyframe21=0x7f020022;
        public static final int keyframe22=0x7f020023;
        public static final int keyframe23=0x7f020024;
        public static final int keyframe24=0x7f020025;
        public static final int keyframe25=0x7f020026;
        public static final int keyframe26=0x7f020027;
        public static final int keyframe3=0x7f020028;
        public static final int keyframe4=0x7f020029;
        public static final int keyframe5=0x7f02002a;
        public static final int keyframe6=0x7f02002b;
        public static final int keyframe7=0x7f02002c;
        public static final int keyframe8=0x7f02002d;
        public static final int keyframe9=0x7f02002e;
        public static final int mo_amap_custom_info_bubble=0x7f02002f;
        public static final int mo_amap_loc_icon=0x7f020030;
        public static final int mo_amap_point1=0x7f020031;
        public static final int mo_amap_point2=0x7f020032;
        public static final int mo_amap_point3=0x7f020033;
        public static final int mo_amap_point4=0x7f020034;
        public static final int mo_amap_point5=0x7f020035;
        public static final int mo_amap_point6=0x7f020036;
        public static final int paopao=0x7f020037;
        public static final int uz_copyright=0x7f020038;
        public static final int uz_icon=0x7f020039;
        public static final int uz_pull_down_refresh_arrow=0x7f02003a;
        public static final int uz_splash_bg=0x7f02003b;
    }
    public static final class attr {
    }
}
