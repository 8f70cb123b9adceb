/*
 * Schedules one-shot AlarmManager alarms keyed by a caller-chosen long id, and calls the caller's
 * Observer when an alarm fires in this same process. scheduleAlarm stores an AlarmEntry in the
 * shared static pendingAlarms set and arms a broadcast PendingIntent whose action and PID extra
 * carry the current process id. The first call that gets past the argument checks also creates the
 * shared WakeLock and registers one receiver instance for that action. onReceive matches the ID
 * extra against pendingAlarms, removes the entry and notifies its observer, while cancelAlarm
 * disarms an entry and removes it. All access to pendingAlarms is synchronized on the set itself.
 */
package app.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.velnetec.platform.log.ZLog;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observer;
import java.util.TreeSet;

public class AlarmScheduler2 extends BroadcastReceiver {

    /**
     * One scheduled alarm: the caller's id, the trigger time in elapsed-realtime ms, the armed
     * PendingIntent needed to cancel it, and the observer to notify.
     */
    private static class AlarmEntry {
        final long id;
        final long triggerTime;
        final PendingIntent intent;
        final Observer observer;

        AlarmEntry(long id, long triggerTime, PendingIntent intent, Observer observer) {
            this.id = id;
            this.triggerTime = triggerTime;
            this.intent = intent;
            this.observer = observer;
        }
    }

    /**
     * Entries waiting to fire. AlarmComparator orders them by id, so the set treats two entries
     * with equal ids as the same element. Always lock on this set before touching it.
     */
    private static final TreeSet<AlarmEntry> pendingAlarms
            = new TreeSet<>(new AlarmComparator());

    /**
     * Receiver registered for this process's action; it is created once, under the pendingAlarms
     * lock.
     */
    private static AlarmScheduler2 instance;
    /**
     * Created lazily in scheduleAlarm; until then onReceive skips acquiring it.
     */
    private static WakeLock wakeLock;

    @Override
    public void onReceive(Context c, Intent i) {
        if (null == c || null == i) {
            return;
        }

        // A missing ID or PID extra reads as 0, and such broadcasts are ignored.
        Long id = i.getLongExtra("ID", 0L);
        Integer pid = i.getIntExtra("PID", 0);
        if (0 == id || 0 == pid) {
            return;
        }

        // Broadcasts carrying another process's pid are dropped without touching pendingAlarms.
        if (pid != Process.myPid()) {
            Log.w("ZPush", String.format("onReceive id:%d, pid:%d, mypid:%d", id, pid, Process.myPid()));
            return;
        }

        Observer target = null;
        synchronized (pendingAlarms) {
            for (final Iterator<AlarmEntry> itr = pendingAlarms.iterator(); itr.hasNext(); ) {

                AlarmEntry entry = itr.next();
                if (entry.id != Long.valueOf(id)) {
                    continue;
                }
                // Logs how late the alarm fired as elapsedRealtime minus the stored trigger time,
                // e.g. 15250 - 15000 = 250 ms.
                Log.i("ZPush", String.format("onReceive find alarm id:%d, pid:%d, delta miss time:%d",
                        id, pid, SystemClock.elapsedRealtime() - entry.triggerTime));
                // Removing the entry frees its id for scheduleAlarm again; a repeat broadcast for
                // the same id is then logged as not found.
                itr.remove();
                target = entry.observer;
                break;
            }
            if (null == target) {
                Log.e("ZPush", String.format("onReceive not found id:%d, pid:%d, alarm_waiting_set.size:%d", id, pid, pendingAlarms.size()));
            }
        }

        // The lock is acquired even when no entry matched the id.
        if (null != wakeLock) {
            wakeLock.acquire(200); // 获取系统的唤醒锁
        }

        // The observer runs after the set's lock is released, so other threads waiting on
        // pendingAlarms are not held up by its work.
        if (null != target) {
            notifyObserver(target, id);
        }
    }

