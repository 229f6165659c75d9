/*
 * Starts AppInstalledService when a broadcast arrives, but only while both "active_protection" and
 * "block_on_boot_completed" are true. Both default to true here, so a device with neither key set
 * still starts the service. The received intent's action is not checked.
 */
package veltafen.blocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import veltafen.blocker.PSApplication;
import veltafen.blocker.realtime.AppInstalledService;

/**
 * Listen reboot event and start required services / state.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PSApplication.getAppContext().getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);
        // The service's onCreate defaults this key to false instead, so with the key unset the
        // service started here stops itself.
        boolean activeProtection = preferences.getBoolean("active_protection", true);
        boolean shouldRestoreState = preferences.getBoolean("block_on_boot_completed", true);
        if (activeProtection && shouldRestoreState) {
            Intent i = new Intent(context, AppInstalledService.class);
            // This action matches neither stop action in onStartCommand, so it only leads to the
            // notification update.
            i.setAction("privacy.shield.action.startforeground");
            context.startService(i);
        }
    }
}
