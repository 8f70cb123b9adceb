/*
 * Static shortcuts to the shared TaskExecutor's simple execution: run now, run after a delay in
 * milliseconds, or cancel by the runnable that was given.
 */
package app.fragment;

/**
 *
 * 简单的异步执行任务。
 */

public class SimpleTasks {

    public static void execute(Runnable runnable) {
        TaskExecutor.getInstance().executeSimple(runnable);
    }

    public static void executeDelayed(Runnable runnable, long delayMillis) {
        TaskExecutor.getInstance().executeSimpleDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        TaskExecutor.getInstance().cancelSimple(runnable);
    }

}
