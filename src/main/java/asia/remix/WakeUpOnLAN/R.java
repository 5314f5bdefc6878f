package asia.remix.WakeUpOnLAN;

public final class R {
    public static final class array {
        public static final int entries_list_preference=0x7f050000;
        public static final int entryvalues_list_preference=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int action=0x7f060001;
        public static final int description=0x7f060000;
        public static final int warning=0x7f060002;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int adView=0x7f090005;
        public static final int btnCancel=0x7f090003;
        public static final int btnSave=0x7f090001;
        public static final int btnSend=0x7f090002;
        public static final int copyright=0x7f090004;
        public static final int message=0x7f090000;
    }
    public static final class layout {
        public static final int activity_preferences=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int broadcastAddress=0x7f070009;
        public static final int cancel=0x7f070006;
        public static final int changed=0x7f070004;
        public static final int copyright=0x7f070002;
        public static final int list_dialogtitle=0x7f07000c;
        public static final int list_title=0x7f07000b;
        public static final int macAaddress=0x7f070008;
        public static final int message=0x7f070003;
        public static final int port=0x7f07000a;
        public static final int save=0x7f070005;
        public static final int send=0x7f070007;
        public static final int title_activity_main=0x7f070001;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int preference=0x7f040000;
    }
}
