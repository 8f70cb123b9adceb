/*
 * Writes text records into files inside one directory, naming each new file through the subclass's
 * newFileName and capping how many entries the directory holds. Before a new file is created, a
 * full directory loses the first entry in sortOrder. With keepOpen, the first file's writer is
 * kept in openFile and every later write appends to it, skipping both the cap check and naming;
 * close releases that writer.
 */
package com.velnetec.platform.performance.internal;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * @hide
 */
public abstract class FileStore {
    private static final String TAG = "FileStore";

    private final int maxCount;
    private final Comparator<File> sortOrder;
    private final File directory;
    private final boolean keepOpen;
    private OpenFile openFile;

    public FileStore(File directory, int maxCount, Comparator<File> sortOrder, boolean keepOpen) {
        this.maxCount = maxCount;
        this.sortOrder = sortOrder;
        this.directory = directory;
        this.keepOpen = keepOpen;
    }

    /**
     * Returns the file the content landed in, or null on any failure. Once openFile is set the
     * directory is not looked at again, so all later content goes to that one file.
     */
    public File write(String content) {
        OpenFile openFile = this.openFile;
        if (openFile != null) {
            try {
                openFile.writer.write(content);
                return openFile.file;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (directory == null) {
            return null/*fail*/;
        }

        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // Only one entry is removed per call, so a directory already over the cap stays over
            // it: with maxCount 3 and five entries, one is deleted and a new file is added,
            // leaving five.
            if (files != null && files.length >= maxCount/* need delete file */) {
                Arrays.sort(files, sortOrder);

                if (!files[0].delete()) {
                    // If the entry cannot be removed now, it is queued for removal when the JVM
                    // exits.
                    files[0].deleteOnExit();
                }
            }
        } else {
            if (!directory.mkdirs()) {
                return null/*fail*/;
            }
        }

        String fileName = newFileName();
        OutputStreamWriter writer = null;
        try {
            File file = new File(directory, fileName);
            // Append mode means a newFileName that repeats an existing name adds to that file
            // instead of replacing it.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(content);

            if (keepOpen) {
                this.openFile = new OpenFile(file, writer);
            }

            return file;
        } catch (Exception e) {
            Log.e(TAG, "write fail", e);
        } finally {
            // a writer kept open for later writes must not be closed here
            if (this.openFile == null) {
                closeQuietly(writer);
            }
        }

        return null/*fail*/;
    }

    public void close() {
        closeQuietly(openFile);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Returns a new list of the directory's entries; a null, missing or non-directory path, or a
     * failed listing, gives an empty list.
     */
    List<File> listFiles() {
        List<File> list = new ArrayList<>();
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return list;
        }

        File[] files = directory.listFiles();
        if (files != null) {
            list.addAll(Arrays.asList(files));
        }

        return list;
    }

    public File getDirectory() {
        return directory;
    }

    public abstract String newFileName();

    private static class OpenFile implements Closeable {
        File file;
        Writer writer;

        @Override
        public void close() throws IOException {
            if (writer != null) {
                writer.close();
            }
        }

        public OpenFile(File file, Writer writer) {
            this.file = file;
            this.writer = writer;
        }
    }
}
