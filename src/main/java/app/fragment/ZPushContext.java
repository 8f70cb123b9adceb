/*
 * Holds process-wide settings for the push code: the application Context used by HttpConnection
 * and by SocketConnection's timers, the exact-alarm flag read whenever a heartbeat timer is built,
 * and a factory for OkHttp clients. init must run before any code that calls getAppContext.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import com.velnetec.platform.network.download.internal.HttpConfig;

import okhttp3.OkHttpClient;

public class ZPushContext {

        /**
         * Returns null until init has run.
         */
        public static Context getAppContext() {
            return appContext;
        }

        @SuppressLint("StaticFieldLeak")
        private static Context appContext;
        /**
         * Defaults to true. A change applies to heartbeat timers created afterwards, not to one
         * that is already scheduled.
         */
        private static boolean exactAlarmAllowed = true;

        public static OkHttpClient createHttpClient() {
            // Builds a new client on every call with 60000 ms timeouts and the HttpConfig socket
            // factory, trust manager and hostname verifier.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
            okHttpClientBuilder
                    .sslSocketFactory(HttpConfig.getSslSocketFactory(), HttpConfig.getTrustManager())
                    .hostnameVerifier(HttpConfig.getHostnameVerifier())
                    // 连接超时、响应超时、写超时
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                    .readTimeout(60000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(60000L, TimeUnit.MILLISECONDS);

            return okHttpClientBuilder.build();

        }

        public static void init(Context context) {
            // Prefers the application context and falls back to the given context when that is
            // null.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public static boolean isExactAlarmAllowed() {
            return exactAlarmAllowed;
        }

        public static void setExactAlarmAllowed(boolean exactAlarmAllowed) {
            ZPushContext.exactAlarmAllowed = exactAlarmAllowed;
        }
    }
