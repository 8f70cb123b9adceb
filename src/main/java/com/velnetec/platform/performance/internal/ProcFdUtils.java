/*
 * Reads Linux /proc entries for a process id to list, count and cap its open file descriptors.
 */
package com.velnetec.platform.performance.internal;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 解析/proc下面的文件获取句柄相关数据
 *
 * @hide
 */
public class ProcFdUtils {
    /**
     * 解析进程/proc/[pid]/fd下面的文件获取句柄
     */
    public static List<String> listFdPaths(int pid) {

        // Each entry under fd links to an open target, which getCanonicalPath resolves; entries
        // that fail to resolve are left out, and an unlistable directory gives an empty list.
        File fdDir = new File("/proc/" + pid + "/fd");
        File[] fds = fdDir.listFiles();
        if (fds == null) {
            return Collections.emptyList();
        }

        List<String> files = new ArrayList<>();
        for (File fdFile : fds) {
            try {
                files.add(fdFile.getCanonicalPath());
            } catch (IOException e) {
                // do nothing;
            }
        }

        return files;
    }

    /**
     * 计算当前句柄数量
     */
    public static int countFds(int pid) {
        File fdDir = new File("/proc/" + pid + "/fd");
        // Returns 0 when the directory cannot be listed, such as for a process id that does not
        // exist.
        File[] fds = fdDir.listFiles();
        if (fds == null) {
            return 0;
        }

        return fds.length;
    }

    /**
     * 解析/proc/[pid]/limits文件，获取最大句柄数
     */
    public static int readMaxOpenFiles(int pid) {
        // Returns the soft limit from the max open files row, or 0 when the row is missing, the
        // file cannot be read or the value is not an integer, such as unlimited.
        File limitFile = new File("/proc/" + pid + "/limits");
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(limitFile, "r");

            String line;
            while ((line = raf.readLine()) != null) {
                // Lowercasing lets the search match the capitalised label; 14 below is the length
                // of max open files, so the substring starts at the limit columns.
                line = line.toLowerCase();
                int idx = line.indexOf("max open files");
                if (idx == -1) {
                    continue;
                }

                line = line.substring(idx + 14);
                line = line.trim();
                String[] arr = line.split("[ \\t]+");
                if (arr.length < 1) {
                    return 0;
                }

                // The row lists soft limit, hard limit and units, so the first token is the soft
                // limit.
                return Integer.parseInt(arr[0].trim());
            }

        } catch (Throwable e) {
            /* do nothing */
        } finally {
            closeQuietly(raf);
        }

        return 0;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
                /* do nothing */
            }
        }
    }
}
