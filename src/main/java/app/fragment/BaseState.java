package app.fragment;

import android.os.Bundle;

/**
 * A screen state that can be kept in a Bundle; getViewType tells the views which layout shows it.
 */
public abstract class BaseState {

    public abstract int getViewType();

    public void saveState(Bundle bundle) {
    }

    public void restoreState(Bundle bundle) {
    }

    public boolean isRetained() {
        return false;
    }
}
