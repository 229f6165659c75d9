/*
 * Declares the empty view interface that MainFragment implements and MainPresenter stores.
 */
package veltafen.blocker.main;

public interface MainContract {
    interface MainView {
    }
}
