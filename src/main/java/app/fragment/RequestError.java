package app.fragment;

/**
 * A failed request: its HTTP status, or the exception that ended it.
 */
public class RequestError extends Exception {

    public final int statusCode;

    public RequestError() {
        statusCode = 0;
    }

    public RequestError(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }

    public RequestError(Throwable cause) {
        super(cause);
        statusCode = 0;
    }
}
