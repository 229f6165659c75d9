/*
 * Captures the application context and a main-thread Handler in statics at startup, initializes
 * mobile ads with the app id from resources and sets Calligraphy's default font. Its static
 * helpers read and write the activation option in the state_shared_preferences store shared with
 * MainActivity. isProActive treats free and basic as not pro, and saveActiveOption writes a new
 * option unless a subscription is already stored.
 */
package veltafen.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import veltafen.blocker.activation.ActivationStates;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class PSApplication extends MultiDexApplication {

    private static final String logTag = PSApplication.class.getSimpleName();

    public static ArrayList<BaseFragment> fragmentStack = new ArrayList<>();

    /**
     * Null until onCreate runs; every static helper here depends on it.
     */
    private static Context appContext;
    private static Handler mainHandler;


    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        mainHandler = new Handler(appContext.getMainLooper());

        MobileAds.initialize(appContext, getString(R.string.admob_app_id));

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Swis.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

    }


    public static boolean isProActive() {
        Log.e("MenuProvider", "isAppPro: ");
        // A missing key reads as free, so a fresh install is not pro.
        int current_activation_option = PSApplication.getAppContext().getSharedPreferences("state_shared_preferences", MODE_PRIVATE).getInt("current_active_option", ActivationStates.OPTION_FREE);
        boolean isAppPro = true;
        // Any other stored value, such as subscription or code, counts as pro.
        if (current_activation_option == ActivationStates.OPTION_FREE || current_activation_option == ActivationStates.OPTION_BASIC) {
            isAppPro = false;

            Log.e("MenuProvider", "isAppPro: false");
        } else {
            Log.e("MenuProvider", "isAppPro: true");
        }

        return isAppPro;
    }


    public static Context getAppContext() {
        return appContext;
    }


    public static Handler getMainHandler() {
        return mainHandler;
    }


    /**
     * Once OPTION_SUBSCRIPTION is stored, this method leaves both the option and the months left
     * unchanged; only MainActivity's direct writes replace it.
     */
    public static void saveActiveOption(ActivationStates states) {
        SharedPreferences preferences = getAppContext().getSharedPreferences("state_shared_preferences", MODE_PRIVATE);

        int savedActiveOption = preferences.getInt("current_active_option", ActivationStates.OPTION_FREE);
        if (savedActiveOption != ActivationStates.OPTION_SUBSCRIPTION) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("current_active_option", states.getOption());
            editor.putInt("current_active_months_left", states.getMonthsLeft());
            editor.commit();
        }

    }


}
