package app.fragment;

/**
 * A yes/no test on one value.
 */
public interface Predicate<T> {

    boolean test(T t);
}
