/*
 * Keeps the last five transfer records and, after each new sample, recomputes a byte-weighted
 * average of their speeds into averageSpeed.
 */
package app.fragment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class SpeedCalculator {

    private static final int MAX_SAMPLES = 5;

    private double maxSpeed = 0;

    private double totalBytes = 0;

    public double averageSpeed = 0;

    private Queue<TransferRecord> q = new LinkedList<>();

    public synchronized void addSample(TransferRecord record) {
        if (record != null) {
            double time = 0;
            if (record.endTime > record.startTime) {
                // This is long division, so speed is whole bytes per time unit, rounded down. A
                // record without a positive duration counts as speed 0.
                time = record.responseBytes / (record.endTime - record.startTime);
            }
            if (time > maxSpeed) {
                maxSpeed = time;
            }
            q.offer(record);
            totalBytes += record.responseBytes;
            // When a sixth record arrives, the oldest is dropped and its bytes subtracted, which
            // keeps totalBytes equal to the sum over the queue.
            if (q.size() > MAX_SAMPLES) {
                TransferRecord poll = q.poll();
                totalBytes -= poll.responseBytes;
            }
            recalculate();
        }
    }

    private void recalculate() {
        double total = 0;
        Iterator<TransferRecord> iterator = q.iterator();
        while (iterator.hasNext()) {
            TransferRecord next = iterator.next();
            double time = 0;
            if (next.endTime > next.startTime) {
                time = next.responseBytes / (next.endTime - next.startTime);
            }
            // Each speed is weighted by its share of the bytes. Example: 1000 bytes at 100 and
            // 3000 bytes at 300 give 100*0.25 + 300*0.75 = 250.
            total += time * (next.responseBytes / totalBytes);
        }
        averageSpeed = total;
    }

}
