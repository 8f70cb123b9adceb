/*
 * Wraps a HandlerThread that is created only when needed. Each send or post made under mLock
 * starts the thread if it is missing, records the message in mPending and cancels any armed idle
 * quit. The handler's dispatchMessage untracks each message before running it. After the message
 * returns, it arms mQuitRunnable one minute later if nothing is pending. That runnable quits the
 * looper and clears mHandler only if mPending is still empty, so the next send starts a fresh
 * thread. The remove methods prune mPending along with the handler queue, which keeps the idle
 * check accurate.
 */
package app.fragment;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * HandlerThread的封装，自动管理线程创建和释放，单对象线程。
 * 除了quit外，其余方法均为线程安全的。
 */

public class AutoHandlerThread {

    private static final String TAG = "AutoHandlerThread";

    private static final AtomicInteger sThreadCount = new AtomicInteger(1);
    /**
     * Idle time with nothing pending before the thread is torn down, which is 60000 ms.
     */
    private static final long IDLE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Null before the first send, and again after an idle quit or quit.
     */
    private Handler mHandler;

    private final String mName;

    /**
     * Messages accepted by mHandler that have not yet been dispatched or removed. Whether this
     * list is empty decides if the thread may quit.
     */
    private final LinkedList<Message> mPending = new LinkedList<>();

    private final Object mLock = new Object();

    /**
     * True while a tracked message runs, so scheduleQuitIfIdle does not arm the quit mid-dispatch.
     * The dispatch path arms it itself once the callback returns.
     */
    private boolean mDispatching;
    /**
     * Set by quit. Once it is true, send and post calls return without effect, while remove calls
     * still return quietly on a null handler.
     */
    private boolean mReleased;

    private final Handler.Callback mCallback;

    private final Runnable mQuitRunnable = new Runnable() {

        @Override
        public void run() {
            // This runs on the handler thread. A send can track a new message after the quit was
            // posted, so the check is repeated under mLock and keeps the looper alive in that
            // case.
            synchronized (mLock) {
                if (mPending.isEmpty()) {
                    mHandler.getLooper().quit();
                    mHandler = null;
                }
            }
        }
    };

    public AutoHandlerThread(Handler.Callback callback, String name) {
        mCallback = callback;
        mName = "aht-" + name + "-" + sThreadCount.getAndIncrement();
    }

    public AutoHandlerThread(String name) {
        this(null, name);
    }

    private void ensureThread() {
        // Callers must already hold mLock, so that creating the thread and publishing mHandler
        // cannot race with another send.
        if (!Thread.holdsLock(mLock)) {
            throw new IllegalStateException("lock not possessed");
        }

        if (null != mHandler) {
            return;
        }

        // HandlerThread.getLooper waits until the new thread has prepared its looper, so the
        // Handler can be built right after start.
        HandlerThread ht = new HandlerThread(mName);
        ht.start();
        mHandler = new Handler(ht.getLooper(), mCallback) {

            @Override
            public void dispatchMessage(Message msg) {
                // The quit runnable is never tracked, so it skips the bookkeeping. Otherwise
                // finishing it would arm another quit through scheduleQuitIfIdle.
                if (msg.getCallback() == mQuitRunnable) {
                    super.dispatchMessage(msg);
                    return;
                }
                synchronized (mLock) {
                    mDispatching = true;
                    // The message is untracked before it runs, so mPending holds only messages
                    // still waiting, even if the task itself sends more.
                    untrackPending(msg);
                }
                super.dispatchMessage(msg);
                synchronized (mLock) {
                    mDispatching = false;
                    scheduleQuitIfIdle();
                }
            }
        };
    }

    /**
     * 发送消息。
     */
    public void sendWhatDelayed(int what, long delay) {
        synchronized (mLock) {
            if(mReleased) {
                return;
            }
            ensureThread();
            // A message is tracked only if the handler accepts it. A false result, for example
            // from a looper that is quitting, leaves mPending unchanged.
            Message msg = Message.obtain(mHandler, what);
            if (mHandler.sendMessageDelayed(msg, delay)) {
                trackPending(msg);
            }
        }
    }

    public void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    public void sendMessageDelayed(Message msg, long delay) {
        synchronized (mLock) {
            if(mReleased) {
                return;
            }
            ensureThread();
            if (mHandler.sendMessageDelayed(msg, delay)) {
                trackPending(msg);
            }
        }
    }

    public void sendWhat(int what) {
        synchronized (mLock) {
            if(mReleased) {
                return;
            }
            ensureThread();
            Message msg = Message.obtain(mHandler, what);
            if (mHandler.sendMessage(msg)) {
                trackPending(msg);
            }
        }
    }

    public void removeWhat(int what) {
        synchronized (mLock) {
            // 调用此方法时，可能已经释放线程，应不报错
            if (null == mHandler) {
                return;
            }

            removePendingMatching(what, null, null);
            mHandler.removeMessages(what);
        }
    }

    public void removeWhatAndObj(int what, Object obj) {
        synchronized (mLock) {
            if (null == mHandler) {
                return;
            }

            removePendingMatching(what, obj, null);
            mHandler.removeMessages(what, obj);
        }
    }

    public void post(Runnable task) {
        synchronized (mLock) {
            if(mReleased) {
                return;
            }
            ensureThread();
            Message msg = Message.obtain(mHandler, task);
            if (mHandler.sendMessage(msg)) {
                trackPending(msg);
            }
        }
    }

