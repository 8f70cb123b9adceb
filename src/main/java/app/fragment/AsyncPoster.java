/*
 * Queues an event with its handler method and submits this poster to the scheduler once per
 * enqueue. Each run therefore polls exactly one pending post and hands it to the scheduler to
 * invoke, at background thread priority.
 */
package app.fragment;

import java.util.concurrent.Future;

/** Posts events in background. */
class AsyncPoster implements Runnable {

    private static final String TAG = "AsyncPoster";

    private final PendingPostQueue mQueue;
    private final TaskExecutor mScheduler;

    AsyncPoster(TaskExecutor scheduler) {
        mScheduler = scheduler;
        mQueue = new PendingPostQueue();
    }

    Future<?> enqueue(Runnable method, Object event) {
        PendingPost pendingPost = PendingPost.obtain(event, method);
        mQueue.enqueue(pendingPost);
        return mScheduler.submitAsync(this);
    }

    @Override
    public void run() {
        // The thread's current priority is saved so the thread goes back to it after the post has
        // been delivered.
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        PendingPost pendingPost = mQueue.poll();
        if (pendingPost == null) {
            throw new IllegalStateException("No pending post available");
        }
        mScheduler.invokePendingPost(pendingPost);

        android.os.Process.setThreadPriority(priority);
    }

}
