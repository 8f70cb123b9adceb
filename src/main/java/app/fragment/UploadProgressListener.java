/*
 * Given the total byte count and the number of bytes sent so far.
 */
package app.fragment;

public interface UploadProgressListener {
    void onProgress(long total, long cursor);
}
