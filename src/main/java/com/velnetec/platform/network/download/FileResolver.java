package com.velnetec.platform.network.download;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * {@link FileResolver} is used to determine a file destination in the local file system.
 */
public interface FileResolver {
    /**
     * Prepares the given database.
     *
     * @param db the database
     */
    void prepareDatabase(SQLiteDatabase db);

    /**
     * Lets the application control the placement of a downloaded file.
     *
     * @param cacheDirectory a directory for downloads
     * @param name           the name of the file that's being downloaded
     * @return the file where the download should be stored
     * @throws IOException if the file cannot be resolved
     */
    File resolveFile(File cacheDirectory, String name) throws IOException;
}
