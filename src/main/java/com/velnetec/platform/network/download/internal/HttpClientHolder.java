package com.velnetec.platform.network.download.internal;

import com.velnetec.platform.network.download.DownloadManager;

import okhttp3.Call;

/**
 * The platform's default HTTP client, used by the uploaders and by downloads when no client was
 * set through DownloadManager.setHttpClientBuilder.
 */
public class HttpClientHolder {
    public static Call.Factory callFactory = DownloadManager.createHttpClientBuilder();
}
