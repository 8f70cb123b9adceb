/*
 * Lazily builds one shared OkHttp client, created on the first get through the Singleton wrapper.
 * The client has 60-second connect, read and write timeouts and runs calls on the app's shared
 * task executor. A performance interceptor is installed on the builder before the client is built.
 */
package app.fragment;

import java.util.concurrent.TimeUnit;

import com.velnetec.platform.performance.PerformanceManager;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit.utils.Singleton;

public class OkHttpProvider {
    /**
     * All three timeouts are in milliseconds: 60 * 1000 = 60 seconds.
     */
    private static final int CONNECT_TIMEOUT = 60 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int WRITE_TIMEOUT = 60 * 1000;

    private static final Singleton<OkHttpClient> CLIENT = new Singleton<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildClient();
        }

        protected OkHttpClient buildClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .dispatcher(new Dispatcher(TaskExecutor.getInstance().getExecutor()));

            // The interceptor has to go onto the builder before build(), because the built client
            // does not pick up later builder changes.
            new PerformanceManager.Builder(DeviceInfo.getContext(), TaskExecutor.getInstance().getExecutor())
                    .build()
                    .installInterceptor(builder);

            return builder.build();
        }
    };

    public static OkHttpClient getClient() {
        return CLIENT.get();
    }

    public static Singleton<OkHttpClient> getClientSingleton() {
        return CLIENT;
    }
}
