package ru.rustore.sdk.scoring;

public final class R {
    private R() {}

    public static final class layout {
        public static int touch_listener_layout_ts = 2131493048;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131820577;

        private string() {}
    }
}
