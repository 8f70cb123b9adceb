package com.velnetec.edu.mate;

import com.gardatia.emm.framework.flux.FluxTest;

/**
 * The app as Robolectric starts it for each test (it takes a class named Test + the manifest's
 * application in its package): the stores' dispatcher outlives the test before, whose loopers
 * Robolectric has emptied, so its drain starts again; then the app starts as on a device.
 */
public class TestEduApplication extends EduApplication {

    @Override
    public void onCreate() {
        try {
            FluxTest.restartDrain();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
