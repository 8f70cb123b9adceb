/*
 * Names the steps of the progress header, each carrying a number.
 */
package com.velnetec.edu.mate.view;

public enum NavigateStep {
    None(0),
    Own(1),
    OwnTow(12),
    Tow(2),
    Three(3);

    private int value;

    NavigateStep(int value) {
        this.value = value;

    }

    /**
     * Maps 1, 2 and 3 back to steps; any other number, 12 included, gives None.
     */
    public static NavigateStep fromValue(int value) {
        switch (value) {
            case 1:
                return Own;
            case 2:
                return Tow;
            case 3:
                return Three;
            default:
                return None;
        }
    }
}
