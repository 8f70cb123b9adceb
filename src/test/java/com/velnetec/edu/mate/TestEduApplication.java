package com.velnetec.edu.mate;

import android.support.v4.content.FileProvider;

import app.fragment.ImageLoaderProvider;

import com.gardatia.emm.framework.flux.FluxTest;

import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The app as Robolectric starts it for each test (it takes a class named Test + the manifest's
 * application in its package): the stores' dispatcher outlives the test before, whose loopers
 * Robolectric has emptied, so its drain starts again; FileProvider's static cache of roots still
 * holds the folders of the test before (Robolectric gives each test its own), so it is emptied;
 * the shared image loader may wait for a batch that was posted to those loopers, so a new one is
 * made; then the app starts as on a device.
 */
public class TestEduApplication extends EduApplication {

    @Override
    public void onCreate() {
        try {
            FluxTest.restartDrain();
            ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
            ReflectionHelpers.setStaticField(ImageLoaderProvider.class, "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
