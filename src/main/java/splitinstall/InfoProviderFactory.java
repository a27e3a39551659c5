/*
 * On each get, takes a Context from the wrapped provider and builds a new
 * SplitInstallInfoProvider; the delegate must yield a Context.
 */
package splitinstall;

import android.content.Context;

import playcore.Provider;

public final class InfoProviderFactory implements Provider {
    private final Provider delegate;

    public InfoProviderFactory(Provider delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object get() {
        Object object = ((Provider)this.delegate).get();
        return new SplitInstallInfoProvider((Context)object);
    }
}
