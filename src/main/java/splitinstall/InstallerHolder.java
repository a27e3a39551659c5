/*
 * Enum singleton giving process-wide access to one Installer in an AtomicReference; getInstaller
 * returns null until setInstaller runs, and each set overwrites.
 */
package splitinstall;

import java.util.concurrent.atomic.AtomicReference;

public enum InstallerHolder implements InstallerProvider {
    INSTANCE;

    private static final AtomicReference<Installer> installerRef = new AtomicReference<>(null);

    @Override
    public final Installer getInstaller() {
        return installerRef.get();
    }

    public final void setInstaller(Installer installer) {
        installerRef.set(installer);
    }
}
