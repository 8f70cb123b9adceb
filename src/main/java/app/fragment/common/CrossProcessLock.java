package app.fragment.common;

import android.content.Context;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A lock shared by the app's processes: an exclusive lock on the file {@code <files dir>/<name>.lock}.
 */
public class CrossProcessLock {

    private static final String TAG = "CrossProcessLock";

    private final File file;
    private RandomAccessFile raf;
    private FileLock lock;

    public CrossProcessLock(Context context, String name) {
        this.file = new File(context.getFilesDir(), name + ".lock");
    }

    /**
     * Tries up to tries times, intervalMs apart; with block, when those fail, waits until the lock
     * is free. Returns whether this holds the lock.
     */
    public synchronized boolean acquire(int tries, int intervalMs, boolean block) {
        if (lock != null) {
            return true;
        }
        try {
            raf = new RandomAccessFile(file, "rw");
            FileChannel channel = raf.getChannel();
            for (int i = 0; i < tries && lock == null; i++) {
                if (i > 0) {
                    Thread.sleep(intervalMs);
                }
                lock = tryLock(channel);
            }
            while (block && lock == null) {
                Thread.sleep(Math.max(intervalMs, 10));
                lock = tryLock(channel);
            }
        } catch (IOException | InterruptedException e) {
            ZLog.e(TAG, "acquire: " + e);
        }
        if (lock == null) {
            release();
        }
        return lock != null;
    }

    /** Null while another holder, in this process or another, has the file locked. */
    private static FileLock tryLock(FileChannel channel) throws IOException {
        try {
            return channel.tryLock();
        } catch (OverlappingFileLockException e) {
            return null;
        }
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
            ZLog.e(TAG, "release: " + e);
        }
        lock = null;
        raf = null;
    }
}
