/*
 * Empty listener type that SettingsFragment implements and SettingsPresenter keeps.
 */
package veltafen.blocker.settings;

public interface SettingsContract {

    interface Listener {
    }
}
