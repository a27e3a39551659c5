package app.taskutil;

/**
 *  Resource IDs used by this package.
 */
public abstract class ResourceIds {
    public static final int firstResId = R.string.current_song;
    public static final int secondResId = R.string.share_title;
    public static final int thirdResId = R.string.app_bytes_free;
}
