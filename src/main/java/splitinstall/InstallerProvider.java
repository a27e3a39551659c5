/*
 * Supplies the current Installer, which InstallerHolder may return as null.
 */
package splitinstall;

public interface InstallerProvider {
    Installer getInstaller();
}
