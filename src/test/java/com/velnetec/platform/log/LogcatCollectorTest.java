package com.velnetec.platform.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogcatCollectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startTrimsOldestHalfRolloverFilesIncluded() throws Exception {
        File dir = tmp.newFolder("logcat");
        File rollover = new File(dir, "logs_20200101000000_1");
        for (String name : new String[]{"logs_20200101000000", rollover.getName(), "logs_20210101000000", "logs_20220101000000"}) {
            new File(dir, name).createNewFile();
        }
        LogcatCollector collector = new LogcatCollector(dir, 4);
        assertEquals(4, collector.getLogFiles().size());

        collector.start();
        long end = System.currentTimeMillis() + 5000;
        while (collector.getLogFiles().size() > 2) {
            if (System.currentTimeMillis() > end) {
                fail("not trimmed");
            }
            Thread.sleep(10);
        }
        collector.stop();

        List<String> names = new ArrayList<>();
        for (File file : collector.getLogFiles()) {
            names.add(file.getName());
        }
        Collections.sort(names);
        assertEquals("[logs_20210101000000, logs_20220101000000]", names.toString());
        assertFalse(rollover.exists());
    }
}
