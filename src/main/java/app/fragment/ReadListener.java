/*
 * Told the size of each successful read and when the input ends.
 */
package app.fragment;

public interface ReadListener {
    void onRead(int number);

    void onEnd();
}
