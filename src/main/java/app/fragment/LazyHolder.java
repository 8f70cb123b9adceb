package app.fragment;

/**
 * Creates its value on the first get() and hands the same value to every later call.
 */
public abstract class LazyHolder<T> {
    private volatile T value;

    protected abstract T create();

    public T get() {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    value = result = create();
                }
            }
        }
        return result;
    }
}