    public void postDelayed(Runnable task, long delay) {
        synchronized (mLock) {
            if(mReleased) {
                return;
            }
            ensureThread();
            Message msg = Message.obtain(mHandler, task);
            if (mHandler.sendMessageDelayed(msg, delay)) {
                trackPending(msg);
            }
        }
    }

    public void removeCallback(Runnable runnable) {
        synchronized (mLock) {
            // A null runnable would fall into the what-matching branch of removePendingMatching
            // with what 0, so it is rejected here.
            if (null == mHandler || null == runnable) {
                return;
            }

            removePendingMatching(0, null, runnable);
            mHandler.removeCallbacks(runnable);
        }
    }

    public void removeAllFor(Object token) {
        synchronized (mLock) {
            // 调用此方法时，可能已经释放线程，应不报错
            if (null == mHandler) {
                return;
            }
            // A null token clears every tracked message, in step with
            // removeCallbacksAndMessages(null), which empties the handler queue.
            removePendingFor(token);

            mHandler.removeCallbacksAndMessages(token);
        }
    }

    public void removeCallbackAndObj(Runnable runnable, Object obj) {
        synchronized (mLock) {
            if (null == mHandler || null == runnable) {
                return;
            }

            removePendingMatching(0, obj, runnable);

            mHandler.removeCallbacks(runnable, obj);
        }
    }

    public boolean hasWhat(int what) {
        synchronized (mLock) {
            // This asks the handler queue directly, while hasCallback searches mPending. Both
            // report false once the thread is gone.
            return null != mHandler && mHandler.hasMessages(what);
        }
    }

    public boolean hasCallback(Runnable runnable) {
        synchronized (mLock) {
            if (null == mHandler) {
                return false;
            }

            // Matches by identity against tracked messages only, so a runnable that has already
            // run or been removed is not reported.
            for (Message message : mPending) {
                if (message.getCallback() == runnable) {
                    return true;
                }
            }
            return false;
        }
    }

    public Message obtainMessage() {
        return Message.obtain();
    }

    public Message obtainMessageWhat(int what) {
        return Message.obtain(null, what);
    }

    public Message obtainMessageWhatObj(int what, Object obj) {
        return Message.obtain(null, what, obj);
    }

    public Message obtainMessageArgs(int what, int arg0, int arg1) {
        return Message.obtain(null, what, arg0, arg1);
    }

    public Message obtainMessageArgsObj(int what, int arg0, int arg1, Object obj) {
        return Message.obtain(null, what, arg0, arg1, obj);
    }

    private void trackPending(Message message) {
        if (!Thread.holdsLock(mLock)) {
            throw new IllegalStateException("lock not possessed");
        }
        // Any new pending message cancels an armed idle quit, so the thread is not torn down while
        // work is queued.
        mPending.add(message);
        mHandler.removeCallbacks(mQuitRunnable);
    }

    /**
     * With a callback, a message matches by callback identity and, if a token is given, by obj
     * identity. Otherwise it matches by what plus the optional token. Example: what 3 with a null
     * token drops every tracked message whose what is 3, whatever its obj.
     */
    private void removePendingMatching(int what, Object token, Runnable callback) {
        if (!Thread.holdsLock(mLock)) {
            throw new IllegalStateException("lock not possessed");
        }

        Iterator<Message> it = mPending.iterator();
        Message msg;
        while (it.hasNext()) {
            msg = it.next();

            if (null != callback) {
                if (msg.getCallback() != callback) {
                    continue;
                }

                if (null != token) {
                    if (msg.obj != token) {
                        continue;
                    }
                }

                it.remove();

            } else {
                if (msg.what != what) {
                    continue;
                }

                if (null != token) {
                    if (msg.obj != token) {
                        continue;
                    }
                }

                it.remove();
            }
        }

        scheduleQuitIfIdle();

    }

    private void removePendingFor(Object token) {
        if (!Thread.holdsLock(mLock)) {
            throw new IllegalStateException("lock not possessed");
        }

        Iterator<Message> it = mPending.iterator();
        Message msg;
        while (it.hasNext()) {
            msg = it.next();

            if (null != token) {
                if (msg.obj != token) {
                    continue;
                }
            }

            it.remove();
        }

        scheduleQuitIfIdle();
    }

    private void untrackPending(Message message) {
        if (!Thread.holdsLock(mLock)) {
            throw new IllegalStateException("lock not possessed");
        }

        Iterator<Message> it = mPending.iterator();
        while (it.hasNext()) {
            if (it.next().equals(message)) {
                it.remove();
                break;
            }
        }
    }

    private void scheduleQuitIfIdle() {
        if (!Thread.holdsLock(mLock)) {
            throw new IllegalStateException("lock not possessed");
        }

        // The dispatch path calls this again once the callback returns, so arming the quit here
        // would be premature.
        if (mDispatching) {
            return;
        }

        if (mPending.isEmpty()) {
            // Removing before posting keeps at most one quit queued and restarts the one-minute
            // countdown from now.
            mHandler.removeCallbacks(mQuitRunnable);
            mHandler.postDelayed(mQuitRunnable, IDLE_TIMEOUT_MS);
        }
    }

    /**
     * 直接结束线程，之后不再接受请求。
     */
    public void quit() {
        synchronized (this) {
            // Set before the null check, so later sends are dropped even if no thread was ever
            // started.
            mReleased = true;
            if (null == mHandler) {
                return;
            }

            // Looper.quit discards the messages still queued, so the tracking list is cleared to
            // match.
            mHandler.getLooper().quit();
            mPending.clear();

            mHandler.removeCallbacks(mQuitRunnable);
            mHandler = null;
        }
    }

}
