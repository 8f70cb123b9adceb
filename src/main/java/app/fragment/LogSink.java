/*
 * Interface for sinks that receive log records by severity, each carrying a package name,
 * component number, timestamp and message, plus a level filter, an enable switch and close.
 */
package app.fragment;

/**
 * Contract for log sinks.
 */
public interface LogSink {

    void recordVerbose(String packageName, int component, long timestamp, String message);

    void recordDebug(String packageName, int component, long timestamp, String message);

    void recordInfo(String packageName, int component, long timestamp, String message);

    void recordWarning(String packageName, int component, long timestamp, String message);

    void recordError(String packageName, int component, long timestamp, String message);

    void recordAssert(String packageName, int component, long timestamp, String message);

    /** Logging level this sink is interested in. */
    int getLevel();

    void setEnabled(boolean isEnabled);

    void close();
}
