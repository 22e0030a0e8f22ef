package home.wyoming_android_tts;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated
 * from the resource data.  It
 * should not be modified by hand.
 */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165330;

        public static int ic_launcher_foreground = 2131165331;

        public static int ic_launcher_monochrome = 2131165332;
    }

    public static final class id {
        private id() {}

        public static int action_settings = 2131230784;

        public static int buttonClearLogs = 2131230810;

        public static int buttonStartService = 2131230812;

        public static int buttonStopService = 2131230813;

        public static int logScrollView = 2131230940;

        public static int logTextView = 2131230941;

        public static int settings_container = 2131231092;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int activity_settings = 2131427357;
    }

    public static final class menu {
        private menu() {}

        public static int main_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int action_settings = 2131755035;

        public static int app_name = 2131755037;

        public static int notification_message = 2131755167;

        public static int notification_message_listening = 2131755168;

        public static int notification_title = 2131755169;

        public static int pref_category_network_title = 2131755175;

        public static int pref_service_name_summary = 2131755176;

        public static int pref_service_name_title = 2131755177;

        public static int pref_service_port_summary = 2131755178;

        public static int pref_service_port_title = 2131755179;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;

        public static int Theme_WyomingAndroidTTS = 2131821205;
    }

    public static final class xml {
        private xml() {}

        public static int preferences = 2131951616;
    }
}
