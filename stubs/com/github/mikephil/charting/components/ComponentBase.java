package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart chart library (not served by a reachable registry): a part of
 * the chart that can be switched off.
 */
public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
