package app.fragment;

/**
 * How soon a request should run.
 */
public enum Priority {
    LOW, NORMAL, HIGH, IMMEDIATE
}
