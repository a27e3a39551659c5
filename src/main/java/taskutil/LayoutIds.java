package taskutil;

import com.weldabex.avarSync.R;

/**
 * Wrapper for the layout resources of the cloud voice key screens.
 */
public abstract class LayoutIds {
    public static final int googleApiKey = R.layout.google_api_key;
    public static final int azureApiKey = R.layout.azure_api_key;
    public static final int pollyApiKey = R.layout.polly_api_key;
}
