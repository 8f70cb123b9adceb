/*
 * Receives an ErrorCode value and an int network value in one update.
 */
package app.fragment;

public interface ProgressCallback {
    void onUpdate(ErrorCode progress, int network);
}
