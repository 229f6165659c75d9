/*
 * Provides the home screen: one button toggles camera and microphone blocking, and AdConfig
 * decides whether the ad banner is loaded or hidden. The button's state is held twice, in the
 * label text (block or unblock) and in the TransitionDrawable background. onResume rebuilds both
 * from flags in state_shared_preferences, and a later tap reads the label. A tap runs
 * onMainButtonClicked 300 ms after ACTION_UP; it needs a selected device and an active device
 * admin, then writes per-device flags and has MainPresenter switch DeviceBlocker. While the
 * fragment is resumed, an AppInstalledService destroy listener resets the button to block.
 */
package veltafen.blocker.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdView;

import veltafen.blocker.AdConfig;
import veltafen.blocker.BaseFragment;
import veltafen.blocker.MainActivity;
import veltafen.blocker.PSApplication;
import veltafen.blocker.R;
import veltafen.blocker.devicemanager.PrivacyAdminReceiver;
import veltafen.blocker.realtime.AppInstalledService;
import veltafen.blocker.utils.ProtectedAppsHelper;

public class MainFragment extends BaseFragment implements MainContract.MainView {

    private static final String TAG = MainFragment.class.getSimpleName();

    public Unbinder unbinder;
    private MainPresenter presenter;

    // UI elements
    @BindView(R.id.adView)
    AdView mAdView;
    @BindView(R.id.main_button)
    FrameLayout mainButton;
    @BindView(R.id.button_text)
    TextView buttonText;

