/*
 * Hands a runnable to the shared TaskExecutor's background submission and returns its Future.
 */
package app.fragment;

import java.util.concurrent.Future;

/**
 * 后台线程任务。
 */

public class BackgroundTasks {

    public static Future<?> submitTask(Runnable runnable) {
        return TaskExecutor.getInstance().submitBackground(runnable);
    }

}
