package app.fragment;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import retrofit.gson.GsonConverterFactory;
import retrofit.utils.Singleton;

public class RetrofitProvider {
    public static final String RETROFIT_TAG = "retrofit";
    private static final boolean ENABLED = true;

    /**
     * One Gson converter factory is shared by both Retrofit instances and createAdapter.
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
                    .a((Call.Factory) OkHttpProvider.getClient())
                    .a((Converter.Factory) GSON_FACTORY.get());

            // Relative endpoint paths resolve against this base URL, which must end in "/".
            builder.a(HttpUrl.g("https://api.example/"));

            return builder.c();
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

        // Derived from the main instance, sharing client, converter and base URL, but callbacks
        // run on the thread completing the call rather than a posted one.
        protected Retrofit buildSyncRetrofit() {
            return getRetrofit().f()
                    .a(new Executor() {
                        @Override
                        public void execute(@NonNull Runnable command) {
                            command.run();
                        }
                    })
                    .c();
        }
    };

    public static Retrofit getSyncRetrofit() {
        return SYNC_SERVICE.get();
    }


    public static GsonConverterFactory getGsonFactory() {
        return GSON_FACTORY.get();
    }

    /**
     * The raw adapter is returned unchecked, so its type argument rests on the factory returning
     * one for clazz.
     */
    public static <T> TypeAdapter<T> createAdapter(Class<T> clazz) {
        final GsonConverterFactory f = getGsonFactory();
        TypeAdapter adapter = f.getTypeAdapter(clazz);
        return adapter;
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

}
