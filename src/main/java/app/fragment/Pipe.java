package app.fragment;

/**
 * Carries the result of an asynchronous request: {@link #handleInput} receives the success value,
 * {@link #handleOutput} the failure value.
 */
public interface Pipe<I, O> {

    void handleInput(I input);

    void handleOutput(O output);
}
