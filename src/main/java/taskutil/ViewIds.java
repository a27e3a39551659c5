/*
 * Collects the R.id values of the cloud voice key screens as constants, each one copying a single
 * R.id entry.
 */
package taskutil;

import com.weldabex.avarSync.R;

/**
 * Wrapper for the view id resources of the cloud voice key screens.
 */
public abstract class ViewIds {
    public static final int apiKey = R.id.apiKey;
    public static final int secretKey = R.id.secretKey;
    public static final int azureRegion = R.id.azureRegion;
    public static final int regionSpinner = R.id.regionSpinner;
    public static final int changeRegion = R.id.changeRegion;
    public static final int enterKey = R.id.enterKey;
    /**
     * The key screen tests poll this view and treat it as visible while a key check is still
     * running.
     */
    public static final int progress = R.id.progress;
    public static final int keyStatus = R.id.keyStatus;
    public static final int keyOk = R.id.keyOk;
    public static final int removeKey = R.id.removeKey;
}
