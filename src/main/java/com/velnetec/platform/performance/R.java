package com.velnetec.platform.performance;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558476;
        public static final int emm_debug = 2131558546;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_debug_store = 2131361825;
        public static final int fragment_debug_store = 2131361884;
    }

    public static final class id {
        private id() {
        }

        public static final int container_debug_store = 2131230873;
        public static final int main_title = 2131231005;
        public static final int scroll_content_view = 2131231154;
        public static final int store_name = 2131231206;
        public static final int store_value = 2131231207;
    }
}
