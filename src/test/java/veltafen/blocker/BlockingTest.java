/*
 * Robolectric tests that drive the main button, the foreground AppInstalledService, its
 * notification actions, the boot broadcast and the settings switches, then check the camera
 * policy, HardwareBlocker.micBlocking, the stored preferences and the notification after each
 * step. Each test gets a fresh app from the AppRunner rule. The service never runs by itself:
 * after any step that starts it, a test calls runStartedService to deliver the command.
 * protectionOn brings the app to a running, fully blocking state, and assertProtectionEnded checks
 * that ending the service undoes all of it.
 */
package veltafen.blocker;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import veltafen.blocker.hardware.HardwareBlocker;
import veltafen.blocker.realtime.AppInstalledService;
import veltafen.blocker.settings.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main button, the service and its notification, boot and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

    /**
     * Supplies the activity, application, preferences and device policy that every helper below
     * reads, rebuilt for each test.
     */
    @Rule
    public final AppRunner runner = new AppRunner();

    /**
     * Presses and releases the main button; what the tap does follows its 300 ms fade.
     */
    private void pressMainButton() {
        // The helper dispatches events directly to the view and does not advance the clock, so
        // whatever the tap schedules is still pending when it returns; this lets a test act inside
        // the fade.
        View button = runner.activity.findViewById(R.id.main_button);
        long now = SystemClock.uptimeMillis();
        // Down and up land 50 ms apart at (10, 10), inside the button, so the view treats them as
        // one tap.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private void tapMainButton() {
        pressMainButton();
        // 400 ms is past the 300 ms fade, so the tap's effect has happened by the time this
        // returns.
        AppRunner.letTimePass(400);
    }

    private boolean cameraDisabled() {
        // Reads the camera policy set for the app's own admin component, which the app can only
        // change while that admin is active.
        return runner.devicePolicy().getCameraDisabled(runner.admin());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric returns null when nothing is posted under this id, which the null checks
        // after the service ends rely on.
        return shadowOf(manager).getNotification(101);
    }

    private List<String> notificationActions() {
        List<String> titles = new ArrayList<>();
        // Titles are collected in posting order, but the tests only check the count and use
        // contains, so order does not matter.
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void tapNotificationAction(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                // Sends every action whose title matches; the intent goes to the service, so
                // callers must run it before checking the result.
                action.actionIntent.send();
            }
        }
    }

    private String label() {
        return runner.text(R.id.button_text);
    }

    /**
     * Plays the host as the service ends, then checks that both blocks are gone.
     */
    private void assertProtectionEnded() {
        runner.destroyService();
        assertFalse(cameraDisabled());
        assertFalse(HardwareBlocker.micBlocking);
        // The default is true, so a missing key fails the check just as a stored true would.
        assertFalse(runner.prefs().getBoolean("active_protection", true));
        assertNull(notification());
        assertEquals(runner.activity.getString(R.string.block), label());
    }

    private void protectionOn() {
        runner.start();
        runner.activateAdmin();
        tapMainButton();
        runner.runStartedService();
    }

    @Test
    public void mainButtonBlocksBothAndReleasesThem() {
        protectionOn();

        assertTrue(cameraDisabled());
        assertTrue(HardwareBlocker.micBlocking);
        // Defaults of false mean only a value the app actually stored passes.
        assertTrue(runner.prefs().getBoolean("cam_block_enabled", false));
        assertTrue(runner.prefs().getBoolean("mic_block_enabled", false));
        assertTrue(runner.prefs().getBoolean("active_protection", false));
        assertTrue(AppInstalledService.isRunning);
        // One action per active block: two while both camera and mic are blocked.
        assertEquals(2, notificationActions().size());
        assertTrue(notificationActions().contains("Unblock mic"));
        assertTrue(notificationActions().contains("Unblock camera"));
        assertEquals(runner.activity.getString(R.string.unblock), label());

        tapMainButton();
        // The second tap only records a stop request; the service's teardown runs when
        // assertProtectionEnded destroys it.
        assertEquals(AppInstalledService.class.getName(), shadowOf(runner.app).getNextStoppedService().getComponent().getClassName());
        assertProtectionEnded();
    }

    @Test
    public void leavingTheMainScreenDuringTheFadeChangesNothing() {
        runner.start();
        runner.activateAdmin();
        pressMainButton();
        // The menu is tapped while the fade is still pending, so the delayed tap action fires
        // after the main screen has been left and must start nothing.
        runner.tapMenuRow(1);
        AppRunner.letTimePass(400);
        assertTrue(runner.currentFragment() instanceof SettingsFragment);
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void theSystemRestartsAKilledServiceWithItsBlocks() {
        protectionOn();
        // The process dies with the service and the blocks; the system starts the service again
        // with no intent.
        HardwareBlocker.setMicBlocked(false);
        AppInstalledService restarted = Robolectric.buildService(AppInstalledService.class).create().get();
        // A null intent with start id 1 is what the system delivers on a sticky restart, and
        // START_STICKY is the return value that asks for such a restart.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertTrue(HardwareBlocker.micBlocking);
        assertTrue(cameraDisabled());
        // The restarted service posts its foreground notification again with both unblock actions.
        assertEquals(2, shadowOf(restarted).getLastForegroundNotification().actions.length);
    }

    @Test
    public void nothingSelectedOnlyTellsTheUser() {
        runner.start();
        runner.activateAdmin();
        // commit writes synchronously, so the tap already sees both blocks switched off.
        runner.prefs().edit().putBoolean("should_block_cam", false).putBoolean("should_block_mic", false).commit();

        tapMainButton();
        // A toast is the only outcome: no service is started and the label stays on Block.
        assertEquals(runner.activity.getString(R.string.please_select_what_to_block), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(runner.app).getNextStartedService());
        assertEquals(runner.activity.getString(R.string.block), label());
    }

    @Test
    public void withoutAdminTheAdminDialogAsksForIt() {
        runner.start();
        tapMainButton();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(runner.activity.getString(R.string.administration),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        AppRunner.idle();

        ShadowActivity.IntentForResult request = shadowOf(runner.activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(runner.admin(), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The support library packs the fragment's index into the bits above the low 16 of a
        // fragment-started request code, so masking leaves the code the fragment itself used.
        assertEquals(21, request.requestCode & 0xffff);
        assertNull(shadowOf(runner.app).getNextStartedService());
        assertEquals(runner.activity.getString(R.string.block), label());
    }

    @Test
    public void huaweiPhonesAreAskedToProtectTheApp() {
        // Making this system activity resolvable is the condition under which the app shows its
        // protected-apps prompt.
        ComponentName protectedApps = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(runner.app.getPackageManager()).addActivityIfNotPresent(protectedApps);
        runner.start();
        runner.activateAdmin();
        tapMainButton();

        Dialog prompt = null;
        // Several dialogs may be shown after one tap, such as the mic warning, so the prompt is
        // picked by its title rather than taken as the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.alertTitle);
            if (title != null && title.getText().toString().equals(runner.app.getString(R.string.protected_apps))) {
                prompt = dialog;
            }
        }
        prompt.findViewById(android.R.id.button1).performClick();
        AppRunner.idle();
        assertEquals(protectedApps, shadowOf(runner.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void micWarningIsNotShownAgainOnceTicked() {
        runner.start();
        runner.activateAdmin();
        tapMainButton();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(runner.activity.getString(R.string.warning),
                ((TextView) warning.findViewById(R.id.alertTitle)).getText().toString());
        ((CheckBox) ((ViewGroup) warning.findViewById(R.id.custom)).getChildAt(0)).setChecked(true);
        warning.findViewById(android.R.id.button1).performClick();
        // The positive button starts protection, so the service command is delivered here.
        runner.runStartedService();

        // Stop, destroy, then start again: the latest dialog being the same object proves no new
        // warning was built, and a toast appears instead.
        tapMainButton();
        runner.destroyService();
        tapMainButton();
        assertTrue(ShadowDialog.getLatestDialog() == warning);
        assertEquals(runner.activity.getString(R.string.mic_blocker_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationActionsLiftEachBlockThenProtectionEnds() throws Exception {
        protectionOn();

        tapNotificationAction("Unblock camera");
        // Each action sends the service a command; the camera action lifts only the camera,
        // leaving one action for the mic.
        runner.runStartedService();
        assertFalse(cameraDisabled());
        assertTrue(HardwareBlocker.micBlocking);
        assertEquals(1, notificationActions().size());
        assertTrue(notificationActions().contains("Unblock mic"));

        tapNotificationAction("Unblock mic");
        runner.runStartedService();
        // Lifting the last block leaves nothing to protect, so the service stops itself.
        assertTrue(runner.serviceStoppedItself());
        assertProtectionEnded();
    }

    @Test
    public void bootRestoresTheStoredBlocks() {
        // The stored state matches a device that rebooted while protection was running with both
        // blocks; the admin must be active for the camera policy to be set again.
        runner.activateAdmin();
        runner.prefs().edit().putBoolean("active_protection", true).putBoolean("cam_block_enabled", true)
                .putBoolean("mic_block_enabled", true).commit();

        runner.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle delivers the broadcast to the app's receiver, whose service start is then run
        // explicitly.
        AppRunner.idle();
        runner.runStartedService();
        assertTrue(cameraDisabled());
        assertTrue(HardwareBlocker.micBlocking);
        assertEquals(2, notificationActions().size());
    }

    @Test
    public void bootStartsNothingWhenBlockingOnBootIsOff() {
        // active_protection is true here, so only the on-boot switch explains why no service is
        // started.
        runner.prefs().edit().putBoolean("active_protection", true).putBoolean("block_on_boot_completed", false).commit();

        runner.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle();
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void settingsApplyAtOnceWhileProtectionRuns() {
        protectionOn();
        runner.tapMenuRow(1);
        CheckBox camera = runner.activity.findViewById(R.id.switch_camera);
        CheckBox mic = runner.activity.findViewById(R.id.switch_mic);
        CheckBox onBoot = runner.activity.findViewById(R.id.switch_block_on_reboot);

        // The on-boot switch only writes its preference; it sends no command to the service.
        onBoot.performClick();
        assertFalse(runner.prefs().getBoolean("block_on_boot_completed", true));

        // Unticking the camera while protection runs sends the service a command, so the camera
        // block and its action go away once it is run.
        camera.performClick();
        runner.runStartedService();
        assertFalse(runner.prefs().getBoolean("should_block_cam", true));
        assertFalse(cameraDisabled());
        assertEquals(1, notificationActions().size());

        camera.performClick();
        runner.runStartedService();
        assertTrue(runner.prefs().getBoolean("should_block_cam", false));
        assertTrue(cameraDisabled());
        assertEquals(2, notificationActions().size());

        // With the camera off again, unticking the mic leaves nothing selected, so protection ends
        // and the service is asked to stop.
        camera.performClick();
        runner.runStartedService();
        mic.performClick();
        assertFalse(runner.prefs().getBoolean("should_block_mic", true));
        assertFalse(runner.prefs().getBoolean("active_protection", true));
        assertEquals(AppInstalledService.class.getName(), shadowOf(runner.app).getNextStoppedService().getComponent().getClassName());
        runner.destroyService();
        assertFalse(HardwareBlocker.micBlocking);
        assertNull(notification());
    }
}
