/*
 * Shows the settings screen: three checkboxes backed by "state_shared_preferences", plus an
 * optional banner and interstitial ad. Each checkbox writes its preference at once. The camera and
 * mic boxes also switch HardwareBlocker directly, keep the service's stored block flags in step
 * and pass SettingsPresenter whether either box is still checked. ButterKnife binds the views in
 * onCreateView and releases them in onDestroyView, and the banner follows the fragment's pause,
 * resume and destroy.
 */
package veltafen.blocker.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import veltafen.blocker.AdConfig;
import veltafen.blocker.BaseFragment;
import veltafen.blocker.FragmentNavigator;
import veltafen.blocker.MainActivity;
import veltafen.blocker.R;
import veltafen.blocker.blocking.BlockerManager;
import veltafen.blocker.hardware.HardwareBlocker;
import veltafen.blocker.realtime.AppInstalledService;

/**
 * Fragment with settings views.
 */

public class SettingsFragment extends BaseFragment implements SettingsContract.Listener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    @BindView(R.id.adViewSettings)
    AdView mAdView;

    @BindView(R.id.switch_camera)
    CheckBox switchCamera;

    @BindView(R.id.switch_mic)
    CheckBox switchMic;

    @BindView(R.id.switch_block_on_reboot)
    CheckBox switchBlockOnReboot;

    private Unbinder unbinder;
    private SettingsPresenter presenter;
    /**
     * Keeps the load callback from showing an interstitial more than once for this fragment
     * instance.
     */
    private boolean adShown = false;

    InterstitialAd interstitialAd;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance survives configuration changes, so adShown carries over and a
        // rebuilt view does not show the interstitial again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Each new view gets a new presenter wrapping the device blocker from BlockerManager.
        presenter = new SettingsPresenter(BlockerManager.getDeviceBlocker(), this);

        if (AdConfig.AdFlags.showAds) {

            // The host activity must be MainActivity, which supplies the ad request; any other
            // host makes the cast throw.
            mAdView.loadAd(((MainActivity) getActivity()).createAdRequest());

            // The interstitial is offered only while interstitialsShown is below 2.
            // showInterstitialAd increments it only when an ad is actually shown, so starting from
            // 0 at most two are shown.
            if (FragmentNavigator.interstitialsShown < 2) {
                // here we add intestitial ad:
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
                interstitialAd.loadAd(((MainActivity) getActivity()).createAdRequest());

                // The ad is shown from the load callback, because showInterstitialAd does nothing
                // until isLoaded is true.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (!adShown) {
                            showInterstitialAd();
                            adShown = true;
                        }
                    }

                });
            }

            // end of ad implementation

        } else {
            mAdView.setVisibility(View.GONE);

        }

        // here we set default state for block cam / mic / reboot checkboxes.
        SharedPreferences preferences = getActivity().getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);
        // One editor is shared by all three listeners, and each commit() writes everything that
        // editor holds at that moment.
        final SharedPreferences.Editor editor = preferences.edit();
        // Boxes default to checked when keys are unset, and their states are set before the
        // listeners are attached, so restoring them changes no blocks.
        switchCamera.setChecked(preferences.getBoolean("should_block_cam", true));
        switchMic.setChecked(preferences.getBoolean("should_block_mic", true));
        switchBlockOnReboot.setChecked(preferences.getBoolean("block_on_boot_completed", true));

        switchCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("should_block_cam", isChecked);
                editor.commit();
                Log.e(TAG, "onCheckedChanged: checked : " + isChecked + " service running : " + AppInstalledService.isRunning);

                // Unchecking while the camera is blocked releases it at once. Checking blocks it
                // only while AppInstalledService is running; otherwise only should_block_cam
                // changes. The presenter then gets whether either box is checked: camera off and
                // mic on gives true, both off gives false.
                if (!isChecked && HardwareBlocker.cameraBlocked) {
                    HardwareBlocker.setCameraBlocked(false);
                    editor.putBoolean("cam_block_enabled", false);
                    editor.commit();
                    presenter.applyBlockState(switchCamera.isChecked() || switchMic.isChecked());
                } else if (isChecked && AppInstalledService.isRunning) {
                    editor.putBoolean("cam_block_enabled", true);
                    editor.commit();
                    HardwareBlocker.setCameraBlocked(true);
                    presenter.applyBlockState(switchCamera.isChecked() || switchMic.isChecked());
                }
            }
        });

        switchMic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("should_block_mic", isChecked);
                editor.commit();

                // Same rules as the camera box, using micBlocking, setMicBlocked and
                // mic_block_enabled.
                if (!isChecked && HardwareBlocker.micBlocking) {
                    HardwareBlocker.setMicBlocked(false);
                    editor.putBoolean("mic_block_enabled", false);
                    editor.commit();
                    presenter.applyBlockState(switchCamera.isChecked() || switchMic.isChecked());
                } else if (isChecked && AppInstalledService.isRunning) {
                    editor.putBoolean("mic_block_enabled", true);
                    editor.commit();
                    HardwareBlocker.setMicBlocked(true);
                    presenter.applyBlockState(switchCamera.isChecked() || switchMic.isChecked());
                }
            }
        });

        switchBlockOnReboot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored here; BootCompletedReceiver reads this key when deciding whether to
                // start the service.
                editor.putBoolean("block_on_boot_completed", isChecked);
                editor.commit();
            }
        });

        return view;
    }

    private void showInterstitialAd() {
        // isLoaded guards show(), so a call before the ad has loaded neither shows it nor counts
        // it.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            FragmentNavigator.interstitialsShown++;
        }
    }

    @Override
    public void onPause() {
        // mAdView is null once unbind has run, so each ad call checks it first.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Each resume marks navigation item 1 as selected in MainActivity and resumes the banner
     * paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setNavigationSelectedItem(1);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        // The banner is destroyed while mAdView is still bound; unbind then nulls the fields, and
        // the next onCreateView binds afresh.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Only hides the banner when it is bound; it is neither paused nor destroyed here.
     */
    public void hideAds() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }
}
