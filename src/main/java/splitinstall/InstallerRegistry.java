/*
 * Keeps only the first InstallerSource registered; compareAndSet ignores every later one.
 */
package splitinstall;

import java.util.concurrent.atomic.AtomicReference;

public abstract class InstallerRegistry {
    private static final AtomicReference<InstallerSource> holder = new AtomicReference<>(null);

    public static void register(InstallerSource source) {
        holder.compareAndSet(null, source);
    }
}
