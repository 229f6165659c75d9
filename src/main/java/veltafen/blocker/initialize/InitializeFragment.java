/*
 * Acts as a start-up screen: on a fresh start it hides the toolbar, locks the navigation drawer
 * closed and starts a worker thread. That thread probes internet reachability with a short HTTP
 * request and, if the probe succeeds, schedules a one-time installation registration on
 * UiUtils.uiHandler. It then hands UiUtils.post a runnable (with 2000) that swaps in MainFragment,
 * whether or not the probe succeeded. The swap reopens the drawer and sets the static initialized
 * flag only when MainActivity.deepLinkId is 0. Registration is skipped when is_app_registered in
 * state_shared_preferences is already true.
 */
package veltafen.blocker.initialize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import veltafen.blocker.BaseFragment;
import veltafen.blocker.MainActivity;
import veltafen.blocker.PSApplication;
import veltafen.blocker.R;
import veltafen.blocker.main.MainFragment;
import veltafen.blocker.retrofit.InstallationRegistrar;
import veltafen.blocker.utils.UiUtils;

public class InitializeFragment extends BaseFragment implements InitializeContract.InitializeView {

    private static final String TAG = InitializeFragment.class.getSimpleName();

    // UI elements
    @BindView(R.id.progressBar)
    ProgressBar progress;
    @BindView(R.id.message)
    TextView message;

    /**
     * Static, so it outlives this fragment and is shared across instances; only openMainFragment
     * sets it, to true, after showing MainFragment.
     */
    public static boolean initialized = false;

    private Unbinder unbinder;
    private InitializePresenter presenter;

    public static InitializeFragment newInstance() {
        return new InitializeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this same instance, and its fields, when the activity is recreated for a
        // configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initialize, container, false);
        // Fills progress and message; the returned unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        presenter = new InitializePresenter(this);

        // Only a fresh creation starts initialization; a view rebuilt from saved state skips it,
        // so the probe, registration and navigation are not repeated.
        if (savedInstanceState == null) {
            if (getActivity() != null && isAdded()) {
                ((MainActivity)getActivity()).hideToolbar();
            }
            ((MainActivity)getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            startInitialization();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls progress and message; a second unbind without a new bind throws
        // IllegalStateException.
        unbinder.unbind();
        super.onDestroyView();
    }

    private void startInitialization() {
        // A separate thread is needed because hasInternetConnection blocks on network I/O, which
        // Android rejects on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (hasInternetConnection()) {
                    registerApp();
                }
                // Reached even when the probe fails, so the app moves on to MainFragment offline
                // too. registerApp only posts its work, so this step follows without waiting for
                // registration.
                openMainFragment();
            }
        }).start();
    }

    /**
     * True for any active network, connected or not; the real reachability test is the HTTP probe
     * in hasInternetConnection.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) PSApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Returns true only when a network is active and a request to a fixed web address answers HTTP
     * 200 within the timeouts; other status codes, timeouts and IOExceptions all give false. It
     * blocks, so call it off the main thread.
     */
    public boolean hasInternetConnection() {
        if (isNetworkAvailable()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://www.google.com")
                        .openConnection();
                connection.setRequestProperty("User-Agent", "Test");
                // Asks the server to close the socket after this single request instead of keeping
                // it alive.
                connection.setRequestProperty("Connection", "close");
                // The connection attempt, and the wait for the answer, each give up after 1500 ms.
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.connect();
                // getResponseCode sends the request and reads the status line, so the read timeout
                // applies here.
                return (connection.getResponseCode() == 200);
            } catch (IOException e) {
                Log.e(TAG, "Error checking internet connection", e);
            }
        } else {
            Log.d(TAG, "No network available!");
        }

        return false;
    }

    /**
     * Schedules the registration 2000 ms later on UiUtils.uiHandler and returns at once, so the
     * calling worker thread does not wait for it.
     */
    private void registerApp() {
        Log.e(TAG, "run: post registering app runnable");
        UiUtils.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The preference defaults to false, so registration runs on every call until
                // something stores true under is_app_registered.
                if (!PSApplication.getAppContext().getSharedPreferences("state_shared_preferences",
                        Context.MODE_PRIVATE).getBoolean("is_app_registered", false)) {

                    int appId = 13003;

                    // Each device field falls back to a placeholder when null, so register always
                    // receives non-null strings; if both capitalize calls return null, deviceModel
                    // becomes manufacturer model.
                    String manufacturer = UiUtils.capitalize(Build.MANUFACTURER) != null ?
                            UiUtils.capitalize(Build.MANUFACTURER) : "manufacturer";
                    String model = UiUtils.capitalize(Build.MODEL) != null ?
                            UiUtils.capitalize(Build.MODEL) : "model";
                    // Non-positive values become 0; a device on SDK 28 with release 9 gives osVer
                    // "28 9".
                    int osVersion = Build.VERSION.SDK_INT > 0 ? Build.VERSION.SDK_INT : 0;
                    String buildRelease = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "release";
                    String deviceId = Settings.Secure.getString(PSApplication.getAppContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID) != null ?
                            Settings.Secure.getString(PSApplication.getAppContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID) : "n/a";
                    // getISO3Language gives a three-letter code such as eng, and
                    // getDisplayLanguage a readable name such as English in the default locale.
                    String language = Locale.getDefault().getISO3Language() != null ?
                            Locale.getDefault().getISO3Language() : "n/a";
                    String languageName = Locale.getDefault().getDisplayLanguage() != null ?
                            Locale.getDefault().getDisplayLanguage() : "n/a";

                    String deviceModel = manufacturer + " " + model;
                    String osVer = osVersion + " " + buildRelease;
                    String appVersion = PSApplication.getAppContext().getResources().getString(R.string.app_version);

                    Log.e(TAG, "run: registering app");
                    InstallationRegistrar registrar = new InstallationRegistrar(PSApplication.getAppContext());
                    registrar.register(deviceModel, osVer, appVersion, appId, language, languageName, deviceId , 1);
                }
            }
        }, 2000);
    }

    private void openMainFragment() {
        UiUtils.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the wait, and casting a null activity
                // would fail, so nothing happens in that case.
                if (getActivity() != null && isAdded()) {
                    ((MainActivity) getActivity()).showToolbar();
                    // With a pending deep link nothing is shown here: the toolbar returns, but the
                    // drawer stays locked and initialized stays false.
                    if (MainActivity.deepLinkId == 0) {
                        BaseFragment fragment = MainFragment.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putInt("tag", 0);
                        fragment.setArguments(bundle);
                        ((MainActivity)getActivity()).getNavigator().show(fragment, "MainFragment", true, 0, 0);
                        ((MainActivity)getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        initialized = true;
                    }
                }
            }
        }, 2000);
    }
}
