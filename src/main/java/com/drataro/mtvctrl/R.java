package com.drataro.mtvctrl;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int asp_cover=0x7f020001;
        public static final int backward_cover=0x7f020002;
        public static final int btn_check_off=0x7f020003;
        public static final int btn_check_off_focused_holo_light=0x7f020004;
        public static final int btn_check_off_holo_light=0x7f020005;
        public static final int btn_check_on=0x7f020006;
        public static final int btn_check_on_focused_holo_light=0x7f020007;
        public static final int btn_check_on_holo_light=0x7f020008;
        public static final int ch_minus_cover=0x7f020009;
        public static final int ch_plus_cover=0x7f02000a;
        public static final int check=0x7f02000b;
        public static final int color_cover=0x7f02000c;
        public static final int down_cover=0x7f02000d;
        public static final int enter_cover=0x7f02000e;
        public static final int escape_cover=0x7f02000f;
        public static final int gear=0x7f020010;
        public static final int ic_menu_more=0x7f020011;
        public static final int ic_menu_refresh=0x7f020012;
        public static final int ic_text_dot=0x7f020013;
        public static final int ic_text_dot_dark=0x7f020014;
        public static final int icon=0x7f020015;
        public static final int led=0x7f020016;
        public static final int left_cover=0x7f020017;
        public static final int loading=0x7f020018;
        public static final int mainmenu_cover=0x7f020019;
        public static final int mute_cover=0x7f02001a;
        public static final int next_cover=0x7f02001b;
        public static final int no_cover=0x7f02001c;
        public static final int pause_cover=0x7f02001d;
        public static final int play_cover=0x7f02001e;
        public static final int power_cover=0x7f02001f;
        public static final int prev_cover=0x7f020020;
        public static final int remote_full=0x7f020021;
        public static final int remote_full_w=0x7f020022;
        public static final int right_cover=0x7f020023;
        public static final int source_cover=0x7f020024;
        public static final int up_cover=0x7f020025;
    }
    public static final class id {
        public static final int IDButtonPwr=0x7f05000e;
        public static final int IDButtonasp=0x7f050013;
        public static final int IDButtonaudio=0x7f050012;
        public static final int IDButtonbackward=0x7f050025;
        public static final int IDButtonblue=0x7f050039;
        public static final int IDButtonch_minus=0x7f050020;
        public static final int IDButtonch_plus=0x7f05001e;
        public static final int IDButtondown=0x7f05001b;
        public static final int IDButtonenter=0x7f050018;
        public static final int IDButtonepg=0x7f050010;
        public static final int IDButtonescape=0x7f050016;
        public static final int IDButtonforward=0x7f050026;
        public static final int IDButtongreen=0x7f050037;
        public static final int IDButtoninfo=0x7f050017;
        public static final int IDButtonleft=0x7f050019;
        public static final int IDButtonmainmenu=0x7f05000f;
        public static final int IDButtonmute=0x7f05001c;
        public static final int IDButtonnext=0x7f050028;
        public static final int IDButtonno=0x7f050034;
        public static final int IDButtonnum_0=0x7f050033;
        public static final int IDButtonnum_1=0x7f05002b;
        public static final int IDButtonnum_2=0x7f05002a;
        public static final int IDButtonnum_3=0x7f05002c;
        public static final int IDButtonnum_4=0x7f05002e;
        public static final int IDButtonnum_5=0x7f05002d;
        public static final int IDButtonnum_6=0x7f05002f;
        public static final int IDButtonnum_7=0x7f050031;
        public static final int IDButtonnum_8=0x7f050030;
        public static final int IDButtonnum_9=0x7f050032;
        public static final int IDButtonpause=0x7f050021;
        public static final int IDButtonplay=0x7f050022;
        public static final int IDButtonprev=0x7f050027;
        public static final int IDButtonrecord=0x7f050023;
        public static final int IDButtonred=0x7f050036;
        public static final int IDButtonright=0x7f05001a;
        public static final int IDButtonsource=0x7f050029;
        public static final int IDButtonstop=0x7f050024;
        public static final int IDButtonsubtitle=0x7f050014;
        public static final int IDButtontext=0x7f050011;
        public static final int IDButtonup=0x7f050015;
        public static final int IDButtonvol_minus=0x7f05001f;
        public static final int IDButtonvol_plus=0x7f05001d;
        public static final int IDButtonyellow=0x7f050038;
        public static final int IDButtonyes=0x7f050035;
        public static final int IDDevice=0x7f050006;
        public static final int IDDeviceFlipper=0x7f050007;
        public static final int IDLED=0x7f05003a;
        public static final int IDMainAppTitle=0x7f050005;
        public static final int IDRemoteCoreBG=0x7f050009;
        public static final int IDRemoteFrame=0x7f05000d;
        public static final int IDRemoteLayout=0x7f05000c;
        public static final int IDUNitName=0x7f05000a;
        public static final int IDUnitcountDisplay=0x7f050008;
        public static final int IDZScrollLayout=0x7f05000b;
        public static final int MenuInfo=0x7f050003;
        public static final int MenuRename=0x7f050000;
        public static final int MenuScaleLock=0x7f050001;
        public static final int MenuShakeLock=0x7f050002;
        public static final int RenameCancel=0x7f05003e;
        public static final int RenameOK=0x7f05003d;
        public static final int TextRename=0x7f05003b;
        public static final int imageView1=0x7f050004;
        public static final int linearLayout1=0x7f05003c;
    }
    public static final class layout {
        public static final int loadingscrn=0x7f030000;
        public static final int main=0x7f030001;
        public static final int remote=0x7f030002;
        public static final int remotecore=0x7f030003;
        public static final int renamedialog=0x7f030004;
    }
    public static final class raw {
        public static final int mtvdb=0x7f040000;
    }
    public static final class string {
        public static final int ButtonCancel=0x7f060008;
        public static final int ButtonDemo=0x7f060005;
        public static final int ButtonOK=0x7f060004;
        public static final int ButtonQuit=0x7f060007;
        public static final int ButtonRetry=0x7f060006;
        public static final int Invalid_Rename=0x7f06001d;
        public static final int Invalid_Rename_len=0x7f06001e;
        public static final int Loading=0x7f060003;
        public static final int MenuRefresh=0x7f060009;
        public static final int Menu_Rename=0x7f060015;
        public static final int Menu_ScaleLock=0x7f060017;
        public static final int Menu_ShakeLock=0x7f060016;
        public static final int Menu_info=0x7f060018;
        public static final int Menu_info_FWversion=0x7f060019;
        public static final int Menu_info_IP=0x7f06001b;
        public static final int Menu_info_Modelname=0x7f06001a;
        public static final int Menu_rename_devicename=0x7f06001c;
        public static final int R_NET_ERROR=0x7f06000a;
        public static final int R_PING_CONTENT=0x7f060010;
        public static final int R_PING_ERROR=0x7f06000f;
        public static final int R_REMOTE_ERROR=0x7f06000d;
        public static final int R_RENAME_ERROR=0x7f06000b;
        public static final int R_UNIT_ERROR=0x7f06000e;
        public static final int R_WIFI_ERROR=0x7f06000c;
        public static final int Skin_Default=0x7f060011;
        public static final int Skin_Glass=0x7f060013;
        public static final int Skin_Metal=0x7f060014;
        public static final int Skin_White=0x7f060012;
        public static final int app_name=0x7f060000;
        public static final int remotename=0x7f060001;
        public static final int testUnit=0x7f060002;
    }
    public static final class style {
        public static final int ButtonStyles=0x7f070000;
    }
}
