/*
 * Passes reads through to a wrapped stream and tells a ReadListener how many bytes each read
 * returned. It also calls onEnd whenever the wrapped stream reports end of input; mark and reset
 * are refused.
 */
package app.fragment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {

    private final ReadListener listener;
    private int count;

    public CountingInputStream(InputStream stream, ReadListener listener) {
        super(stream);
        this.listener = listener;
    }

    private synchronized int onRead(int val) {
        // onEnd fires on every -1 result, so a caller that reads again after the end triggers it
        // again.
        if (val == -1) {
            listener.onEnd();
        }
        return val;
    }

    @Override
    public int read() throws IOException {
        int val = onRead(this.in.read());
        if (val != -1) {
            count++;
            this.listener.onRead(1);
        }
        return val;
    }

    @Override
    public synchronized void reset() throws IOException {
        // A reset would replay bytes that were already reported, so it throws instead of
        // delegating.
        throw new UnsupportedOperationException("Mark not supported");
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int val = onRead(this.in.read(buf, off, len));
        if (val != -1) {
            count += val;
            this.listener.onRead(val);
        }
        return val;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