    /**
     * Prevents stacking admin dialogs on repeated taps; set when one is shown and cleared by its
     * dismiss or cancel listener.
     */
    private boolean dialogShowing = false;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance and its fields across activity recreation; views are still rebuilt
        // through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Binding must come before the ad and touch setup below, which use the bound views.
        unbinder = ButterKnife.bind(this, view);
        presenter = new MainPresenter(this);
        // With ads off the banner is removed from layout rather than loaded.
        if (AdConfig.AdFlags.showAds) {
            mAdView.loadAd(((MainActivity)getActivity()).createAdRequest());
        } else {
            mAdView.setVisibility(View.GONE);
        }
        // The listener returns true for every event, consuming the whole gesture, so the button
        // gets no ordinary click; any ACTION_UP is the only path to onMainButtonClicked.
        mainButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "onTouch: ACTION_DOWN");
                    // Starts a visual preview of the toggle: with label block the background fades
                    // toward its second layer, otherwise back to its first, both over 300 ms. The
                    // state itself does not change yet.
                    TransitionDrawable background = (TransitionDrawable) mainButton.getBackground();
                    background.setCrossFadeEnabled(true);
                    if (buttonText.getText().equals(getString(R.string.block))) {
                        background.startTransition(300);
                    } else background.reverseTransition(300);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.e(TAG, "onTouch: ACTION_UP");
                    // new Handler() binds to the thread delivering touch events, the main thread,
                    // so the delayed click runs on the same thread as the views.
                    Handler h = new Handler();
                    // 300 ms matches the fade started on ACTION_DOWN, so the click logic runs
                    // after the animation finishes, unless the user has left the screen by then.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                onMainButtonClicked();
                            }
                        }
                    }, 300);
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        // Pairs with registerDestroyListener in onResume, so this fragment's listener is installed
        // only while it is resumed.
        unregisterDestroyListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds label and background from stored flags, which also resets a background left
        // faded by a touch preview, such as after the admin dialog's activate button.
        updateButtonState();
        registerDestroyListener();
        ((MainActivity)getActivity()).setNavigationSelectedItem(0);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        // The ad is destroyed before unbind because unbinding sets mAdView to null.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Shows unblock when any of cam_block_enabled, mic_block_enabled or active_protection is true,
     * each defaulting to false. resetTransition shows the first background layer at once and
     * startTransition(0) jumps straight to the second, so no animation plays here.
     */
    private void updateButtonState() {
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);

        boolean camBlocked = prefs.getBoolean("cam_block_enabled", false);
        boolean micBlocked = prefs.getBoolean("mic_block_enabled", false);
        boolean protectionEnabled = prefs.getBoolean("active_protection", false);

        if (!camBlocked && !micBlocked && !protectionEnabled) {
            Log.e(TAG, "checkStateAndSet: none blocked");
            TransitionDrawable background = (TransitionDrawable) mainButton.getBackground();
            background.resetTransition();
            buttonText.setText(getString(R.string.block));
        } else {
            Log.e(TAG, "checkStateAndSet: camBlocked or micBlocked");
            TransitionDrawable background = (TransitionDrawable) mainButton.getBackground();
            background.startTransition(0);
            buttonText.setText(getString(R.string.unblock));
        }
    }

    /**
     * Called when dispatching a touch on the main button
     */
    public void onMainButtonClicked() {
        // check for active admin and request if required
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // should_block_cam and should_block_mic select which devices the toggle affects; both
        // default to true, so with nothing stored both are blocked.
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);

        boolean shouldBlockCam = prefs.getBoolean("should_block_cam", true);
        boolean shouldBlockMic = prefs.getBoolean("should_block_mic", true);

        // The checks run in order: nothing selected gives a toast, then a missing device admin
        // opens the dialog, and only then does the toggle happen. In the first two cases the label
        // is untouched.
        if (!shouldBlockCam && !shouldBlockMic) {
            Toast.makeText(getActivity(), getString(R.string.please_select_what_to_block), Toast.LENGTH_SHORT).show();

        } else if (!devicePolicyManager.isAdminActive(getAdminComponent())) {
            showAdminDialog();
        } else {
            // The label is the state read here: block means currently unblocked, so this branch
            // turns protection on.
            if (buttonText.getText().equals(getString(R.string.block))) {

                if (getContext() != null) {
                    // Shown before blocking starts, and skipped when the fragment has no context.
                    ProtectedAppsHelper.showProtectedAppsPrompt(getContext());
                }

                Log.e(TAG, "mainButtonClicked: setting text to UNBLOCK");
                buttonText.setText(R.string.unblock);
                // Only selected devices are switched on, but the unblock branch below turns both
                // off, so a device deselected after blocking is still released.
                if (shouldBlockCam) {
                    setCameraBlocked(true);
                }
                if (shouldBlockMic) {
                    setMicBlocked(true);
                }
                // The per-device flags are written first; the presenter then switches the
                // DeviceBlocker itself.
                presenter.setProtectionEnabled(true);

            } else {
                Log.e(TAG, "mainButtonClicked: setting text to BLOCK");
                buttonText.setText(R.string.block);
                setCameraBlocked(false);
                setMicBlocked(false);
                presenter.setProtectionEnabled(false);
            }
        }
    }

    private void registerDestroyListener() {
        AppInstalledService.setDestroyListener(new AppInstalledService.DestroyListener() {
            @Override
            public void onDestroyed() {
                // Runs only when the label is not block, compared ignoring case.
                // startTransition(0) snaps to the second layer, so the 300 ms reverse fade starts
                // from the blocked look whatever state the background was in.
                if (!buttonText.getText().toString().equalsIgnoreCase(getString(R.string.block))) {
                    Log.e(TAG, "onServiceStopped: listener called");

                    TransitionDrawable background = (TransitionDrawable) mainButton.getBackground();
                    background.startTransition(0); // no delay
                    background.reverseTransition(300);
                    buttonText.setText(R.string.block);
                }
            }
        });
    }

    private void unregisterDestroyListener() {
        // Passing null clears the listener set in registerDestroyListener.
        AppInstalledService.setDestroyListener(null);
    }

    private ComponentName getAdminComponent() {
        // Names PrivacyAdminReceiver as the device-admin component, for both the isAdminActive
        // checks and the activation request.
        return new ComponentName(PSApplication.getAppContext(), PrivacyAdminReceiver.class);
    }

    private void showMicWarning() {
        // One editor is captured and reused by the checkbox listener, which stores
        // skip_mic_warning on every toggle, before OK is pressed, with apply writing in the
        // background.
        final SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE).edit();

        AppCompatCheckBox cbOption = new AppCompatCheckBox(getContext());
        cbOption.setText(getString(R.string.dont_show_again));
        cbOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Save state to preferences
                editor.putBoolean("skip_mic_warning", isChecked);
                editor.apply();
            }
        });

        // The dialog can't be dismissed by back or outside touches, so OK is the only exit. OK
        // shows the same enabled toast that setMicBlocked shows when the warning is skipped.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.HuaweiAlertDialog)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.warning)
                .setMessage(R.string.mic_warning_text)
                .setCancelable(false)
                .setView(cbOption)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.mic_blocker_enabled), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        builder.show();

    }

    private void showAdminDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            // Cancel reverses the background fade started on ACTION_DOWN, since no toggle
            // happened; the activate path leaves it faded until onResume calls updateButtonState.
            new AlertDialog.Builder(getContext(), R.style.HuaweiAlertDialog)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.administration)
                .setMessage(getString(R.string.app_name) + getString(R.string.needs_admin))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.activate_admin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestAdminActivation();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TransitionDrawable background = (TransitionDrawable) mainButton.getBackground();
                        background.reverseTransition(300);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Button presses dismiss the dialog, so this is where the flag is normally
                        // cleared; the cancel listener below covers a cancel.
                        dialogShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                })
                .show();
        }
    }

    private void requestAdminActivation() {
        // Opens the system screen asking the user to activate PrivacyAdminReceiver, showing the
        // explanation string there.
        Intent activateDeviceAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        activateDeviceAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent());
        activateDeviceAdmin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                PSApplication.getAppContext().getString(R.string.device_admin_activation_explanation));

        // startActivityForResult throws when the fragment is not attached, so the request is
        // dropped in that case.
        if (isAdded()) {
            startActivityForResult(activateDeviceAdmin, 21);
        }
    }

    /**
     * Only records the camera choice in cam_block_enabled and reports it; the toast follows what
     * DevicePolicyManager currently reports. For example, enabled true with the camera not yet
     * disabled shows camera_blocker_enabled, while enabled true with it already disabled shows
     * nothing.
     */
    private void setCameraBlocked(boolean enabled) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // first, if we don't have admin rights, warn the user
        if (!devicePolicyManager.isAdminActive(getAdminComponent())) {
            Toast.makeText(getActivity(), R.string.need_to_allow_permissions_first, Toast.LENGTH_LONG).show();
            // Returns before saving, so without admin rights the stored flag is left unchanged.
            return;
        }

        // save state
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cam_block_enabled", enabled);
        // commit writes synchronously, so the flag is stored before the toast logic and any later
        // read.
        editor.commit();

        // output result
        if (devicePolicyManager.isAdminActive(getAdminComponent())
                && !devicePolicyManager.getCameraDisabled(getAdminComponent()) && enabled) {
            Toast.makeText(getActivity(), getString(R.string.camera_blocker_enabled), Toast.LENGTH_SHORT).show();
        } else if (devicePolicyManager.isAdminActive(getAdminComponent())
                && devicePolicyManager.getCameraDisabled(getAdminComponent()) && !enabled) {
            Toast.makeText(getActivity(), getString(R.string.camera_blocker_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes mic_block_enabled, then reports: enabling shows the warning dialog unless
     * skip_mic_warning is set, in which case it toasts directly. Disabling toasts only while
     * should_block_mic is true, so turning off a deselected microphone is silent.
     */
    private void setMicBlocked(boolean enabled) {
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);

        // save state
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mic_block_enabled", enabled);
        editor.commit();

        if (enabled) {
            if (!prefs.getBoolean("skip_mic_warning", false)) {
                showMicWarning();
            } else  {
                Toast.makeText(getActivity(), getString(R.string.mic_blocker_enabled), Toast.LENGTH_SHORT).show();
            }
        } else if (prefs.getBoolean("should_block_mic", true)) {
            Toast.makeText(getActivity(), getString(R.string.mic_blocker_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The null check covers calls after onDestroyView, when unbinding has cleared mAdView.
     */
    public void hideAdView() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }

}
