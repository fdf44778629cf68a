package ru.rustore.sdk.pushclient;

public final class R {
    private R() {}

    public static final class drawable {
        public static int vkpns_default_notification_icon = 2131165428;

        private drawable() {}
    }

    public static final class string {
        public static int push_client_common_cancel = 2131820718;
        public static int push_client_common_close = 2131820719;
        public static int push_client_common_not_now = 2131820720;
        public static int push_client_common_ok = 2131820721;
        public static int push_client_default_open_error = 2131820722;
        public static int ru_store_push_client_background_work_unavailable_button = 2131820723;
        public static int ru_store_push_client_background_work_unavailable_text = 2131820724;
        public static int ru_store_push_client_background_work_unavailable_title = 2131820725;
        public static int ru_store_push_client_not_installed_button = 2131820726;
        public static int ru_store_push_client_not_installed_text = 2131820727;
        public static int ru_store_push_client_not_installed_title = 2131820728;
        public static int ru_store_push_client_outdated_button = 2131820729;
        public static int ru_store_push_client_outdated_text = 2131820730;
        public static int ru_store_push_client_outdated_title = 2131820731;
        public static int ru_store_push_client_unknown_feature_text = 2131820732;
        public static int ru_store_push_client_unknown_feature_title = 2131820733;
        public static int ru_store_push_client_user_unauthorized_button = 2131820734;
        public static int ru_store_push_client_user_unauthorized_text = 2131820735;
        public static int ru_store_push_client_user_unauthorized_title = 2131820736;
        public static int vkpns_default_notification_channel_name = 2131820813;

        private string() {}
    }
}
