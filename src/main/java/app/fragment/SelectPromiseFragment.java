package app.fragment;

/**
 * The parent's tip on the agreement tab opens this: picking the promises of a new agreement from
 * the presets, the parent's first step of the create wizard.
 */
public class SelectPromiseFragment extends CreateAgrFragment2 {
}
