package app.taskutil;

/**
 * Wrapper for the resources of kind Layout used by this package.
 */
public abstract class LayoutIds {
    public static final int emptyActivity = R.layout.empty_activity;
}
