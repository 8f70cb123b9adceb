package com.velnetec.platform.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import app.fragment.FileLogger;
import app.fragment.StoragePaths;

/**
 * The app's start sends the file log to the app log folder; ZLog writes there and appenderFlush
 * (before a log upload) makes the lines readable.
 */
@RunWith(RobolectricTestRunner.class)
public class ZLogTest {

    private static List<String> logLines() throws Exception {
        List<String> lines = new ArrayList<>();
        File[] files = new File(StoragePaths.getAppLogPath()).listFiles((dir, name) -> name.endsWith(".log"));
        for (File file : files) {
            lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        }
        return lines;
    }

    @Test
    public void logsReachTheFileLogOnFlush() throws Exception {
        // A fresh process: the writer opens its file in this app's log folder.
        FileLogger.setEnabled(false);
        FileLogger.setEnabled(true);

        ZLog.e("ZLogTest", "upload failed");
        ZLog.c("ZLogTest", "bound");
        ZLog.vNoOut("ZLogTest", "screen only");
        ZLog.appenderFlush(true);

        List<String> lines = logLines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("\tE\tZLogTest:\tupload failed"));
        assertTrue(lines.get(1).endsWith("\tI\tZLogTest:\tbound"));
        assertFalse(String.join("\n", lines).contains("screen only"));
    }

    @Test
    public void loggingCanBeTurnedOffWhileALineIsBeingWritten() throws Exception {
        FileLogger.setEnabled(false);
        FileLogger.setEnabled(true);

        Thread caller = new Thread(() -> {
            synchronized (FileLogger.class) {
                ZLog.e("ZLogTest", "upload failed");
                // The writer thread has taken the line and waits for the lock to account for it.
                while (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TinyLogger")
                        && t.getState() == Thread.State.BLOCKED)) {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
                }
                FileLogger.setEnabled(false);
            }
        });
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse("turning logging off did not return", caller.isAlive());

        FileLogger.setEnabled(true);
        ZLog.e("ZLogTest", "logging again");
        ZLog.appenderFlush(true);
        List<String> lines = logLines();
        assertTrue(lines.get(lines.size() - 1).endsWith("\tE\tZLogTest:\tlogging again"));
    }
}
