/*
 * Reads thread figures from /proc: the current process's thread count from its status file, and
 * the kernel-wide thread maximum. Both methods return 0 when the file is unreadable or cannot be
 * parsed, and exceptions are logged rather than thrown.
 */
package com.velnetec.platform.performance.internal;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class ThreadStats {

    public static int getThreadCount() {
        int count = 0;
        String path = "/proc/" + Process.myPid() + "/status";
        File file = new File(path);
        if (!file.canRead()) {
            return count;
        }
        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "r");
            String s;
            // Stops at the first line containing "threads" after lowercasing. For example,
            // "Threads:\t42" splits on spaces and tabs into "threads:" and "42", giving 42.
            while ((s = stream.readLine()) != null) {
                s = s.toLowerCase();
                if (s.contains("threads")) {
                    String[] parts = s.split("[ \\t]+");
                    if (parts.length >= 2) {
                        // A non-numeric token throws, is caught below, and count stays 0.
                        count = Integer.parseInt(parts[1].trim());
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e("Performance", "getThreadCount", e);
        } finally {
            IoUtils.closeQuietly(stream);
        }
        return count;
    }

    public static int getThreadLimit() {
        try {
            File file = new File("/proc/sys/kernel/threads-max");
            if (file.canRead()) {
                String content = IoUtils.readFileToString(file);
                // Empty content yields 0; otherwise the whole trimmed content must parse as a
                // single integer.
                if (TextUtils.isEmpty(content)) return 0;
                int limit = Integer.parseInt(content.trim());
                return limit;
            }
        } catch (FileNotFoundException e) {
            Log.e("Performance", "getThreadLimit: " + e.getMessage());
        } catch (Throwable e) {
            Log.e("Performance", "getThreadLimit", e);
        }
        return 0;
    }
}
