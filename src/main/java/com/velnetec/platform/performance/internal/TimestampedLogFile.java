/*
 * Gives a FileStore a directory, a file limit (10 by default), an ordering by modification time,
 * and log file names built from the current time and the process id. The comparator puts the file
 * whose lastModified is farthest from the current time first, so older files sort before newer
 * ones. Files with equal timestamps compare as equal.
 */
package com.velnetec.platform.performance.internal;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TimestampedLogFile extends FileStore {

    public TimestampedLogFile(File dir) {
        super(dir, 10, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareFiles(lhs, rhs);
            }

            public int compareFiles(File lhs, File rhs) {
                long now = System.currentTimeMillis();
                if (lhs.lastModified() == rhs.lastModified()) {
                    return 0;
                } else if (Math.abs(now - lhs.lastModified()) > Math.abs(now - rhs.lastModified())) {
                    return -1;
                }
                return 1;
            }

        }, false);
    }

    /**
     * Same ordering, but with a limit chosen by the caller instead of 10.
     */
    public TimestampedLogFile(File dir, int max) {
        super(dir, max, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareFiles(lhs, rhs);
            }

            public int compareFiles(File lhs, File rhs) {
                long now = System.currentTimeMillis();
                if (lhs.lastModified() == rhs.lastModified()) {
                    return 0;
                } else if (Math.abs(now - lhs.lastModified()) > Math.abs(now - rhs.lastModified())) {
                    return -1;
                }
                return 1;
            }

        }, false);
    }

    /**
     * Produces names of the form "<yyyyMMddHHmmss>_<pid>.log"; the time digits use the default
     * locale and the name is assembled with Locale.US.
     */
    @Override
    public String newFileName() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String currentDate = format.format(new Date(time));
        return String.format(Locale.US, "%s_%d.log", currentDate, android.os.Process.myPid());
    }
}
