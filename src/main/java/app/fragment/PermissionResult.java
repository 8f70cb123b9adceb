package app.fragment;

public class PermissionResult {
    public final boolean sdcardGranted;
    public final boolean locationGranted;
    public final boolean callsGranted;

    public PermissionResult(boolean sdcardGranted, boolean locationGranted, boolean callsGranted) {
        this.sdcardGranted = sdcardGranted;
        this.locationGranted = locationGranted;
        this.callsGranted = callsGranted;
    }

    public boolean isAllGranted() {
        return sdcardGranted && locationGranted && callsGranted;
    }
}
