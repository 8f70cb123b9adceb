package com.velnetec.platform.network.download.internal;

import com.velnetec.platform.network.download.FileResolver;

import java.util.concurrent.Executor;

import okhttp3.Call;

/**
 * Process-wide download settings, set through DownloadManager's static setters; a null value
 * means the provider's default.
 */
public class DownloadConfig {
    public static FileResolver fileResolver;
    public static Executor executor;
    public static Call.Factory httpClientBuilder;
    public static String userAgent;
}
