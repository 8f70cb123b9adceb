/*
 * A state that is always retained, reports view type 2, and leaves saving and restoring to
 * BaseState.
 */
package app.fragment;

import android.os.Bundle;

public class ReplayableState extends BaseState {

    public ReplayableState() {
        super();
    }

    public ReplayableState(Bundle bundle) {
        // Fields come straight from the bundle after the implicit no-argument super constructor
        // runs.
        restoreState(bundle);
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
    }

    @Override
    public void restoreState(Bundle bundle) {
        super.restoreState(bundle);
    }

    @Override
    public boolean isRetained() {
        return true;
    }
}
