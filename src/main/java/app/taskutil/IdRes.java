package app.taskutil;

/**
 * Wrapper for the view id resources of the browser layout.
 */
public abstract class IdRes {
    public static final int webView = R.id.webkit;
}
