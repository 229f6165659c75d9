/*
 * Static helpers for the main thread, the keyboard, text and the current screen. uiHandler is
 * bound to the main looper when the class loads, so post works from any thread.
 */
package veltafen.blocker.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import veltafen.blocker.BaseFragment;
import veltafen.blocker.main.MainFragment;
import veltafen.blocker.settings.SettingsFragment;
import veltafen.blocker.uninstall.UninstallFragment;
import veltafen.blocker.update.UpdateFragment;

public class UiUtils {

    public static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the runnable on the main thread after delayMillis.
     */
    public static void post(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token of any view in the window works here; with no input method service,
            // nothing happens.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Upper-cases the first letter: "acme" gives "Acme". Null stays null.
     */
    public static String capitalize(String text) {
        // Empty text is returned as it is, so charAt is never called on an empty string.
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * After a purchase, hides the ad of the screen shown now.
     */
    public static void refreshFragment(BaseFragment fragment) {
        // Each screen names its hide method differently, so every type is handled by hand; any
        // other fragment is left unchanged.
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).hideAdView();
        } else if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).hideAds();
        } else if (fragment instanceof UpdateFragment) {
            ((UpdateFragment) fragment).hideAd();
        } else if (fragment instanceof UninstallFragment) {
            ((UninstallFragment) fragment).hideAd();
        }
    }
}
