package com.sylarix.shellview;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int sv_slidebottom=0x7f040000;
        public static final int sv_slidetop=0x7f040001;
    }
    public static final class color {
        public static final int shell_transparent=0x7f080017;
    }
    public static final class drawable {
        public static final int _4elements_120x120=0x7f020000;
        public static final int atlantisquest_120x120=0x7f020001;
        public static final int aw2x=0x7f020002;
        public static final int bs2x=0x7f020003;
        public static final int coa2=0x7f020004;
        public static final int fishdomspooky_120x120=0x7f02001d;
        public static final int gardenscapes_120x120_new=0x7f02001e;
        public static final int gardenscapes_760x136_new=0x7f02001f;
        public static final int pocketfishdom_120x120=0x7f020027;
        public static final int re=0x7f02002a;
        public static final int sv_background=0x7f02002b;
        public static final int sv_logo=0x7f02002c;
        public static final int sv_mpg=0x7f02002d;
        public static final int sv_resume_button=0x7f02002e;
        public static final int sv_resume_off=0x7f02002f;
        public static final int sv_resume_on=0x7f020030;
        public static final int sv_start_button=0x7f020031;
        public static final int sv_start_off=0x7f020032;
        public static final int sv_start_on=0x7f020033;
        public static final int theriseofatlantis_120x120=0x7f020034;
        public static final int township_120x120_2sheep=0x7f020035;
        public static final int township_760x136=0x7f020036;
        public static final int township_760x136_2=0x7f020037;
    }
    public static final class id {
        public static final int sv_banner=0x7f090031;
        public static final int sv_button=0x7f090030;
        public static final int sv_button_bg=0x7f09002c;
        public static final int sv_gameicon=0x7f090028;
        public static final int sv_gamename=0x7f090029;
        public static final int sv_gameslist=0x7f09002e;
        public static final int sv_logo=0x7f09002f;
        public static final int sv_mainlayout=0x7f09002a;
        public static final int sv_scroll=0x7f09002d;
        public static final int sv_toppanel=0x7f09002b;
    }
    public static final class layout {
        public static final int sv_gameitem=0x7f030002;
        public static final int sv_main=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f070024;
        public static final int max_text_size=0x7f070027;
        public static final int menu_settings=0x7f070025;
        public static final int title_activity_main=0x7f070026;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f0b0004;
    }
    public static final class xml {
        public static final int amazonview=0x7f050000;
        public static final int defaultview=0x7f050001;
        public static final int nookview=0x7f050002;
    }
}
