/*
 * Passes MainFragment's protection on/off choice to the DeviceBlocker supplied by BlockerManager;
 * the stored view is kept but not called.
 */
package veltafen.blocker.main;

import veltafen.blocker.blocking.BlockerManager;
import veltafen.blocker.blocking.DeviceBlocker;

public class MainPresenter {
    MainContract.MainView view;
    DeviceBlocker blocker;

    public MainPresenter(MainContract.MainView view) {
        this.view = view;
        // Fetched once per presenter; MainFragment builds a new presenter in each onCreateView.
        this.blocker = BlockerManager.getDeviceBlocker();
    }

    public void setProtectionEnabled(boolean enabled) {
        blocker.setBlockingEnabled(enabled);
    }
}