    /**
     * Arms an alarm after ms milliseconds on the elapsed-realtime clock. Returns false for a
     * negative delay, a null context, an id that is already pending, or a missing AlarmManager; a
     * delay of 0 is accepted. Example: now 10000, after 5000 gives a trigger time of 15000.
     */
    public static boolean scheduleAlarm(long waiting_id, int after, Observer observer, Context context, boolean allowWakeup) {

        long now = SystemClock.elapsedRealtime();

        if (after < 0) {
            Log.e("ZPush", String.format("id:%d, after:%d", waiting_id, after));
            return false;
        }

        if (null == context) {
            Log.e("ZPush", String.format("null == context, id:%d, after:%d", waiting_id, after));
            return false;
        }

        // Lazy setup and the duplicate check share one lock, so two threads cannot both register a
        // receiver or both add the same id.
        synchronized (pendingAlarms) {
            if (null == wakeLock) {
                wakeLock = new WakeLock(context);
                Log.i("ZPush", "start new wakerlock");
            }

            if (null == instance) {
                instance = new AlarmScheduler2();

                // Register the local receiver in this process.
                context.registerReceiver(instance, new IntentFilter("ALARM_ACTION(" + String.valueOf(Process.myPid()) + ")"));
            }

            // An id that is still waiting blocks rescheduling until it fires or is cancelled.
            for (final AlarmEntry entry : pendingAlarms) {
                if (entry.id == waiting_id) {
                    ZLog.e("ZPush", String.format(Locale.US, "id exist=%d", waiting_id));
                    return false;
                }
            }

            long when = now + after;
            PendingIntent intent = createPendingIntent(waiting_id, when, context, allowWakeup);
            if (null == intent) {
                return false;
            }
            // The entry is stored only after the alarm is armed, so a failed arm leaves the set
            // unchanged.
            pendingAlarms.add(new AlarmScheduler2.AlarmEntry(waiting_id, when, intent, observer));
            return true;
        }
    }

    /**
     * Disarms and forgets the pending alarm with this id. Returns false for a null context or an
     * unknown id, and true once the entry is removed, whatever cancelPendingAlarm reports.
     */
    public static boolean cancelAlarm(long waiting_id, Context context) {
        if (context == null) {
            Log.e("ZPush", "context == null");
            return false;
        }

        synchronized (pendingAlarms) {
            for (Iterator<AlarmEntry> itr = pendingAlarms.iterator(); itr.hasNext(); ) {

                final AlarmEntry entry = itr.next();
                if (entry.id == waiting_id) {
                    cancelPendingAlarm(context, entry.intent);
                    itr.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds the broadcast that onReceive expects: the per-process action plus the ID and PID
     * extras. The request code is the id cast to int, and FLAG_CANCEL_CURRENT cancels a matching
     * earlier PendingIntent before a new one is created.
     */
    private static PendingIntent createPendingIntent(long id, long time, Context context, boolean allowWakeup) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (null == am) {
            Log.e("ZPush", "am == null");
            return null;
        }

        Intent i = new Intent();
        i.setAction("ALARM_ACTION(" + String.valueOf(Process.myPid()) + ")");
        i.putExtra("ID", id);
        i.putExtra("PID", Process.myPid());

        PendingIntent pI = PendingIntent.getBroadcast(context, (int) id, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // Before API 19 set() is exact. From 19, setExact keeps it exact, and from 23
        // setExactAndAllowWhileIdle also fires in Doze. The wakeup type is used only when the
        // caller allows wakeup.
        if (Build.VERSION.SDK_INT < 19) {
            am.set(allowWakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, time, pI);
        } else if (Build.VERSION.SDK_INT < 23) {
            am.setExact(allowWakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, time, pI);
        } else {
            am.setExactAndAllowWhileIdle(allowWakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, time, pI);
        }
        return pI;
    }

    /**
     * Cancels both the AlarmManager registration and the PendingIntent itself; returns false only
     * when the AlarmManager or the intent is null.
     */
    private static boolean cancelPendingAlarm(Context context, PendingIntent pI) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (null == am) {
            Log.e("ZPush", "am == null");
            return false;
        }

        if (null == pI) {
            Log.e("ZPush", "pendingIntent == null");
            return false;
        }

        am.cancel(pI);
        pI.cancel();
        return true;
    }

    /**
     * Passes the id, boxed as a Long, as the update argument, with a null Observable.
     */
    private void notifyObserver(final Observer observer, final long id) {
        observer.update(null, id);
    }

    /**
     * Orders entries by the difference of their ids cast to int. Equal ids compare as 0, which is
     * what makes the set reject a second entry with the same id.
     */
    private static class AlarmComparator implements Comparator<AlarmEntry> {

        @Override
        public int compare(AlarmEntry left, AlarmEntry right) {
            return compareByTime(left, right);
        }

        public int compareByTime(AlarmEntry left, AlarmEntry right) {
            return (int) (left.id - right.id);
        }
    }
}
