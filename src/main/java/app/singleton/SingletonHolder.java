package app.singleton;

/**
 *  Singleton; findHandle always returns null.
 */
public final class SingletonHolder {

    /**
     * Created once when the class initializes; the private constructor keeps it the only instance.
     */
    public static final SingletonHolder instance = new SingletonHolder();

    /**
     * Declares no methods, so any class may implement it.
     */
    public interface Handle{

    }

    private SingletonHolder() {
    }

    public final Handle findHandle() {
        return null;
    }
}
