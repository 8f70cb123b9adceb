package app.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One queued background post: the work and the event it was posted for. Records are reused.
 */
final class PendingPost {

    private static final List<PendingPost> pool = new ArrayList<>();

    Object event;
    Runnable method;
    PendingPost next;

    private PendingPost(Object event, Runnable method) {
        this.event = event;
        this.method = method;
    }

    static PendingPost obtain(Object event, Runnable method) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                PendingPost post = pool.remove(size - 1);
                post.event = event;
                post.method = method;
                post.next = null;
                return post;
            }
        }
        return new PendingPost(event, method);
    }

    static void release(PendingPost post) {
        post.event = null;
        post.method = null;
        post.next = null;
        synchronized (pool) {
            if (pool.size() < 100) {
                pool.add(post);
            }
        }
    }
}
