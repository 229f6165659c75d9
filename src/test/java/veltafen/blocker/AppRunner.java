/*
 * A JUnit rule that is the test's view of the app. The constructor resets the static state a cold
 * start would have, launch and start drive MainActivity through billing setup, the microphone
 * prompt and initialization, and after releases the microphone. The waiting helpers move the main
 * looper's clock forward and run its queue. The service helpers keep one ServiceController between
 * runStartedService and destroyService, standing in for the system that creates, restarts and
 * destroys AppInstalledService.
 */
package veltafen.blocker;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import veltafen.blocker.devicemanager.PrivacyAdminReceiver;
import veltafen.blocker.hardware.HardwareBlocker;
import veltafen.blocker.initialize.InitializeFragment;
import veltafen.blocker.navigation.NavigationMenuAdapter;
import veltafen.blocker.realtime.AppInstalledService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as the system and the user would: starts it from the launcher
 * intent, answers the microphone prompt, lets time pass, and plays the host for the service the
 * app starts (Robolectric records a started service but does not run it). As a rule, each test
 * runs in a new process.
 */
public class AppRunner extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Null until the first runStartedService and again after destroyService, which is how a later
     * start becomes a fresh create.
     */
    private ServiceController<AppInstalledService> service;

    /**
     * A new process: the app's static state as it is at a cold start.
     */
    public AppRunner() {
        // Statics survive between tests in one JVM, so every field a cold start would see is reset
        // here, before the test body runs.
        FragmentNavigator.getInstance().fragments.clear();
        FragmentNavigator.interstitialsShown = 0;
        InitializeFragment.initialized = false;
        MainActivity.billingHelper = null;
        MainActivity.subscriptionType = "no_subscription";
        MainActivity.deepLinkId = 0;
        AdConfig.AdFlags.showAds = false;
        AppInstalledService.isRunning = false;
        AppInstalledService.setDestroyListener(null);
    }

    /**
     * Ends the process: the microphone is let go.
     */
    @Override
    protected void after() {
        // Releases the recorder and ends its reader thread, which would otherwise carry over into
        // the next test.
        HardwareBlocker.setMicBlocked(false);
        // Only the flag is reset; the device policy itself is not touched.
        HardwareBlocker.cameraBlocked = false;
    }

    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the app and waits until, billing set up, it asks for the microphone or, once allowed,
     * shows the splash.
     */
    public MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the activity is shown
        // before the waiting starts.
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        activity = controller.get();
        // Either outcome ends the wait: a permission request when the microphone is not yet
        // granted, or a fragment when it already is.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null || currentFragment() != null);
        return activity;
    }

    public void answerMicrophone(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Earlier activity starts are cleared, so a test sees only those caused by the answer.
        shadowOf(app).clearNextStartedActivities();
        if (allow) {
            // Granting in the shadow first makes permission checks agree with the result passed
            // in.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /**
     * Starts the app, allows the microphone and waits for the main screen.
     */
    public MainActivity start() {
        launch();
        // A run in which the microphone was already granted asks nothing, so no answer is given.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            answerMicrophone(true);
        }
        waitFor(() -> InitializeFragment.initialized);
        idle();
        return activity;
    }

    /**
     * Runs what is due on the main thread now, and lets 100 ms of the app's time pass per step
     * until the condition holds (worker threads run meanwhile); fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, while each step moves the looper's clock by 100 ms;
        // the 5 ms sleep gives worker threads real time to post back.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void letTimePass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets time pass frame by frame, drawing the window as the display would: Robolectric draws
     * nothing by itself, and the drawer moves only while it is drawn.
     */
    public void letFramesPass(long millis) {
        // A 1×1 bitmap is enough, because only the drawing pass matters, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Each frame is 16 ms, so 1000 ms gives 63 frames (0 to 992), and 20 ms rounds up to two
        // frames, 32 ms.
        for (long time = 0; time < millis; time += 16) {
            letTimePass(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    public BaseFragment currentFragment() {
        return activity.getCurrentFragment();
    }

    public DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    public ListView menu() {
        return activity.findViewById(R.id.lst_menu_items);
    }

    public NavigationMenuAdapter menuAdapter() {
        return (NavigationMenuAdapter) menu().getAdapter();
    }

    /**
     * Taps a drawer row, as the user does with the drawer open.
     */
    public void tapMenuRow(int position) {
        // Calls the list's item click listener with a null view; position is also passed as the
        // id, matching the adapter's getItemId.
        menu().performItemClick(null, position, position);
        idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);
    }

    public ComponentName admin() {
        return new ComponentName(app, PrivacyAdminReceiver.class);
    }

    public DevicePolicyManager devicePolicy() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The user activates the app's device admin.
     */
    public void activateAdmin() {
        // After this, HardwareBlocker.setCameraBlocked finds the admin active and takes effect.
        shadowOf(devicePolicy()).setActiveAdmin(admin());
    }

    /**
     * Plays the host for the service start the app asked for last: creates the service for the
     * first start, then hands each further start to the running one.
     */
    public AppInstalledService runStartedService() {
        // Each call consumes one recorded start; with none left, the test fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("no service was started", intent != null);
        if (service == null) {
            service = Robolectric.buildService(AppInstalledService.class, intent).create();
        }
        // Every start is passed flags 0 and startId 1.
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    /**
     * Plays the host when the app stops its service, or the service stops itself.
     */
    public void destroyService() {
        // Must follow a runStartedService; clearing service makes the next start create the
        // service again.
        service.destroy();
        service = null;
    }

    public boolean serviceStoppedItself() {
        // Also needs a live controller, so call it before destroyService.
        return shadowOf(service.get()).isStoppedBySelf();
    }
}
