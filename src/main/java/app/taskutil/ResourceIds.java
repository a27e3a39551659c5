package app.taskutil;

/**
 *  Resource IDs used by this package.
 */
public abstract class ResourceIds {
    public static final int keyRemoved = R.string.current_song;
    public static final int keyAccepted = R.string.share_title;
    public static final int keySaved = R.string.app_bytes_free;
}
