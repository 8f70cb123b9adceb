/*
 * Callback contract with two hooks, one for a primary action and one for a secondary action.
 */
package app.fragment;

public interface ActionCallback {
    void onPrimaryAction();

    void onSecondaryAction();
}
