/*
 * Contract for installing a list of modules while reporting to a listener.
 */
package splitinstall;

import java.util.List;

public interface Installer {
    void install(List modules, SplitInstallListener listener);
}
