package app.fragment;

/**
 * The parsed answer of a request: a result or the error that stopped it.
 */
public class ParseResult<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(RequestError error);
    }

    public final T result;
    public final RequestError error;

    private ParseResult(T result, RequestError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> ParseResult<T> success(T result) {
        return new ParseResult<>(result, null);
    }

    public static <T> ParseResult<T> error(RequestError error) {
        return new ParseResult<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
