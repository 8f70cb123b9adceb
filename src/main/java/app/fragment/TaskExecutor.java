package app.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's threads: the main-thread handler, one worker looper thread, a background pool and a
 * scheduler.
 */
public class TaskExecutor {

    private static final String TAG = "TaskExecutor";

    private static volatile TaskExecutor instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final Map<Runnable, Future<?>> scheduled = new ConcurrentHashMap<>();
    private Handler workerHandler;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduledExecutor(Context context) {
        return scheduler;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    @SafeVarargs
    public final <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(executor, params);
    }

    @SafeVarargs
    public final <P> void executeAsync(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(executor, params);
    }

    @SafeVarargs
    public final <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(executor, params);
    }

    public void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public void runNetworkTask(Runnable runnable) {
        executor.execute(runnable);
    }

    public Future<?> submitBackground(Runnable runnable) {
        return executor.submit(runnable);
    }

    public Future<?> submitIdle(Runnable runnable) {
        return executor.submit(runnable);
    }

    public Future<?> submitAsync(Runnable runnable) {
        return executor.submit(runnable);
    }

    /** Runs a queued post on the calling thread; its record goes back for reuse first. */
    void invokePendingPost(PendingPost pendingPost) {
        Runnable method = pendingPost.method;
        PendingPost.release(pendingPost);
        method.run();
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postToMainDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void remove(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public void postToWorker(Runnable runnable) {
        getWorkerHandler().post(runnable);
    }

    /**
     * The simple queue is the worker looper: tasks run one at a time in order.
     */
    public void executeSimple(Runnable runnable) {
        getWorkerHandler().post(runnable);
    }

    public void executeSimpleDelayed(Runnable runnable, long delayMillis) {
        getWorkerHandler().postDelayed(runnable, delayMillis);
    }

    public void cancelSimple(Runnable runnable) {
        getWorkerHandler().removeCallbacks(runnable);
    }

    /**
     * Cancel with {@link #cancelScheduled} and the same runnable.
     */
    public Future<?> scheduleDelayed(final Runnable runnable, long delayMillis) {
        ScheduledFuture<?> future = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                scheduled.remove(runnable);
                runnable.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
        scheduled.put(runnable, future);
        return future;
    }

    public void cancelScheduled(Runnable runnable) {
        Future<?> future = scheduled.remove(runnable);
        if (future != null) {
            future.cancel(false);
        }
    }

    public Future<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return scheduler.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    public Future<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }
}
