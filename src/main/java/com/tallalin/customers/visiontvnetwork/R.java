package com.tallalin.customers.visiontvnetwork;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int back=0x7f070000;
    }
    public static final class drawable {
        public static final int audio1=0x7f020000;
        public static final int audio2=0x7f020001;
        public static final int audio3=0x7f020002;
        public static final int audio4=0x7f020003;
        public static final int bkgrnd=0x7f020004;
        public static final int close=0x7f020005;
        public static final int close_button_normal=0x7f020006;
        public static final int close_button_pressed=0x7f020007;
        public static final int default_video_poster=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int leftarrow=0x7f02000a;
        public static final int refresh=0x7f02000b;
        public static final int rightarrow=0x7f02000c;
        public static final int splash=0x7f02000d;
        public static final int unleftarrow=0x7f02000e;
        public static final int unrightarrow=0x7f02000f;
    }
    public static final class id {
        public static final int ad_container_layout_id=0x7f060002;
        public static final int appView=0x7f060003;
        public static final int audio1=0x7f06000f;
        public static final int audio2=0x7f060010;
        public static final int audio3=0x7f060011;
        public static final int audio4=0x7f060012;
        public static final int browserBackButton=0x7f060006;
        public static final int browserCloseButton=0x7f060009;
        public static final int browserForwardButton=0x7f060007;
        public static final int browserRefreshButton=0x7f060008;
        public static final int debugBar=0x7f060013;
        public static final int footerBar=0x7f060014;
        public static final int linearLayout1=0x7f060005;
        public static final int modal_container_layout_id=0x7f060001;
        public static final int placeholder_view_id=0x7f060000;
        public static final int progress_indicator=0x7f06000b;
        public static final int relativeLayout1=0x7f060004;
        public static final int titleBar=0x7f06000d;
        public static final int videoPlayerContainer=0x7f06000c;
        public static final int videoView=0x7f06000e;
        public static final int webView=0x7f06000a;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int mraid_browser=0x7f030001;
        public static final int video_loading_progress=0x7f030002;
        public static final int videoplayer=0x7f030003;
    }
    public static final class raw {
        public static final int mraid=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int flurryAppKey=0x7f090001;
        public static final int mopub_id=0x7f090002;
        public static final int enable_advertising=0x7f090003;
    }
    public static final class style {
        public static final int transparentBackgroundStyle=0x7f080000;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
