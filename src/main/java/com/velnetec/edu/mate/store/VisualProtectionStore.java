package com.velnetec.edu.mate.store;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.velnetec.platform.log.ZLog;

/**
 * The eye-rest reminder: its state is the time the current eye-protection period started, which
 * the rest screen restarts when it closes (event 1).
 */
public class VisualProtectionStore extends FluxStore {
    private static final String TAG = "VisualProtectionStore";

    public static final int ACTION_REST_CLOSED = 1;

    private volatile long periodStart;

    public VisualProtectionStore(Flux flux) {
        super(flux);
    }

    @Override
    protected void onPrepare(boolean firstTime) {
        super.onPrepare(firstTime);
        periodStart = System.currentTimeMillis();
    }

    @Override
    public void handle(Object arg) {
        if (arg instanceof Integer && (Integer) arg == ACTION_REST_CLOSED) {
            periodStart = System.currentTimeMillis();
            ZLog.c(TAG, "rest closed, period restarts at " + periodStart);
            notifyStateChanged();
        }
    }

    @Override
    public Object getState() {
        return periodStart;
    }
}
