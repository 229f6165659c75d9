/*
 * Passes the settings screen's combined checkbox state on to the DeviceBlocker given at
 * construction.
 */
package veltafen.blocker.settings;

import veltafen.blocker.blocking.DeviceBlocker;

/**
 * Presenter class for settings screen.
 */
public class SettingsPresenter {

    private final static String TAG = SettingsPresenter.class.getSimpleName();
    private final DeviceBlocker controller;
    private final SettingsContract.Listener listener;

    public SettingsPresenter(DeviceBlocker controller, SettingsContract.Listener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    /**
     * enabled is true when either the camera or the mic box is checked, and it goes straight to
     * setBlockingEnabled.
     */
    public void applyBlockState(boolean enabled) {
        controller.setBlockingEnabled(enabled);
    }
}
