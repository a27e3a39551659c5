/*
 * Immutable snapshot of one split-install session: id, status, error code, download progress,
 * module and language lists, resolution intent and split file intents. The one-letter accessors
 * override SplitInstallSessionState: a bytesDownloaded, b errorCode, c resolutionIntent, d
 * sessionId, e status, f totalBytesToDownload, g languages, h moduleNames, i splitFileIntents.
 * equals compares with any SplitInstallSessionState through those accessors, and hashCode mixes
 * the same fields, so equal values hash alike.
 */
package splitinstall;

import android.app.PendingIntent;

import java.util.List;

final class SessionStateValue extends SplitInstallSessionState {
    private final int sessionId;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    /**
     * May be null; null equals only null and hashes as 0, as do the other reference fields.
     */
    private final List moduleNames;
    private final List languages;
    private final PendingIntent resolutionIntent;
    private final List splitFileIntents;

    SessionStateValue(
            int sessionId,
            int status,
            int errorCode,
            long bytesDownloaded,
            long totalBytesToDownload,
            List moduleNames,
            List languages,
            PendingIntent resolutionIntent,
            List splitFileIntents) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.moduleNames = moduleNames;
        this.languages = languages;
        this.resolutionIntent = resolutionIntent;
        this.splitFileIntents = splitFileIntents;
    }

    @Override
    public final long a() {
        return this.bytesDownloaded;
    }

    @Override
    public final int b() {
        return this.errorCode;
    }

    @Override
    public final PendingIntent c() {
        return this.resolutionIntent;
    }

    @Override
    public final int d() {
        return this.sessionId;
    }

    @Override
    public final int e() {
        return this.status;
    }

    /**
     * Starting from sessionId ^ 1000003, each field is XORed in and the result multiplied by
     * 1000003, with int overflow wrapping. Longs fold their halves, so 2^32 + 5 becomes 1 ^ 5 = 4.
     */
    public final int hashCode() {
        int hash = ((((this.sessionId ^ 1000003) * 1000003 ^ this.status) * 1000003 ^ this.errorCode) *
                1000003 ^ (int)(this.bytesDownloaded >>> 32 ^ this.bytesDownloaded)) * 1000003;
        long l = this.totalBytesToDownload;
        hash = ((((hash ^ (int)(l >>> 32 ^ l)) * 1000003) ^
                (this.moduleNames == null ? 0 : moduleNames.hashCode())) * 1000003) ^
                (this.languages == null ? 0 : languages.hashCode());
        // Keeps the multiply-after-each-field pattern before the resolution intent is mixed in.
        hash = hash * 1000003;
        PendingIntent intent = this.resolutionIntent;
        hash = (hash ^ (intent == null ? 0 : intent.hashCode())) * 1000003;
        List splitFileIntents = this.splitFileIntents;
        return hash ^ (splitFileIntents != null ? this.splitFileIntents.hashCode() : 0);
    }

    /**
     * The Nullable labels mark fields that may print as null.
     */
    public final String toString() {
        String title = "SplitInstallSessionState{sessionId=" + this.sessionId +
                ", status=" + this.status + ", errorCode=" + this.errorCode +
                ", bytesDownloaded=" + this.bytesDownloaded +
                ", totalBytesToDownload=" + this.totalBytesToDownload +
                ", moduleNamesNullable=" + this.moduleNames +
                ", languagesNullable=" + this.languages +
                ", resolutionIntent=" + this.resolutionIntent +
                ", splitFileIntents=" + this.splitFileIntents + "}";
        return(title);
    }

    @Override
    public final long f() {
        return this.totalBytesToDownload;
    }

    @Override
    final List g() {
        return this.languages;
    }

    @Override
    final List h() {
        return this.moduleNames;
    }

    @Override
    final java.util.List i() {
        return this.splitFileIntents;
    }

    /**
     * Checks the five primitive fields first, then the four references in order, each null-safe.
     */
    public final boolean equals(Object object) {
        if (object == this) return true;
        else if (object instanceof SplitInstallSessionState) {
            SplitInstallSessionState sessionState = (SplitInstallSessionState) object;
            if (this.sessionId == sessionState.d() && this.status == sessionState.e() &&
                    this.errorCode == sessionState.b() && this.bytesDownloaded ==
                    sessionState.a() && this.totalBytesToDownload ==
                    sessionState.f()) {
                List moduleNames = this.moduleNames;
                List list1 = sessionState.h();
                if (moduleNames == null ? list1 == null : moduleNames.equals(list1)) {
                    List languages = this.languages;
                    // The moduleNames variable is reused to hold the other state's languages.
                    moduleNames = sessionState.g();
                    if (languages == null ? moduleNames == null : languages.equals(moduleNames)) {
                        PendingIntent resolutionIntent =
                            this.resolutionIntent;
                        PendingIntent otherIntent = sessionState.c();
                        if (resolutionIntent == null ? otherIntent == null : resolutionIntent.equals(otherIntent)) {
                            List list = this.splitFileIntents;
                            List otherSplitFileIntents = sessionState.i();
                            if (list == null ? otherSplitFileIntents == null : this.splitFileIntents.equals(otherSplitFileIntents)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else return false;
        return false;
    }
}
