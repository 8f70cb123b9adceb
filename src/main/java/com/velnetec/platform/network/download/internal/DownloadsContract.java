package com.velnetec.platform.network.download.internal;

import android.content.Context;
import android.net.Uri;

/**
 * Addresses and status ranges of the download provider.
 */
public final class DownloadsContract {

    public static final class DownloadsUris {
        public static Uri getBaseUri(Context context) {
            return Uri.parse("content://" + DownloadProvider.getAuthority(context) + "/" + DownloadProvider.TABLE_DOWNLOADS);
        }

        public static boolean isStatusFailure(int status) {
            return status >= 400 && status < 600;
        }
    }
}
