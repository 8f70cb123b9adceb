/*
 * Store with no behavior of its own: onPrepare only defers to the base class, handleCallback2
 * ignores every action, and handleMessage returns false so the Handler handles messages itself.
 */
package com.velnetec.edu.mate.store;

import android.os.Handler;
import android.os.Message;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;

public class AppUseStore extends FluxStore implements Handler.Callback {
    private static final String TAG = "AppUseStore";

    public AppUseStore(Flux fluxManager) {
        super(fluxManager);
    }

    @Override
    protected void onPrepare(boolean inited) {
        super.onPrepare(inited);
    }

    @Override
    public void handleCallback2(ReplyWrapper reply, Object data, int what) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

}
