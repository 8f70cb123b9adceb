package app.fragment;

/**
 * Error returned when an image request fails.
 */
public class ImageLoadError extends RequestError {

    public ImageLoadError() {
    }

    /**
     * Carries the HTTP status of the response whose data could not be decoded.
     */
    public ImageLoadError(NetworkResponse response) {
        super(response.statusCode);
    }

    public ImageLoadError(Throwable cause) {
        super(cause);
    }
}
