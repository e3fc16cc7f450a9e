package org.cyvelia.gpxview;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int compasback=0x7f020000;
        public static final int compass=0x7f020001;
        public static final int drawerbg=0x7f020002;
        public static final int gpx_file=0x7f020003;
        public static final int handle_bottom=0x7f020004;
        public static final int handle_left=0x7f020005;
        public static final int handle_right=0x7f020006;
        public static final int handle_top=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int normal_folder=0x7f020009;
        public static final int off=0x7f02000a;
        public static final int on=0x7f02000b;
        public static final int other_file=0x7f02000c;
        public static final int private_folder=0x7f02000d;
    }
    public static final class id {
        public static final int action_exit=0x7f070013;
        public static final int action_settings=0x7f070012;
        public static final int avgspeed_val=0x7f070011;
        public static final int bottom_content=0x7f070001;
        public static final int bottom_handle=0x7f070002;
        public static final int fileList=0x7f070006;
        public static final int gallery=0x7f070003;
        public static final int icon=0x7f070008;
        public static final int label=0x7f070009;
        public static final int left_content=0x7f070004;
        public static final int left_handle=0x7f070005;
        public static final int map=0x7f070007;
        public static final int slidingDrawer=0x7f070000;
        public static final int speed_val=0x7f070010;
        public static final int time_val=0x7f07000d;
        public static final int top_content=0x7f07000a;
        public static final int top_handle=0x7f07000b;
        public static final int top_inside=0x7f07000c;
        public static final int top_inside2=0x7f07000f;
        public static final int track_val=0x7f07000e;
    }
    public static final class layout {
        public static final int bottomview=0x7f030000;
        public static final int leftview=0x7f030001;
        public static final int main=0x7f030002;
        public static final int row=0x7f030003;
        public static final int topview=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f060000;
    }
    public static final class string {
        public static final int action_exit=0x7f05000d;
        public static final int app_name=0x7f050001;
        public static final int avgspeed_label=0x7f05000b;
        public static final int avgspeed_txt=0x7f05000c;
        public static final int diag1=0x7f05000e;
        public static final int diag2=0x7f05000f;
        public static final int diag3=0x7f050010;
        public static final int diag4=0x7f050011;
        public static final int hello=0x7f050000;
        public static final int service_started=0x7f050002;
        public static final int service_stopped=0x7f050003;
        public static final int settings=0x7f050004;
        public static final int speed_label=0x7f050009;
        public static final int speed_txt=0x7f05000a;
        public static final int time_label=0x7f050005;
        public static final int time_txt=0x7f050006;
        public static final int track_label=0x7f050007;
        public static final int track_txt=0x7f050008;
    }
    public static final class xml {
        public static final int calloutstyle=0x7f040000;
    }
}
