/*
 * Forwards a runnable to the shared TaskExecutor's idle submission and returns the Future it gives
 * back.
 */
package app.fragment;

import java.util.concurrent.Future;

/**
 * 空闲任务。
 */

public class IdleTasks {

    public static Future<?> submitIdle(Runnable runnable) {
        return TaskExecutor.getInstance().submitIdle(runnable);
    }

}
