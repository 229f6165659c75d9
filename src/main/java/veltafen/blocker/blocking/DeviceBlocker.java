/*
 * Version strings reach callers through VersionCallback rather than return values, so an
 * implementation may answer later, from a network reply.
 */
package veltafen.blocker.blocking;

/**
 * Turns protection on and off, and tells the installed and the latest version of the app.
 */
public interface DeviceBlocker {

    /**
     * True keeps the stored blocks through AppInstalledService; false stops it, which releases them.
     */
    void setBlockingEnabled(boolean enabled);

    /**
     * May answer before the call returns, as the resource lookup does.
     */
    void getCurrentVersion(VersionCallback callback);

    /**
     * Asks the app's server; the callback gets null when no answer can be had.
     */
    void getLatestVersion(VersionCallback callback);

    /**
     * Opens the app's store listing, where the update is installed.
     */
    void startUpdate();

    interface VersionCallback {
        void onResult(String version);
    }
}
