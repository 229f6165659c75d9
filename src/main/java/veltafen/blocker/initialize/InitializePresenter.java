/*
 * Stores the view it is given and holds no other state.
 */
package veltafen.blocker.initialize;

public class InitializePresenter {
    InitializeContract.InitializeView view;

    public InitializePresenter(InitializeContract.InitializeView view) {
        this.view = view;
    }
}
