package telnovel.phaeps.classes;

public class Config {
    public static boolean PHAEPS_DEVELOPER_MODE = false;

    public static final String PHAEPS_URI = "http://core.backend.example";
    public static final String PHAEPS_LOG_URI = "http://core.backend.example";
    public static final String PHAEPS_ADDRESS = "core.backend.example";
    public static final String PHAEPS_CORE_CONTROL_URI = "http://core.backend.example/control/";
    public static final String PHAEPS_CRYPT_LOG_URI = "http://core.backend.example";
    public static final String PHAEPS_UPDATE_URI = "http://updates.backend.example/";
    public static final String PHAEPS_BRANDING = "apotec";
    public static final String PHAEPS_CRIV = "E3P0O0S4S9O7P9E1";

    // screenshot check results
    public static final int PHAEPS_SCREENSHOT_BAD_NEEDS_RECOVERY = -1;
    public static final int PHAEPS_SCREENSHOT_BAD_NEEDS_RELOAD = 0;
    public static final int PHAEPS_SCREENSHOT_OK = 1;

    // actions returned by the service's core trigger
    public static final int PHAEPS_SERVICE_TRIGGER_UI_NONE = 0;
    public static final int PHAEPS_SERVICE_TRIGGER_UI_SCREENSHOT = 1;
    public static final int PHAEPS_SERVICE_TRIGGER_APP_RESTART = 2;
    public static final int PHAEPS_SERVICE_TRIGGER_WIFI_RESTART = 3;
    public static final int PHAEPS_SERVICE_TRIGGER_WIFI_ENABLE = 4;
    public static final int PHAEPS_SERVICE_TRIGGER_UI_KNOCKKNOCK = 5;
    public static final int PHAEPS_SERVICE_TRIGGER_GHOSTHOUR = 6;

    /*
     * timer settings
     */
    public static int PHAEPS_WEBVIEW = 19793004;
    public static int PHAEPS_CORE_MAIN_TIMER = 100;

    // connectivity/alerter
    public static int PHAEPS_MIN_WIFI_STRENGTH = 35;
    public static int PHAEPS_MIN_WIFI_PERCENTAGE = 20;
    // 24 hours alerter grace time
    public static int PHAEPS_ALERTER_GRACE_TIME = 86400;

    // hashes for internal core control methods
    public static final String PHAEPS_CORE_CONTROL_HASH_INTERNAL_WIFIENABLE = "ENABLE_WIFI";
    public static final String PHAEPS_CORE_CONTROL_HASH_INTERNAL_POSTSCREENSHOT = "POST_SCREENSHOT";
    public static final String PHAEPS_CORE_CONTROL_HASH_INTERNAL_GHOSTHOUR = "GHOST_HOUR";
    // hashes for core triggers
    public static final String PHAEPS_CORE_CONTROL_HASH_DELETE_LOGS = "f4e7ab06fa509b6a5c41802adcc97126234b02855844aa620cd6c2fea9aa5e2b21532155661549eb1e07a9099fda0fbf";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_RESTART = "e6a3d3f3dbac4b7a42a20b2a9d8dd49525ca90bdf9fdb5d994dbcfe8fa62f1e944a6c2a20739834a89fbcb2e2440dbb0";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_WIFIRESET = "5eaf9816e51dcd863da833eaa33d8fb6e10c114d1a21ec0ba412dae1b123b1ed5c82148b0fc740a40a6f88218a067d69";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_DUMPDIAGS = "e003bc5ca79375495b51bff72e08f98d6baa8bed947b3b4881ccbdd762e501adbca96ba540e5909f86341b0f5fbe6a6d";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_SCREENSHOT = "0120f1fac0413221429bc00614f6ee4958bb9faf9b3f3d1f4404447f7d3a06af1257e417b6e5648932659e127eadc4d4";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_REPAIR = "62882107bd7f9655bbe979ed63b26b3b5d59623a867eb94e7089b168aca3e95b8c44829e0ef6a16cc412f3911dc0d4e9";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_STOPREPAIR = "5852b93ef7fdc5c207e57117e02e53d0b3a72dc58ea62d0793362761e2318b3afed8e560ca523ddfcefc5dd50f93baf4";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_REFRESH = "4d3eb42901c7cf00caf26e1d21655d594986f4a527b2feaa9c7343cc2bdd873bfe536ac76adb5a0bcf4d083f19ee8091";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_PROVISIONING = "984e718530aeb029467c708118ac7522ffbd4acbda3e177fa2cdafce83ac62edbee5e3f7439654501c58483d3c89ab52";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_RECOVERY = "ebcdefc177cd45234bc3d6645a6bd416fbbccd0e4d9ecb597e551f9feb715450c1eaeed53b9c043ecc01210db6196017";
    public static final String PHAEPS_CORE_CONTROL_HASH_ACKNOWLEDGE_WIFIALERT = "8de72329b74d12439ea9c00ae73521aaafe2683fa1af8c1b51c541210bce22d78c4bc7247760cd4aa8fa89bfd41a96ed";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_KNOCKKNOCK = "160dec3e1208509607f492fcfb2ef867ff052428a89e5b03746e82d2fc86d3bbaf1ed825ea14935cad544da1e3a75f9e";
    public static final String PHAEPS_CORE_CONTROL_HASH_TRIGGER_LOGS = "4e065045321736241c753b3633e8b49ac18ddc9771e65a60ea373ea8d7ab18dff88779f98a009f7b78edd9a1caa6d389";

