package com.velnetec.platform.network.download;

/**
 * 不要在 library 里 追加资源文件
 * 不要在 library 里 追加资源文件
 * 不要在 library 里 追加资源文件
 */
@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558476;
    }
}
