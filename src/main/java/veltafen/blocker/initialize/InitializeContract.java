/*
 * Declares the empty view interface that InitializeFragment implements and InitializePresenter
 * stores.
 */
package veltafen.blocker.initialize;

public class InitializeContract {
    interface InitializeView {
    }
}
