/*
 * Tests the start-up path and navigation. launch stops with the microphone question pending, so
 * tests can see the splash (InitializeFragment) with the toolbar hidden and the drawer locked
 * before answering it. start is used where a test needs the main screen at once. The drawer test
 * walks every row, then checks back with the drawer open and back from another screen. The
 * new-intent tests check that the FragmentNavigator stack is reset to a single fragment, whether
 * the main screen or a fresh splash.
 */
package veltafen.blocker;

import android.graphics.Rect;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veltafen.blocker.initialize.InitializeFragment;
import veltafen.blocker.main.MainFragment;
import veltafen.blocker.settings.SettingsFragment;
import veltafen.blocker.uninstall.UninstallFragment;
import veltafen.blocker.update.UpdateFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Start, the drawer and a new intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppRunner runner = new AppRunner();

    @Test
    public void startShowsTheSplashThenTheMainScreen() {
        MainActivity activity = runner.launch();
        // Granting the microphone lets the splash go on; until time passes it remains the current
        // screen.
        runner.answerMicrophone(true);

        assertTrue(runner.currentFragment() instanceof InitializeFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, runner.drawer().getDrawerLockMode(GravityCompat.START));

        // The switch to the main screen happens only after time passes, so the test polls for it.
        AppRunner.waitFor(() -> runner.currentFragment() instanceof MainFragment);
        assertTrue(InitializeFragment.initialized);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, runner.drawer().getDrawerLockMode(GravityCompat.START));
        assertEquals(activity.getString(R.string.block), runner.text(R.id.button_text));
        assertEquals(0, runner.menuAdapter().getSelectedItem());

        // A free user's main screen holds an ad banner; the button stays whole below the toolbar.
        runner.letFramesPass(100);
        View button = activity.findViewById(R.id.main_button);
        Rect shown = new Rect();
        Rect toolbar = new Rect();
        assertTrue(((View) button.getParent()).getHeight() > 0);
        assertTrue(button.getGlobalVisibleRect(shown));
        assertEquals(button.getHeight(), shown.height());
        assertTrue(activity.findViewById(R.id.toolbar).getGlobalVisibleRect(toolbar));
        assertTrue(shown.top >= toolbar.bottom);
    }

    @Test
    public void denyingTheMicrophoneClosesTheApp() {
        MainActivity activity = runner.launch();
        runner.answerMicrophone(false);

        // Denial finishes the activity before initialization is marked done.
        assertTrue(activity.isFinishing());
        assertFalse(InitializeFragment.initialized);
    }

    @Test
    public void drawerRowsOpenTheirScreensAndBackReturns() {
        MainActivity activity = runner.start();
        Class<?>[] screens = {MainFragment.class, SettingsFragment.class, UpdateFragment.class, UninstallFragment.class};
        // Row 0 is skipped because the main screen is already showing; every other row must change
        // both the fragment and the adapter's selected item.
        for (int row = 1; row < screens.length; row++) {
            runner.tapMenuRow(row);
            assertEquals(screens[row], runner.currentFragment().getClass());
            assertEquals(row, runner.menuAdapter().getSelectedItem());
        }

        runner.drawer().openDrawer(GravityCompat.START);
        // The drawer's open animation only completes as frames pass.
        runner.letFramesPass(500);
        assertTrue(runner.drawer().isDrawerOpen(GravityCompat.START));
        // Tapping the row of the screen already shown, with the drawer open, only closes the
        // drawer.
        runner.tapMenuRow(3);
        runner.letFramesPass(500);
        assertFalse(runner.drawer().isDrawerOpen(GravityCompat.START));
        assertTrue(runner.currentFragment() instanceof UninstallFragment);

        // Back with the drawer open only closes the drawer.
        runner.drawer().openDrawer(GravityCompat.START);
        runner.letFramesPass(500);
        activity.onBackPressed();
        runner.letFramesPass(500);
        assertFalse(runner.drawer().isDrawerOpen(GravityCompat.START));
        assertTrue(runner.currentFragment() instanceof UninstallFragment);

        // Back from Uninstall returns straight to the main screen rather than through Settings and
        // Update, and selects row 0 again; back on the main screen finishes the activity.
        activity.onBackPressed();
        AppRunner.idle();
        assertTrue(runner.currentFragment() instanceof MainFragment);
        assertEquals(0, runner.menuAdapter().getSelectedItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentReturnsToTheMainScreen() {
        runner.start();
        runner.tapMenuRow(1);
        assertTrue(runner.currentFragment() instanceof SettingsFragment);

        runner.controller.newIntent(runner.launcherIntent());
        AppRunner.idle();
        assertTrue(runner.currentFragment() instanceof MainFragment);
        // One fragment left shows the new intent cleared the stack down to the main screen.
        assertEquals(1, FragmentNavigator.getInstance().fragments.size());
    }

    @Test
    public void newIntentBeforeTheMainScreenShowsTheSplashAgain() {
        runner.launch();
        runner.answerMicrophone(true);
        InitializeFragment splash = (InitializeFragment) runner.currentFragment();

        runner.controller.newIntent(runner.launcherIntent());
        AppRunner.idle();
        assertTrue(runner.currentFragment() instanceof InitializeFragment);
        // A different object proves the splash was rebuilt, not kept.
        assertTrue(runner.currentFragment() != splash);
        assertEquals(1, FragmentNavigator.getInstance().fragments.size());
    }
}
