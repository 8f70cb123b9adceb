package com.gardatia.emm.framework.flux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.velnetec.edu.mate.store.VisualProtectionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.fragment.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class FluxTest {

    /**
     * Robolectric empties every looper's queue between tests, while the dispatcher lives on in a
     * static field. A drain it posted in the last moment of a test is lost with that queue, and
     * the dispatcher, which believes the drain is running, would hold every later event for
     * ever: the drain starts again here.
     */
    public static void restartDrain() throws ReflectiveOperationException {
        if (!Flux.isStoreHost()) {
            return;
        }
        ActionDispatcher dispatcher = Flux.getDispatcher().getDispatcher();
        java.lang.reflect.Field dispatching = ActionDispatcher.class.getDeclaredField("dispatching");
        java.lang.reflect.Method drain = ActionDispatcher.class.getDeclaredMethod("drainQueue");
        dispatching.setAccessible(true);
        drain.setAccessible(true);
        synchronized (dispatcher) {
            dispatching.setBoolean(dispatcher, false);
            drain.invoke(dispatcher);
        }
    }

    /** Runs the main looper until the condition holds or five seconds pass. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void restClosedEventReachesStoreAndObserverHearsNewState() {
        // The app's process is not the daemon: both calls go through EduClientProvider.
        assertFalse(DeviceInfo.isDaemon());
        final List<Object> heard = new ArrayList<>();
        ObserverMessenger observer = new ObserverMessenger() {
            @Override
            public void onNotify(boolean selfChange, Class<?> valueClass, Object value) {
                heard.add(valueClass);
                heard.add(value);
            }
        };
        Flux.subscribe(VisualProtectionStore.class, observer);
        // prepared: the eye-protection period has started
        assertTrue(await(() -> !Long.valueOf(0).equals(Flux.getState(VisualProtectionStore.class))));

        // Under Robolectric SystemClock.sleep does not pass wall time, so the prepare and the
        // close may fall in the same millisecond: compare with the time of closing instead.
        long closedAt = System.currentTimeMillis();
        Flux.handleEvent(VisualProtectionStore.class, VisualProtectionStore.ACTION_REST_CLOSED);
        assertTrue(await(() -> heard.size() == 2));
        assertEquals(VisualProtectionStore.class, heard.get(0));
        assertTrue((Long) heard.get(1) >= closedAt);
        assertEquals(heard.get(1), Flux.getState(VisualProtectionStore.class));
        Flux.unsubscribe(observer);
    }
}
