/*
 * Keeps camera and microphone blocking alive as a sticky foreground service whose state lives in
 * the "state_shared_preferences" file. onCreate goes on only while "active_protection" is true,
 * reapplying the stored camera and mic blocks and setting isRunning; otherwise the service stops
 * itself. Each start command may first release one blocker. Then updateNotification copies the
 * live HardwareBlocker flags back to preferences, shows an unblock action for each active blocker
 * and ends protection once none is left. onDestroy either cleans up and tells the static
 * DestroyListener, or starts the service again while protection is still on.
 */
package veltafen.blocker.realtime;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import veltafen.blocker.MainActivity;
import veltafen.blocker.PSApplication;
import veltafen.blocker.R;
import veltafen.blocker.hardware.HardwareBlocker;

/**
 * Service to handle keep alive state and foreground.
 */
public class AppInstalledService extends Service {

    private static final String TAG = AppInstalledService.class.getSimpleName();
    /**
     * Static flag that other screens read to learn whether onCreate ran with protection on; it
     * goes back to false only in onDestroy's cleanup branch.
     */
    public static boolean isRunning = false;
    /**
     * One static listener, replaced by each setDestroyListener call and told only when the service
     * is destroyed with protection off.
     */
    private static DestroyListener destroyListener;

    @Override
    public void onCreate() {
        // With the key unset the default false applies, so the service stops itself at once.
        boolean activeProtection = PSApplication.getAppContext().getSharedPreferences("state_shared_preferences", MODE_PRIVATE).getBoolean("active_protection", false);
        Log.e(TAG, "onCreate: called");
        if (activeProtection) {
            restoreBlockState();
            isRunning = true;
        } else {
            stopSelf();
        }

    }

    /**
     * Only turns blockers on: a stored false leaves the current HardwareBlocker state as it is
     * instead of unblocking.
     */
    private void restoreBlockState() {

        SharedPreferences preferences = getSharedPreferences("state_shared_preferences", MODE_PRIVATE);
        boolean needsCamBlock = preferences.getBoolean("cam_block_enabled", false);
        boolean needsMicBlock = preferences.getBoolean("mic_block_enabled", false);

        if (needsCamBlock) {
            HardwareBlocker.setCameraBlocked(true);
        }
        if (needsMicBlock) {
            HardwareBlocker.setMicBlocked(true);
        }
    }

    /**
     * Releases both blockers whatever their state; onDestroy calls it once protection is off.
     */
    private void disableBlockers() {
        HardwareBlocker.setCameraBlocked(false);
        HardwareBlocker.setMicBlocked(false);
    }

    /**
     * Updates notification for service and camera / microphone unblocking.
     *
     * @param forUpdate true - only Notify
     */
    private void updateNotification(boolean forUpdate) {
        Log.e(TAG, "updateNotification: called");
        // Tapping the notification body opens MainActivity the way a launcher would.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Both unblock intents target this service with request code 0, but their different
        // actions keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes an existing
        // one; onStartCommand matches these actions.
        Intent stopCam = new Intent(this, AppInstalledService.class);
        stopCam.setAction("stop_camera_blocker");
        PendingIntent pendingStopCamIntent =
                PendingIntent.getService(this, 0, stopCam, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopMic = new Intent(this, AppInstalledService.class);
        stopMic.setAction("stop_mic_blocker");
        PendingIntent pendingStopMicIntent =
                PendingIntent.getService(this, 0, stopMic, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name_short))
                .setTicker(getString(R.string.app_name_short))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.shield_av_rt_service)));

        // Both stored flags are first reset to false and then set true only for blockers active
        // right now, so the preferences mirror HardwareBlocker. For example, mic blocked and
        // camera free gives mic_block_enabled true, cam_block_enabled false and a single "Unblock
        // mic" action.
        SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
        editor.putBoolean("cam_block_enabled", false);
        editor.putBoolean("mic_block_enabled", false);
        if (HardwareBlocker.micBlocking) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_unblock_mic, "Unblock mic", pendingStopMicIntent));
            editor.putBoolean("mic_block_enabled", true);
        }

        if (HardwareBlocker.cameraBlocked) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_unblock_camera, "Unblock camera", pendingStopCamIntent));
            editor.putBoolean("cam_block_enabled", true);
        }
        editor.apply();
        // No action means nothing is blocked, so protection is switched off instead of posting an
        // empty notification. Otherwise a non-null start intent only reposts the notification
        // through notify, while the null-intent restart calls startForeground; both use ID 101,
        // which onDestroy cancels.
        if (builder.mActions.isEmpty()) {
            stopProtection();
        } else {
            if (forUpdate) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(101, builder.build());
            } else {
                startForeground(101, builder.build());
            }
        }
    }

    /**
     * Sets activeProtection state to false and stops service.
     */
    private void stopProtection() {
        SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
        // The stored false makes onDestroy take its cleanup branch instead of starting the service
        // again.
        editor.putBoolean("active_protection", false);
        editor.apply();
        stopSelf();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand: called");
        SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
        // A null intent, or one without an action, goes straight to the notification update;
        // actions match regardless of case.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("stop_camera_blocker")) {
                // Each stop action releases one blocker and clears its stored flag; if it was the
                // last active blocker, the following updateNotification finds no actions and ends
                // protection.
                HardwareBlocker.setCameraBlocked(false);
                editor.putBoolean("cam_block_enabled", false);
                editor.apply();
            } else if (intent.getAction().equalsIgnoreCase("stop_mic_blocker")) {
                HardwareBlocker.setMicBlocked(false);
                editor.putBoolean("mic_block_enabled", false);
                editor.apply();
            }
        }
        updateNotification(intent != null);
        // The system recreates the service after killing it and calls this with a null intent:
        // onCreate restores the stored blocks and the notification goes back to the foreground.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Protection off: cancel notification 101, tell the listener, release both blockers, leave
        // the foreground and clear isRunning, with the listener told before the blockers are
        // released.
        boolean activeProtection = PSApplication.getAppContext().getSharedPreferences("state_shared_preferences", MODE_PRIVATE).getBoolean("active_protection", false);
        Log.e(TAG, "onDestroy: called, enabled : " + activeProtection);
        if (!activeProtection) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(101);
            Log.e(TAG, "onDestroy: notification canceled");
            Log.e(TAG, "onDestroy: checking listener");
            if (destroyListener != null) {
                destroyListener.onDestroyed();
            }
            disableBlockers();
            stopForeground(false);
            isRunning = false;
            Log.e(TAG, "onDestroy: service stopped");
        } else {
            // Protection still on: the new start intent has no action, so onCreate restores the
            // stored blocks and onStartCommand reposts the notification through notify.
            startService(new Intent(this, AppInstalledService.class));
        }
    }

    /**
     * Stores the listener statically; passing null removes it.
     */
    public static void setDestroyListener(DestroyListener destroyListener) {
        AppInstalledService.destroyListener = destroyListener;
    }

    public interface DestroyListener {
        void onDestroyed();
    }
}
