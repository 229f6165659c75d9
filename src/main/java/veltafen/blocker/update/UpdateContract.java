/*
 * Callbacks a presenter uses to push version text and progress state into a screen.
 */
package veltafen.blocker.update;

public interface UpdateContract {

    interface UpdateView {
        void showLatestVersion(String version);

        void showCurrentVersion(String version);

        void showProgress(int buttonID);

        void hideProgress(int buttonID);
    }
}
