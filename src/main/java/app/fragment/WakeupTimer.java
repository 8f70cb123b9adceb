/*
 * A one-shot timer that arms two sources on each schedule: a delayed MSG_ALARM on its own handler,
 * and an alarm through AlarmScheduler2 that reports back via update. Both carry the same id.
 * onAlarm acts only on the id still in mPendingId, so the first arrival decides and the later one
 * is ignored. An early arrival is topped up with a handler message if at most five seconds remain,
 * or with a new alarm otherwise.
 */
package app.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 *
 * Timer combining an in-process handler timer with an alarm scheduler.
 */

public class WakeupTimer implements Handler.Callback, Observer {

    enum State {
        kInit,
        kStart,
        kCancel,
        kOnAlarm
    }

    static final String TAG = "rtc";

    /**
     * Shared by all instances. Zero means nothing is pending, so the counter skips it after
     * wrapping.
     */
    private static long sNextId = 1;

    /**
     * Early arrivals with at most this many ms left are finished by a handler message instead of a
     * new alarm.
     */
    private static final int MAX_DELAY_MS = 5000;
    private static final int MSG_ALARM = 127487;

    private final Handler mHandler;
    private final Runnable mCallback;
    private int mDelayMs;
    private long mStartElapsed;
    private long mEndElapsed;
    private final boolean mUseThread;
    private final boolean mAllowWakeup;
    private final boolean mKeepAlive;
    private long mPendingId;
    private Context mContext;
    private WakeLock mKeepAliveTimer;
    private State mState;
    private static final int NO_FLAGS = 0;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ALARM:
                onAlarm((Long) msg.obj);
                return true;
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The alarm side reports through this observer. data must be the Long id, because
        // handleMessage casts msg.obj to Long, and posting it moves the work onto the handler's
        // thread.
        mHandler.sendMessage(Message.obtain(mHandler, MSG_ALARM, data));
    }

    public WakeupTimer(Context context, Runnable callback) {
        this(context, callback, false);
    }

    public WakeupTimer(Context context, Runnable callback, boolean allowWakeup) {
        this(context, callback, allowWakeup, false);
    }

    public WakeupTimer(Context context, Runnable callback, boolean allowWakeup, boolean keepAlive) {
        this(context, callback, Looper.getMainLooper(), true, allowWakeup, keepAlive);
    }

    public WakeupTimer(Context context, Runnable callback, Looper looper, boolean useThread,
                       boolean allowWakeup, boolean keepAlive) {
        mCallback = callback;
        mHandler = new Handler(looper, this);
        mDelayMs = 0;
        mStartElapsed = 0;
        mEndElapsed = 0;
        mUseThread = useThread;
        mPendingId = 0;
        mState = State.kInit;
        mAllowWakeup = allowWakeup;
        mKeepAlive = keepAlive;
        mContext = context;
        mKeepAliveTimer = new WakeLock(context);
    }

    /**
     * 安排一个回调的时间。同时使用Handler消息和Alarm。
     */
    public synchronized boolean schedule(int ms) {
        // Only one schedule may be armed at a time. A cancel or a fired alarm must clear
        // mPendingId first.
        if (0 != mPendingId) {
            return false;
        }

        if (0L == sNextId) {
            sNextId = 1;
        }
        long thisId = sNextId++;

        long thisStartElapsed = SystemClock.elapsedRealtime();
        if (!mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_ALARM, thisId), (long) ms)) {
            Log.e(TAG, "send broadcast fail");
            return false;
        }
        // If the alarm cannot be set, the handler message already sent is removed, so a failed
        // schedule leaves nothing queued.
        if (!AlarmScheduler2.scheduleAlarm(thisId, ms, this, mContext, mAllowWakeup)) {
            mHandler.removeMessages(MSG_ALARM, thisId);
            return false;
        }

        mState = State.kStart;
        mPendingId = thisId;
        mStartElapsed = thisStartElapsed;
        mEndElapsed = 0;
        mDelayMs = ms;
        if (mKeepAlive) {
            mKeepAliveTimer.acquire(ms + TimeUnit.MINUTES.toSeconds(1));
        }
        return true;
    }

    private synchronized void onAlarm(long id) {
        // Stale ids are ignored, whether from a cancelled schedule or from the second of the two
        // sources.
        if (mPendingId != id) {
            return;
        }

        if (mKeepAlive) {
            mKeepAliveTimer.acquire(200);
        }
        long curr = SystemClock.elapsedRealtime();
        long actualDelay = curr - mStartElapsed;
        // 提前到达：剩余时间较短时用Handler补足，否则重新设置Alarm
        if (actualDelay < mDelayMs) {
            // Example: scheduled for 60000 ms and arriving at 57000, 3000 ms remain, which is
            // within MAX_DELAY_MS, so a handler message covers the rest. Arriving at 40000 leaves
            // 20000, so a new alarm is set under the same id.
            long remaining = mDelayMs - actualDelay;
            if (remaining <= MAX_DELAY_MS) {
                mHandler.removeCallbacks(null);
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_ALARM, mPendingId), remaining);
                mKeepAliveTimer.acquire(remaining + 500);
                return;
            } else {
                AlarmScheduler2.cancelAlarm(id, mContext);
                if (AlarmScheduler2.scheduleAlarm(mPendingId, (int) remaining, this, mContext, mAllowWakeup)) {
                    return;
                }
                Log.e(TAG, "start alarm fail");
            }
        }

        mHandler.removeCallbacks(null);
        mState = State.kOnAlarm;
        // Cleared before the callback runs, so the callback may call schedule again.
        mPendingId = 0;
        mEndElapsed = curr;
        if (mUseThread) {
            new Thread(mCallback).start();
        } else {
            mCallback.run();
        }
    }

    public synchronized boolean cancel() {

        mHandler.removeCallbacks(null);
        mKeepAliveTimer.release();

        // With nothing armed this returns true and leaves mState as it was.
        if (0 == mPendingId) {
            return true;
        }

        // Either way the timer ends up cancelled. The return value only reports whether
        // AlarmScheduler2 confirmed the cancel.
        if (!AlarmScheduler2.cancelAlarm(mPendingId, mContext)) {
            mState = State.kCancel;
            mEndElapsed = SystemClock.elapsedRealtime();
            mPendingId = 0;
            return false;
        }

        mState = State.kCancel;
        mEndElapsed = SystemClock.elapsedRealtime();
        mPendingId = 0;
        return true;

    }

    public boolean isRunning() {
        return State.kStart == mState;
    }

    public State getState() {
        return mState;
    }

    public int getDelayMs() {
        return mDelayMs;
    }

    public long getElapsedMs() {
        // While a schedule runs, mEndElapsed is 0, which is below mStartElapsed, so the time so
        // far is measured against now.
        if (mEndElapsed < mStartElapsed) {
            return SystemClock.elapsedRealtime() - mStartElapsed;
        } else {
            return mEndElapsed - mStartElapsed;
        }
    }
}