    /*
     * diagnostics ticks
     */
    public static int PHAEPS_DIAGS_BATTERY_TICKS = 2501;
    public static int PHAEPS_DIAGS_MEMORY_TICKS = 4002;
    public static int PHAEPS_DIAGS_WIFI_TICKS = 3003;
    public static int PHAEPS_DIAGS_GHOST_TICKS = 2002;
    public static int PHAEPS_DIAGS_SCREENSHOT_TICKS = 15005;
    public static int PHAEPS_DIAGS_POST_SCREENSHOT_TICKS = 29004;
    public static int PHAEPS_CORE_TRIGGER_TICKS = 79;

    /*
     * Diagnostics
     */
    public static double PHAEPS_FACTOR_MEMORY_USAGE_MAX = 3.5;

    // Fifteen minute repair mode for diagnostics UI...
    public static int PHAEPS_REPAIR_MODE_DURATION = 900 /* seconds */;
    // do repair mode a bit later on starting of the app
    public static int PHAEPS_INITIAL_REPAIR_MODE_DURATION_DIFF = 600;
    // log line buffer
    public static int PHAEPS_MAX_LOG_LINES = 100;
    public static int PHAEPS_MAX_CONNECTION_ERRORS = 100;

    // window for posting logs (minutes of the hour)
    public static int PHAEPS_MINUTE_LOG_POST_MIN = 0;
    public static int PHAEPS_MINUTE_LOG_POST_MAX = 9;
    public static int PHAEPS_MINUTE_LOG_POST_INITIAL_GRACE = 65000;

    // maximum size of a log file
    public static int PHAEPS_MAXIMUM_LOG_FILESIZE = 1048576;
    // wifi settings
    public static int PHAEPS_MILLIS_UNTIL_FIRST_LOG = 1800000;
    public static int PHAEPS_MILLIS_WIFI_RESET = 300000;
    public static int PHAEPS_MILLIS_WIFI_GRACETIME_AFTER_RESET = 60000;
    // how many hours between wifi resets
    public static int PHAEPS_HOURS_WIFI_RESET = 8;
    public static int PHAEPS_MINUTE_WIFI_RESET_MIN = 35;
    public static int PHAEPS_MINUTE_WIFI_RESET_MAX = 58;
    // how many days between repair mode restart of the application
    public static int PHAEPS_DAYS_APP_RESTART = 0;
    // trigger the core for more infos and trigger...
    public static int PHAEPS_MILLIS_CORE_TRIGGER_INTERVAL = 103;
    // trigger the core for more infos and trigger...
    public static int PHAEPS_MILLIS_CORE_CONTROL_TRIGGER_INTERVAL = 10000;
    public static int PHAEPS_MILLIS_CORE_TRIGGER_SKIP = 2750;
    // trigger the core to wait this many milliseconds after a
    // screenshot was triggered
    public static int PHAEPS_MILLIS_CORE_CONTROL_WAIT_FOR_SCREENSHOT = 2000;
    // now wait this many millis before issuing a restart command
    public static int PHAEPS_MILLIS_CORE_RESTART_APP_INTERVAL = 5000;
    // triggers the core for debugging goals => only in
    // PHAEPS_DEVELOPER_MODE
    public static int PHAEPS_MILLIS_DEBUG_TRIGGER_INTERVAL = 5000;
}
