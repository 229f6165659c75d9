/*
 * Fetches the installed and latest versions from a DeviceBlocker and hands each to the view,
 * showing progress before each fetch and hiding it once the result is delivered. triggerUpdate
 * passes straight through to startUpdate.
 */
package veltafen.blocker.update;

import veltafen.blocker.blocking.DeviceBlocker;

public class UpdatePresenter {
    private final DeviceBlocker versionSource;
    private final UpdateContract.UpdateView view;

    public UpdatePresenter(DeviceBlocker source, UpdateContract.UpdateView view) {
        versionSource = source;
        this.view = view;
    }

    public void fetchLatestVersion() {
        // Both fetches pass the same id 2, and UpdateFragment ignores the id, so they drive one
        // shared progress bar.
        view.showProgress(2);
        versionSource.getLatestVersion(new DeviceBlocker.VersionCallback() {
            @Override
            public void onResult(String version) {
                view.showLatestVersion(version);
                view.hideProgress(2);
            }
        });
    }

    public void fetchCurrentVersion() {
        view.showProgress(2);
        versionSource.getCurrentVersion(new DeviceBlocker.VersionCallback() {
            @Override
            public void onResult(String version) {
                view.showCurrentVersion(version);
                view.hideProgress(2);
            }
        });
    }

    public void triggerUpdate() {
        versionSource.startUpdate();
    }
}
