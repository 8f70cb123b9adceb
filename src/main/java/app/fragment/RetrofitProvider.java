/*
 * Builds and shares the app's Retrofit instances and its Gson converter, each created lazily once
 * through a Singleton wrapper. The main Retrofit uses the shared OkHttp client and the Gson
 * factory, and delivers callbacks on the main thread. The sync variant is derived from it with
 * newBuilder. It keeps the client, converter and base URL, but runs callbacks directly on
 * whichever thread completes the call.
 */
package app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import com.google.gson.TypeAdapter;

import okhttp3.Call;
import okhttp3.HttpUrl;
import retrofit.utils.Singleton;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {
    public static final String RETROFIT_TAG = "retrofit";
    private static final boolean ENABLED = true;

    /**
     * Wraps the app-wide Gson from JsonUtils, so converters and createAdapter use the same
     * settings.
     */
    private static final Singleton<GsonConverterFactory> GSON_FACTORY = new Singleton<GsonConverterFactory>() {
        @Override
        protected GsonConverterFactory create() {
            return buildGsonFactory();
        }

        protected GsonConverterFactory buildGsonFactory() {
            return GsonConverterFactory.create(JsonUtils.getGson());
        }
    };

    private static final Singleton<Retrofit> RETROFIT_SERVICE = new Singleton<Retrofit>() {
        @Override
        protected Retrofit create() {
            return buildRetrofit();
        }

        protected Retrofit buildRetrofit() {
            Retrofit.Builder builder = new Retrofit.Builder()
                    .callFactory((Call.Factory) OkHttpProvider.getClient())
                    .addConverterFactory((Converter.Factory) GSON_FACTORY.get())
                    // Callbacks run on the main thread, as Retrofit does by itself on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post);

            builder.baseUrl(HttpUrl.get("https://api.example/"));

            return builder.build();
        }
    };

    public static Retrofit getRetrofit() {
        return RETROFIT_SERVICE.get();
    }

    private static final Singleton<Retrofit> SYNC_SERVICE = new Singleton<Retrofit>() {
        @Override
        protected Retrofit create() {
            return buildSyncRetrofit();
        }

        protected Retrofit buildSyncRetrofit() {
            // Depends on getRetrofit, so the first sync access also creates the main instance.
            return getRetrofit().newBuilder()
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(@NonNull Runnable command) {
                            // Runs the callback inline on the thread that finished the call, with
                            // no hop to the main thread.
                            command.run();
                        }
                    })
                    .build();
        }
    };

    public static Retrofit getSyncRetrofit() {
        return SYNC_SERVICE.get();
    }


    public static GsonConverterFactory getGsonFactory() {
        return GSON_FACTORY.get();
    }

    /**
     * Adapters come from the same Gson as the converter, so standalone JSON handling matches
     * network parsing.
     */
    public static <T> TypeAdapter<T> createAdapter(Class<T> clazz) {
        return JsonUtils.getGson().getAdapter(clazz);
    }

    /**
     * Always returns true, because ENABLED is a constant.
     */
    public static boolean isEnabled() {
        return ENABLED;
    }

}
