/*
 * Builds a new one-button alert over the given MainActivity on every show call; OK only dismisses
 * it, and nothing records that it was shown.
 */
package veltafen.blocker.dialogs;

import android.support.v7.app.AlertDialog;

import veltafen.blocker.MainActivity;
import veltafen.blocker.R;

/**
 * Shown at start to a free user: a subscription, bought from the drawer, removes the ads.
 */
public class InfoDialog {

    private final MainActivity activity;

    public InfoDialog(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity, R.style.HuaweiAlertDialog)
                .setTitle(R.string.app_name)
                .setMessage(R.string.info_dialog_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
