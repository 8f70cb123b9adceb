/*
 * Usage origins, each mapped to a fixed integer code that getValue returns.
 */
package app.fragment;

public enum UsageSource {
    Suspension(1),
    Usage(2),
    FromBoot(3),
    Notification(5),
    General(1000);

    int value;

    UsageSource(int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }


}
