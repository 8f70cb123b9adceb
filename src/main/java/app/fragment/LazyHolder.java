package app.fragment;

/**
 * Creates its value on the first {@link #get()}, once, whichever thread asks first.
 */
public abstract class LazyHolder<T> {

    private volatile T value;

    protected abstract T create();

    public T get() {
        T v = value;
        if (v == null) {
            synchronized (this) {
                v = value;
                if (v == null) {
                    v = create();
                    value = v;
                }
            }
        }
        return v;
    }
}
