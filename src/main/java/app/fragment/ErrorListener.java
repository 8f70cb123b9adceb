/*
 * Receives a connection outcome with an HTTP status, or 0 when none applies.
 */
package app.fragment;

public interface ErrorListener {

    void onError(ErrorCode err, int httpCode);
}
