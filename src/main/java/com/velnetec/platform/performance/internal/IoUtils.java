/*
 * Static helpers for closing resources without throwing, reading and writing whole files as UTF-8,
 * deleting directory trees and naming the kind of a filesystem node from its stat mode.
 */
package com.velnetec.platform.performance.internal;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * @hide
 */
public class IoUtils {

    /**
     * Closes {@code closeable}, ignoring any checked exceptions. Does nothing
     * if {@code closeable} is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // do nothing
            }
        }
    }

    /**
     * The Throwable catch means even runtime exceptions from closing the cursor are swallowed.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
                // do nothing
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 text in 4096-char chunks; the builder is presized to the byte
     * length, which equals the char count only for single-byte text. A missing or unreadable file
     * throws IOException, and the reader is closed either way.
     */
    public static String readFileToString(File file) throws IOException {
        char[] buffer = new char[4096];
        StringBuilder out = new StringBuilder((int) file.length());

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            int len;
            while ((len = br.read(buffer)) != -1) {
                out.append(buffer, 0, len);
            }
            return out.toString();
        } finally {
            closeQuietly(br);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getFileType(File file) {
        String type = "unknown";
        try {
            StructStat stat = Os.stat(file.getPath());
            int mode = stat.st_mode;
            if (OsConstants.S_ISBLK(mode)) type = "block";
            else if (OsConstants.S_ISCHR(mode)) type = "char";
            else if (OsConstants.S_ISDIR(mode)) type = "dir";
            else if (OsConstants.S_ISFIFO(mode)) type = "fifo";
            else if (OsConstants.S_ISLNK(mode)) type = "link";
            else if (OsConstants.S_ISREG(mode)) type = "file";
            else if (OsConstants.S_ISSOCK(mode)) type = "sock";
        } catch (ErrnoException e) {
            // ignore
        }
        return type;
    }

    /**
     * Deletes a directory depth-first, returning false for null and true for a path that does not
     * exist. A regular file passed directly returns false untouched, and the walk stops at the
     * first child that cannot be removed, leaving the rest in place. Children that are neither
     * file nor directory are skipped, so the final delete of the parent then fails.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return false;

        if (fileOrDirectory.exists() == false)
            return true;

        if (fileOrDirectory.isDirectory() == false)
            return false;

        File[] files = fileOrDirectory.listFiles();
        if (files == null)
            return false;

        for (File child : files) {
            if (child.isFile() == true) {

                if (child.delete() == false) {
                    return false;
                }

            } else if (child.isDirectory() == true) {

                if (deleteRecursively(child) == false) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Overwrites the file with s as UTF-8, creating missing parent directories first. Any
     * Throwable, including the null parent of a bare file name, is printed and gives false; errors
     * from the closing flush are ignored.
     */
    public static boolean writeStringToFile(File file, String s) {
        OutputStreamWriter writer = null;
        try {
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }

            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(s);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }

        return false;

    }

}
