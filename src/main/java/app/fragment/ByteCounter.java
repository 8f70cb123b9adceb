/*
 * Adds up the byte counts reported through ReadListener and, when input ends, hands the running
 * total to the callback given at construction.
 */
package app.fragment;

public class ByteCounter implements ReadListener {

    private int count = 0;
    private final CountCallback callback;

    public ByteCounter(CountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRead(int number) {
        count += number;
    }

    @Override
    public void onEnd() {
        callback.onTotal(count);
    }

    public interface CountCallback {
        void onTotal(long count);
    }
}
