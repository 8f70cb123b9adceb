package com.velnetec.platform.common;

public final class R {

    private R() {
        //no instance
    }

    public static final class string {
        public static final int app_name = 2131558476;

        private string() {
            //no instance
        }
    }
}
