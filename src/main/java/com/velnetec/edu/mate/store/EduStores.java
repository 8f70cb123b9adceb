package com.velnetec.edu.mate.store;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.Store;
import com.velnetec.edu.mate.provider.EduClientProvider;
import com.velnetec.platform.log.ZLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's stores and their start. Every process learns the store list and the provider that
 * reaches them; the store host also starts them, so they are created and prepared at once.
 */
public class EduStores {
    private static final String TAG = "EduStores";

    static final List<Class<? extends FluxStore>> STORES = Arrays.<Class<? extends FluxStore>>asList(
            AppUseStore.class,
            VisualProtectionStore.class,
            DownloadStore.class,
            ClientConfigStore.class,
            PushStore.class,
            UploadStore.class,
            AppControlStore.class,
            DeviceControlStore.class,
            DeepStore.class);

    public static void start() {
        Flux.init(STORES, EduClientProvider.CONTENT_URI, new Flux.LifeCallback() {
            @Override
            public List<Class<? extends Store>> listStoreClasses() {
                return Collections.emptyList();
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void prepare() {
                ZLog.c(TAG, "stores stay stopped after a teardown");
            }

            @Override
            public String serialize(Object data) {
                return String.valueOf(data);
            }

            @Override
            public Object deserialize(String data) {
                return data;
            }
        });
        if (Flux.isStoreHost()) {
            Flux.getLooper2();
        }
    }
}
