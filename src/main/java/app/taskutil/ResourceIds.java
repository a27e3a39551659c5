package app.taskutil;

/**
 *  Resource IDs used by this package.
 */
public abstract class ResourceIds {
    public static final int keyRemoved = R.string.key_removed;
    public static final int keyAccepted = R.string.key_accepted;
    public static final int keySaved = R.string.key_saved;
}
