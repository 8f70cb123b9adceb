/*
 * Carries the unexpected HTTP status code together with the message.
 */
package app.fragment;

public class UploadException extends Exception {
    public final int statusCode;

    public UploadException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
