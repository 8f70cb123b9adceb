/*
 * Mutable summary of one transfer. Only the id is fixed at creation; the other fields start at
 * their defaults.
 */
package app.fragment;

public class TransferRecord {
    public final int id;
    public String url;
    public String method;
    public long requestBytes;
    public long responseBytes;
    public String host;
    public int code;
    public long startTime;
    public long endTime;

    public TransferRecord(int id) {
        this.id = id;
    }
}
