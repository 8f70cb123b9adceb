/*
 * Collects two task lists before start. runInitTasks runs the init list in order on the calling
 * thread, then starts one new thread that runs the background list in order. Adding after start,
 * adding null or adding the same runnable twice to a list all throw, and runInitTasks may run only
 * once.
 */
package app.fragment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * 初始化：先同步执行初始化任务，再在新线程中执行后台任务。
 */

public class InitRunner {

    private static final String TAG = "InitRunner";

    private boolean mStarted = false;
    private final List<Runnable> mInitTasks = new LinkedList<>();
    private final List<Runnable> mBackgroundTasks = new LinkedList<>();

    public InitRunner() {

    }

    public void addInitTask(Runnable runnable) {
        if (mStarted) {
            throw new IllegalStateException();
        }

        if (null == runnable) {
            throw new IllegalArgumentException();
        }

        // Duplicates are found with equals, so distinct runnables that compare equal are also
        // refused.
        if (mInitTasks.contains(runnable)) {
            throw new RuntimeException();
        }

        mInitTasks.add(runnable);
    }

    public void addBackgroundTask(Runnable runnable) {
        if (mStarted) {
            throw new IllegalStateException();
        }

        if (null == runnable) {
            throw new IllegalArgumentException();
        }

        if (mBackgroundTasks.contains(runnable)) {
            throw new RuntimeException();
        }

        mBackgroundTasks.add(runnable);
    }

    public void runInitTasks() {
        if (mStarted) {
            throw new IllegalStateException();
        }

        // Set before any task runs, so an init task that calls an add method or runInitTasks gets
        // IllegalStateException.
        mStarted = true;
        for (Runnable runnable : mInitTasks) {
            runnable.run();
        }

        mInitTasks.clear();

        // The background thread starts only after every init task has returned. If one throws, it
        // is never started.
        startBackgroundThread();
    }

    private void startBackgroundThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (Iterator<Runnable> it = mBackgroundTasks.iterator(); it.hasNext();) {
                    Runnable runnable = it.next();
                    runnable.run();
                }

                mBackgroundTasks.clear();
            }
        }).start();
    }
}
