/*
 * Static helpers for SQLite database files and SQL text. One deletes a database together with its
 * companion files; the others build comma-separated placeholder or name lists.
 */
package app.fragment;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

public class DatabaseUtils {

    private static final String TAG = "DatabaseUtils";

    public static boolean deleteDatabaseFiles(File dbFile) {
        boolean deleted = false;

        // Each delete result is ORed in, so every delete is tried and the result is true if at
        // least one file was removed, not only when all were.
        deleted |= dbFile.delete();
        deleted |= new File(dbFile.getPath() + "-journal").delete();
        deleted |= new File(dbFile.getPath() + "-shm").delete();
        deleted |= new File(dbFile.getPath() + "-wal").delete();

        File dbDir = dbFile.getParentFile();
        if (dbDir != null) {
            // Any file in the same directory whose name starts with the database name plus -mj is
            // matched by prefix and removed as well.
            final String prefix = dbFile.getName() + "-mj";
            File[] files = dbDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });

            // listFiles returns null when the directory cannot be listed, and then those files are
            // skipped.
            if (files != null) {
                for (File f : files) {
                    deleted |= f.delete();
                }
            }
        }

        return deleted;
    }

    /**
     * Appends count question marks separated by commas: 3 gives ?,?,? and 0 or less appends
     * nothing.
     */
    public static StringBuilder appendPlaceholders(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++) {
            if (i < count - 1) {
                sb.append("?,");
            } else {
                sb.append('?');
            }
        }

        return sb;
    }

    /**
     * Joins the elements with commas and no trailing comma by comparing the running index with
     * size minus 1. An empty collection appends nothing.
     */
    public static StringBuilder appendJoined(StringBuilder sb, Collection<String> elements) {
        int index = 0;
        for (String element : elements) {
            if (index < elements.size() - 1) {
                sb.append(element).append(",");
            } else {
                sb.append(element);
            }

            index++;
        }

        return sb;
    }

    /**
     * Unlike appendPlaceholders, this throws for a count below 1. The capacity count*2-1 is exact:
     * 3 gives ?,?,? of length 5.
     */
    public static String makePlaceholders(int count) {
        if (count < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder stringBuilder = new StringBuilder(count * 2 - 1);
            stringBuilder.append("?");

            for (int i = 1; i < count; ++i) {
                stringBuilder.append(",?");
            }

            return stringBuilder.toString();
        }
    }
}
