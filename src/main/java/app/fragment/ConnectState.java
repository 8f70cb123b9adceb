/*
 * Connection stages; declaration order matters because isAtLeast compares ordinals.
 */
package app.fragment;

public enum ConnectState {
    DISCONNECT, CONNECTING, CONNECTED, REGISTERED;

    public boolean isAtLeast(ConnectState state) {
        return ordinal() >= state.ordinal();
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
