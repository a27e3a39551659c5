package app.taskutil;

/**
 * Wrapper for the browser layout resource.
 */
public abstract class LayoutRes {
    public static final int browser = R.layout.browser;
}
