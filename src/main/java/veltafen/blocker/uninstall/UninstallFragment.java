/*
 * Runs a two-step uninstall screen: on step 1 the button deactivates the app's device admin, and
 * on step 2 it closes the activity. The step number travels through the fragment arguments set in
 * newInstance and read back in onCreate. Step 2 is a fresh instance pushed through the activity's
 * navigator once a 300 ms colour animation ends. When ads are enabled, a banner and at most one
 * interstitial per instance are loaded, and the shared FragmentNavigator counter caps
 * interstitials across screens. onResume grays the button whenever the admin is no longer active.
 */
package veltafen.blocker.uninstall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import veltafen.blocker.AdConfig;
import veltafen.blocker.BaseFragment;
import veltafen.blocker.FragmentNavigator;
import veltafen.blocker.MainActivity;
import veltafen.blocker.PSApplication;
import veltafen.blocker.R;
import veltafen.blocker.devicemanager.PrivacyAdminReceiver;

public class UninstallFragment extends BaseFragment {

    /**
     * Created only when ads are on and fewer than two interstitials have been shown; otherwise it
     * stays null and its listener never exists.
     */
    InterstitialAd interstitialAd;

    private Unbinder unbinder;
    private DeviceAdminRemover adminRemover;
    private int step;
    /**
     * Stops a second onAdLoaded callback from showing another interstitial from this instance;
     * because the instance is retained, the flag survives recreation of the views.
     */
    private boolean adShown = false;

    @BindView(R.id.adViewUninstall)
    AdView mAdView;
    @BindView(R.id.step)
    public TextView stepTextView;
    @BindView(R.id.uninstall_text_view)
    public TextView uninstallTextView;
    @BindView(R.id.remove_from_administrators)
    public TextView removeFromAdmin;

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;

    public static UninstallFragment newInstance(int step) {
        UninstallFragment fragment = new UninstallFragment();
        Bundle bundle = new Bundle();
        // Any value other than 2 is stored as 1, so newInstance(0) and newInstance(5) both open
        // step 1.
        if (step != 2) {
            bundle.putInt("step", 1);
        } else {
            bundle.putInt("step", 2);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading applies the same rule, so a missing "step" key, for which getInt returns 0,
        // still gives step 1.
        if (getArguments() != null) {
            if (getArguments().getInt("step") != 2) {
                step = 1;
            } else {
                step = 2;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and with it step and adShown, across configuration changes; only
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_uninstall, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        adminRemover = new DeviceAdminRemover();

        if (AdConfig.AdFlags.showAds) {
            mAdView.loadAd(((MainActivity) getActivity()).createAdRequest());
            // Interstitials are requested only while the shared interstitialsShown counter is
            // below 2. Each one actually shown raises it by one, so requests stop after two have
            // been shown.
            if (FragmentNavigator.interstitialsShown < 2) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
                interstitialAd.loadAd(((MainActivity) getActivity()).createAdRequest());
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
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // Step 1 keeps the texts from the layout; step 2 replaces all three.
        if (step == 2) {
            stepTextView.setText(getString(R.string.step_2));
            uninstallTextView.setText(getString(R.string.uninstall_text_2));
            removeFromAdmin.setText(getString(R.string.remove_from_device_administrators_2));
        }

        // Stored in fields because onResume and the click handler both check admin status against
        // them, and they must exist before onResume runs.
        adminComponent = new ComponentName(PSApplication.getAppContext(), PrivacyAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) PSApplication.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        return rootView;
    }

    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            FragmentNavigator.interstitialsShown++;
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen becomes visible without an active admin, the button takes the same
        // gray the removal animation ends on.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            removeFromAdmin.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorGrayButton));
        }
        ((MainActivity) getActivity()).setNavigationSelectedItem(3);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        // The ad is destroyed before unbinder.unbind() runs, because unbinding sets mAdView to
        // null and the destroy would then be skipped.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    // Step 1 removes the device admin and moves on to step 2; step 2 closes the activity.
    @OnClick
    public void removeFromAdministrators(View view) {
        if (step == 1) {
            ValueAnimator colorAnimation = new ValueAnimator();
            // A tap while the admin is already inactive goes to the toast branch and stays on step
            // 1.
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                adminRemover.removeDeviceAdmin();
                // Fades the button from the gradient colour to gray over 300 ms; ArgbEvaluator
                // blends each colour channel separately, so the midpoints are real colours rather
                // than averages of packed ints.
                colorAnimation.setIntValues(ContextCompat.getColor(getContext(), R.color.colorAllButtonsGradientUp),
                        ContextCompat.getColor(getContext(), R.color.colorGrayButton));
                colorAnimation.setEvaluator(new ArgbEvaluator());
                colorAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Navigation waits for the animation to end, and isAdded skips it if the
                        // fragment was detached during those 300 ms, when getActivity would be
                        // null.
                        if (isAdded()) {
                            ((MainActivity) getActivity()).getNavigator().pushWithTransition(UninstallFragment.newInstance(2));
                        }
                    }
                });
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // onDestroyView may have cleared the binding while the animator is still
                        // running, leaving removeFromAdmin null.
                        if (removeFromAdmin != null) {
                            removeFromAdmin.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    }
                });
                colorAnimation.setDuration(300);
                colorAnimation.start();
            } else {
                // Shows the app name with the not-admin message, and briefly flashes the button
                // from a brighter gray back to gray without leaving step 1.
                Toast.makeText(getActivity(), getString(R.string.app_name) + getString(R.string.not_ndevice_admin), Toast.LENGTH_LONG).show();
                colorAnimation.setIntValues(ContextCompat.getColor(getContext(), R.color.colorGrayButtonBrighter),
                        ContextCompat.getColor(getContext(), R.color.colorGrayButton));
                colorAnimation.setEvaluator(new ArgbEvaluator());
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        if (removeFromAdmin != null) {
                            removeFromAdmin.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    }
                });
                colorAnimation.setDuration(300);
                colorAnimation.start();
            }
        } else {
            // Any step other than 1 ends the hosting activity.
            getActivity().finish();
        }
    }

    /**
     * Hides only the banner; an interstitial that is loading or shown is left alone.
     */
    public void hideAd() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }
}
