package appsupport;

/**
 * Wrapper for the layout resources of the message dialog.
 */
public abstract class Layouts {
    public static final int msgActivity = com.weldabex.avarSync.R.layout.msg_activity;
}
