/*
 * Keeps an ObserverNode tree of Messengers keyed by URI and sends each change to the matching
 * ones. The root node is the lock for every change to the tree, including the death-driven
 * removals in ObserverBinding. notifyObservers gathers its targets under that lock but sends
 * outside it, so a slow receiver does not hold up registration.
 */
package com.gardatia.emm.framework.flux;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

class UriDispatcher {
    private final ObserverNode root = new ObserverNode("");
    private static final String TAG = "flux";

    public void registerObserver(Uri uri, boolean notifyForDescendants, Messenger messenger) {
        if (messenger == null || uri == null) {
            throw new IllegalArgumentException("You must pass a valid uri and observer");
        }

        synchronized (root) {
            // Passing root as the lock makes ObserverBinding.binderDied synchronize on the same
            // object as these methods.
            root.addObserver(uri, messenger, notifyForDescendants, root);
        }
    }

    void unregisterObserver(Messenger messenger) {
        if (messenger == null) {
            throw new IllegalArgumentException("You must pass a valid observer");
        }

        synchronized (root) {
            root.removeObserver(messenger);
        }
    }

    void notifyObservers(Uri uri, Messenger messengerSelf, boolean self, Object value) {
        ArrayList<ObserverNode.NodeObserver> list = new ArrayList<>();
        synchronized (root) {
            // The targets are copied into the list so the sends can run after the lock is
            // released.
            root.collectObservers(uri, 0, messengerSelf, self, list);
        }
        final int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            ObserverNode.NodeObserver nodeObserver = list.get(i);
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                try {
                    bundle.putString(ObserverMessenger.STORE_CLASS_KEY, resolveClassName(uri, nodeObserver.node.segment));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                BundleUtils.putValue(bundle, value);
                // Tells the receiver whether it caused the change; ObserverMessenger reads it as
                // selfChange.
                bundle.putBoolean(ObserverMessenger.FLAG_KEY, nodeObserver.self);
                msg.setData(bundle);
                nodeObserver.messenger.send(msg);
            } catch (RemoteException e1) {
                // A failed send drops every binding of that binder at the node where it was found,
                // with j and N stepped back so none is skipped; bindings at other nodes are left
                // in place.
                synchronized (root) {
                    IBinder binderToTheDeath = nodeObserver.messenger.getBinder();
                    ArrayList<ObserverNode.ObserverBinding> list1 = nodeObserver.node.observers;
                    int j = 0;
                    int N = list1.size();
                    while (j < N) {
                        final ObserverNode.ObserverBinding reg = list1.get(j);
                        if (reg.messenger.getBinder() == binderToTheDeath) {
                            list1.remove(j);
                            j--;
                            N--;
                        }
                        j++;
                    }
                }
            }
        }
    }

    private String resolveClassName(Uri uri, String segment) throws ClassNotFoundException {
        return segment;
    }

}
