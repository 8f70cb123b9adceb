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
}
