/*
 * Picks the wait before the next ping or connect attempt from the outcomes of the last four pings
 * and the last four connects. After a failure it steps through a growing list of retry delays.
 */
package app.fragment;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * 计算补偿
 */
public class BackoffPolicy {

    private static final long[] retryDelaysMs = new long[]{
            TimeUnit.SECONDS.toMillis(5),
            TimeUnit.SECONDS.toMillis(30),
            TimeUnit.SECONDS.toMillis(60)
    };

    private int retryIndex;

    private final Deque<Boolean> pingResults = new LinkedList<>();
    private final Deque<Boolean> connectResults = new LinkedList<>();

    /**
     * After a failed latest ping or connect, successive calls return 5 s, 30 s and then 60 s, each
     * with up to 10% jitter. retryIndex goes back to 0 only in reset. Example: on the fourth
     * failing call the index reads 3 and is clamped to 2, giving about 60 s.
     */
    public long nextDelay() {
        // An empty history counts as success.
        boolean lastPingResponse = pingResults.isEmpty() || pingResults.getLast();
        boolean lastConnectResponse = connectResults.isEmpty() || connectResults.getLast();
        if (!lastPingResponse || !lastConnectResponse) {
            // If requests have been failing, backing off
            int index = retryIndex;
            if (index < retryDelaysMs.length) {
                retryIndex = index + 1;
            } else {
                index = retryDelaysMs.length - 1;
            }

            return jitter(0.1, retryDelaysMs[index]);
        } else if (pingResults.size() >= 4 && connectResults.size() >= 4) {
            // Otherwise, wait a fixed time once enough results are recorded
            return TimeUnit.SECONDS.toMillis(5);
        } else {
            // No failure, but fewer than four results of one kind or the other: retry at once.
            return 0;
        }
    }

    /**
     * Shifts delay by range*r*delay for a random r in [0,1), subtracting when floor(r*10) is even.
     * Example: r=0.37 and 30000 give 1110; 3 is odd, so the result is 31110.
     */
    private long jitter(double range, long delay) {
        double jitter = Math.random();
        long result = (long) (range * jitter * delay);
        if (((int) Math.floor(jitter * 10)) % 2 == 0) {
            return (delay - result);
        } else {
            return (delay + result);
        }
    }

    public void record(boolean ping, boolean response) {
        if (ping) {
            recordPing(response);
        } else {
            recordConnect(response);
        }
    }

    /**
     * Keeps only the four newest outcomes and drops the oldest from the front.
     */
    public void recordConnect(boolean response) {
        connectResults.offer(response);
        if (connectResults.size() > 4) {
            connectResults.pollFirst();
        }
    }

    public void recordPing(boolean response) {
        pingResults.offer(response);
        if (pingResults.size() > 4) {
            pingResults.pollFirst();
        }
    }

    public void reset() {
        pingResults.clear();
        connectResults.clear();
        retryIndex = 0;
    }
}
