package app.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * utils for io operation, such as close, etc.
 */
public class IoUtils {
    /**
     * Closes the given object ignoring any exceptions. Does nothing if the given object is
     * null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any Throwable from close is swallowed, including runtime errors, so callers get
                // no sign a close failed.
                closeable.close();
            } catch (Throwable rethrown) {
                // Ignored.
            }
        }
    }

    /**
     * Closes the given object ignoring any exceptions. Does nothing if the given object is
     * null or closed.
     */
    public static void closeQuietly(Cursor cursor) {
        // Checking isClosed avoids calling close on an already closed cursor.
        if ((cursor != null) && (!cursor.isClosed())) {
            try {
                cursor.close();
            } catch (Throwable rethrown) {
                // Ignored.
            }
        }
    }

    /**
     * Closes the given object ignoring any exceptions. Does nothing if the given object is
     * null or closed.
     */
    public static void closeQuietly(SQLiteDatabase db) {
        // Only open databases are closed; a closed or null one is left alone.
        if ((db != null) && (db.isOpen())) {
            try {
                db.close();
            } catch (Throwable thrown) {
                // Ignored.
            }
        }
    }

    /**
     * Closes the given object ignoring any exceptions. Does nothing if the given object is
     * null.
     */
    public static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable rethrown) {
                // Ignored.
            }
        }
    }

    /**
     * Closes the given object ignoring any exceptions. Does nothing if the given object is
     * null.
     */
    public static void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable rethrown) {
                // Ignored.
            }
        }
    }

    // wraps the given throwable in a RuntimeException and throws it
    public static void rethrowAsRuntime(Throwable thrown) {
        // The original throwable is kept as the cause, so its stack trace stays visible.
        throw new RuntimeException(thrown);
    }

    // This is a hack to force the compiler to treat the thrown exception as
    // an unchecked exception, thus omitting the compiler error "unhandled
    // exception".
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrowUnchecked(Throwable throwable) throws T {
        // The cast is unchecked and erased at runtime, so the throwable is thrown as is and
        // checked exceptions pass without being declared by callers.
        throw (T) throwable;
    }
}
