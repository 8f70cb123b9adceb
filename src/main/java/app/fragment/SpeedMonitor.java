/*
 * Passes upload results on to registered listeners and keeps a smoothed speed. Every success adds
 * a sample to a SpeedCalculator, and every window-th success moves speed halfway toward the
 * calculator's current average.
 */
package app.fragment;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SpeedMonitor implements UploadListener {

    private static final int DEFAULT_WINDOW = 10;

    private int count = 0;
    private SpeedCalculator calculator;
    private float speed = 0;
    private Set<ExceptionUploadListener> listeners = new HashSet<>();
    private int window = DEFAULT_WINDOW;

    public SpeedMonitor(Context context) {
        this.calculator = new SpeedCalculator();
    }

    public void addListener(ExceptionUploadListener listener) {
        //noinspection ConstantConditions
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ExceptionUploadListener listener) {
        //noinspection ConstantConditions
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    public void onSuccess(TransferRecord e) {
        // Listeners are notified on the calling thread before any speed bookkeeping.
        for (ExceptionUploadListener listener : listeners) {
            if (listener != null) {
                listener.onSuccess(e);
            }
        }
        synchronized (this) {
            count++;
            // Example: with speed 0, window 10 and an average of 200 at the tenth success, speed
            // becomes 100 and the count restarts. The average read here does not yet include the
            // sample added below.
            if (count >= window) {
                double averageSpeed = calculator.averageSpeed;
                speed = (float) ((speed + averageSpeed) / 2);
                count = 0;
            }
        }
        calculator.addSample(e);
    }

    @Override
    public void onFailure(TransferRecord record, IOException e) {
        // Failures reach the listeners only; they add no sample and do not advance the count.
        for (ExceptionUploadListener listener : listeners) {
            if (listener != null) {
                listener.onFailure(record, e);
            }
        }
    }
}
