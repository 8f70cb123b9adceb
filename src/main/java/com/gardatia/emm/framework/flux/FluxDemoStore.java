package com.gardatia.emm.framework.flux;

import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

import app.fragment.TaskExecutor;

/**
 * Sample store that answers a callback after up to twenty one-second ticks, or sooner if the
 * caller cancels.
 */
public class FluxDemoStore extends FluxStore {
    public FluxDemoStore(Flux controller) {
        super(controller);
    }

    @Override
    public void handleCallback(final ReplyWrapper reply, Object data) {
        super.handleCallback(reply, data);

        // The wait runs on a background executor so the store's own thread is not blocked for up
        // to twenty seconds.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // Stops early on cancellation; the reply then carries how many ticks had passed,
                // from 0 to 20.
                while (!reply.isCanceled() && count < 20) {
                    Log.e("flux", "run: " + count);
                    SystemClock.sleep(1000);
                    count++;
                }
                reply.reply(count);
            }
        });
        reply.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.e("flux", "onCancel: " + FluxDemoStore.this.getClass().getSimpleName());
            }
        });
    }
}
