package app.fragment;

import android.content.Context;
import android.os.SystemClock;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A lock shared by the app's processes: a file lock on files/&lt;name&gt;.lock.
 */
public class ProcessLock {
    private static final String TAG = "ProcessLock";

    private final File file;
    private RandomAccessFile raf;
    private FileLock lock;

    public ProcessLock(Context context, String name) {
        file = new File(context.getFilesDir(), name + ".lock");
    }

    /**
     * Tries up to tries times, intervalMs apart; with block set the last try waits until the lock
     * is free. Returns whether the lock is held.
     */
    public synchronized boolean acquire(int tries, int intervalMs, boolean block) {
        try {
            if (raf == null) {
                file.getParentFile().mkdirs();
                raf = new RandomAccessFile(file, "rw");
            }
            FileChannel channel = raf.getChannel();
            for (int i = 0; i < tries && lock == null; i++) {
                lock = (block && i == tries - 1) ? channel.lock() : channel.tryLock();
                if (lock == null && i < tries - 1) {
                    SystemClock.sleep(intervalMs);
                }
            }
        } catch (IOException e) {
            ZLog.e(TAG, "acquire " + file + ": " + e);
        }
        return lock != null;
    }

    public synchronized void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            ZLog.e(TAG, "release " + file + ": " + e);
        }
        lock = null;
        raf = null;
    }
}
