package lannotro.tagmanager.sdk;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
        public static int lego_robot=0x7f020001;
    }
    public static final class id {
        public static int main_$_imageview=0x7f060002;
        public static int main_$_textview=0x7f060000;
        public static int main_$_textview_extra=0x7f060001;
        public static int main_$_fire=0x7f060003;
    }
    public static final class layout {
        public static int main=0x7f030000;
    }
    public static final class string {
        public static int app_name=0x7f050000;
    }
    public static final class xml {
        public static int mime_types=0x7f040000;
    }
}
