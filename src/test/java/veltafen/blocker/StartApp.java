/*
 * Resolves the launcher activity from the app's manifest, builds it through its full lifecycle and
 * then advances time in steps, printing the toolbar, drawer lock, current fragment, key texts and
 * drawer rows at the splash, after start and on the Update screen. Any dialog shown at launch is
 * printed and dismissed, and a pending permission request is answered as granted, so start-up can
 * go on. It drives the main looper directly through its own letTimePass and does not use
 * AppRunner.
 */
package veltafen.blocker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a user would and prints what the screen shows: not a test, it
 * asserts nothing. Run with `mvn test -Dtest=StartApp` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        System.out.println("== started: " + activity.getClass().getSimpleName());
        // A dialog left up at launch would hold the flow, so its message is printed and it is
        // dismissed.
        if (ShadowDialog.getLatestDialog() != null) {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            System.out.println("dialog: " + (message == null ? "" : message.getText()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        letTimePass(2);

        // Null when the activity has requested no permission; the request's permissions are then
        // answered below.
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            System.out.println("asked for: " + String.join(", ", asked) + " -> Allow");
            // The shadow grant makes later permission checks agree with the granted result
            // reported to the activity.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        letTimePass(1);
        printScreen(activity, "splash");
        letTimePass(5);
        printScreen(activity, "after start");

        ListView menu = activity.findViewById(R.id.lst_menu_items);
        // Clicks drawer row 2 with id 2, which the third printout labels the Update screen.
        menu.performItemClick(null, 2, 2);
        letTimePass(3);
        printScreen(activity, "Update screen");
    }

    /**
     * Lets the app's clock and its worker threads run for the given seconds.
     */
    private static void letTimePass(int seconds) throws InterruptedException {
        // Each round sleeps 20 ms of real time so worker threads can run, then moves the main
        // looper 100 ms; three seconds means 30 rounds, about 0.6 s of real time.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printScreen(Activity activity, String title) {
        System.out.println("== " + title);
        System.out.println("toolbar shown: " + (activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        System.out.println("drawer locked: " + (((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .getDrawerLockMode(android.view.Gravity.START) != DrawerLayout.LOCK_MODE_UNLOCKED));
        Object fragment = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.contentFrame);
        System.out.println("screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        // Only views that exist on the current screen are printed; the others return null.
        for (int id : new int[]{R.id.button_text, R.id.text_first_line_2, R.id.text_second_line_2}) {
            TextView text = activity.findViewById(id);
            if (text != null) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text.getText());
            }
        }
        ListView menu = activity.findViewById(R.id.lst_menu_items);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView row = (TextView) menu.getAdapter().getView(i, null, menu);
            // Marks the row the navigation adapter reports as selected.
            System.out.println("drawer row " + i + ": " + row.getText() + (i == ((veltafen.blocker.navigation.NavigationMenuAdapter) menu.getAdapter()).getSelectedItem() ? " (selected)" : ""));
        }
    }
}
