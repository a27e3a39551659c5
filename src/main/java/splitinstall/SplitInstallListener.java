/*
 * Callbacks an Installer uses to report a status, then success or failure.
 */
package splitinstall;

public interface SplitInstallListener {
    void onStatusChanged(int status);
    void onSuccess();
    void onFailure();
}
