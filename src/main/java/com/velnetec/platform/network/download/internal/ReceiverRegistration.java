package com.velnetec.platform.network.download.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One system registration for a filter that hands each broadcast to every added receiver; it is
 * registered with the first receiver and unregistered with the last.
 */
public class ReceiverRegistration extends BroadcastReceiver {
    private final Context context;
    private final IntentFilter filter;
    private final Set<BroadcastReceiver> receivers = new CopyOnWriteArraySet<>();

    public ReceiverRegistration(Context context, IntentFilter filter) {
        this.context = context;
        this.filter = filter;
    }

    public synchronized void addReceiver(BroadcastReceiver receiver) {
        if (receivers.isEmpty()) {
            context.registerReceiver(this, filter);
        }
        receivers.add(receiver);
    }

    public synchronized void removeReceiver(BroadcastReceiver receiver) {
        if (receivers.remove(receiver) && receivers.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    public boolean isUnused() {
        return receivers.isEmpty();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(context, intent);
        }
    }
}
