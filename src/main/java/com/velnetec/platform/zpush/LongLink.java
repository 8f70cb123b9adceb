package com.velnetec.platform.zpush;

import java.util.Collection;

import app.fragment.ProgressCallback;

/**
 * A push link that stays open: connects, keeps itself alive and hands each pushed message to its
 * listener; the callback gets the outcome of every message and drop.
 */
public interface LongLink {

    void connect();

    void disconnect();

    void setListener(Listener listener);

    void setTopics(Collection<String> topics);

    void setCallback(ProgressCallback callback);

    boolean send(String message);

    boolean send(byte[] message);

    void refresh();

    interface Listener {
        void onConnected(Object... args);

        void onDisconnected(String reason, Object... args);

        void onError(String reason, Throwable t);

        /**
         * @return true when the message was taken
         */
        boolean onMessage(String message, String topic, Object... args);
    }
}
