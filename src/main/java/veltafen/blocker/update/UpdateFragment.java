/*
 * Shows the installed and newest available app versions and starts an update when they differ.
 * UpdatePresenter fetches each version from the device blocker and calls back showCurrentVersion
 * or showLatestVersion, which store the value and redraw the text through refreshVersionText. The
 * instance is retained, so onResume fetches only the versions not yet known. Ads follow the
 * uninstall screen: a banner plus at most one interstitial per instance, capped by the shared
 * FragmentNavigator counter.
 */
package veltafen.blocker.update;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

import veltafen.blocker.AdConfig;
import veltafen.blocker.BaseFragment;
import veltafen.blocker.FragmentNavigator;
import veltafen.blocker.MainActivity;
import veltafen.blocker.R;
import veltafen.blocker.blocking.BlockerManager;

public class UpdateFragment extends BaseFragment implements UpdateContract.UpdateView {

    private static final String TAG = UpdateFragment.class.getSimpleName();

    InterstitialAd interstitialAd;

    private UpdatePresenter presenter;
    private String cachedVersion;
    private String currentVersion;
    private String latestVersion;
    private Date lastUpdated;
    private Unbinder unbinder;
    private boolean adShown = false;

    @BindView(R.id.adViewUpdate)
    AdView mAdView;
    @BindView(R.id.text_first_line_2)
    TextView currentAppVersion;
    @BindView(R.id.text_second_line_2)
    TextView appUpdateStatus;
    @BindView(R.id.button_update_app)
    TextView appUpdateButton;
    @BindView(R.id.progress_bar_2)
    ProgressBar progress2;

    public UpdateFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // The presenter is rebuilt each time the view is created and holds this fragment as its
        // view, so callbacks reach the retained instance.
        presenter = new UpdatePresenter(BlockerManager.getDeviceBlocker(), this);

        if (AdConfig.AdFlags.showAds) {
            mAdView.loadAd(((MainActivity) getActivity()).createAdRequest());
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
        ((MainActivity) getActivity()).setNavigationSelectedItem(2);
        // Null means the version has not arrived yet; values received before a configuration
        // change are kept and not requested again.
        if (currentVersion == null) {
            presenter.fetchCurrentVersion();
        }

        if (latestVersion == null) {
            presenter.fetchLatestVersion();
        }

        // Runs before any callback has arrived, so the first line shows the label alone until the
        // current version arrives.
        refreshVersionText();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void showProgress(int buttonID) {
        // buttonID is ignored, so every caller shares the one progress bar; the null check covers
        // callbacks that arrive after the views are unbound.
        if (progress2 != null) {
            progress2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress(int buttonID) {
        if (progress2 != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so nearby views do
            // not shift.
            progress2.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick
    public void updateApp(View button) {
        // Taps do nothing until both versions have arrived; the comparison is plain string
        // equality, so "1.2" against "1.3" asks the presenter to update.
        if ((currentVersion != null) && (latestVersion != null)) {
            if (currentVersion.equals(latestVersion)) {
                    Toast.makeText(getActivity(), R.string.latest_version_already_installed, Toast.LENGTH_SHORT).show();
            } else {
                presenter.triggerUpdate();
            }
        }
    }

    @Override
    public void showLatestVersion(String version) {
        latestVersion = version;
        refreshVersionText();
    }

    @Override
    public void showCurrentVersion(String version) {
        currentVersion = version;
        refreshVersionText();
    }

    private void refreshVersionText() {
        try {

            // Nulls become empty strings so the first line can be built before the versions
            // arrive.
            String version = currentVersion == null ? "" : currentVersion;
            String cachedVersionText = cachedVersion == null ? "" : cachedVersion;
            String versionTagLabel = getString(R.string.definition_version);
            String versionTagLastUpdated = getString(R.string.definition_last_update);

            String subtext = getLastUpdateText();

            String line1String = getString(R.string.shield_version_text) + version;

            Spannable line1Text = new SpannableString(line1String);
            // Colours the text from the first occurrence of the version to the end of the line;
            // with a label "Version " and version "2.1", only "2.1" is accented.
            line1Text.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent)),
                    line1String.indexOf(version), line1String.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            currentAppVersion.setText(line1Text);
            // The status line changes only once both versions are known; until then it keeps
            // whatever text it already shows.
            if ((latestVersion != null) && (currentVersion != null)) {
                if (latestVersion.equals(currentVersion)) {
                    appUpdateStatus.setText(R.string.update_status_installed);
                } else {
                    appUpdateStatus.setText(R.string.update_status_not_installed);
                }
            }
        } catch (Exception e) {
            // Any exception, such as from getString when the fragment is not attached, is printed
            // instead of propagating to the caller.
            e.printStackTrace();
        }
    }

    private String getLastUpdateText() {

        Date today = new Date();

        String output = getString(R.string.update_unknown);
        if (lastUpdated == null) {
            return output;
        }
        // Whole days since lastUpdated, cut down by long division: a gap of 90,000,000 ms gives
        // 90,000 s, 1,500 min, 25 h and 1 day, while a 23-hour gap gives 0.
        long days = (today.getTime() - lastUpdated.getTime()) / 1000 / 60 / 60 / 24;
        // A count of zero, or a negative one from a future lastUpdated, falls into the today
        // branch.
        if (days > 0) {
            output = days + getString(R.string.days_suffix);
        } else {
            output = getString(R.string.today);
        }
        return output;
    }

    public void hideAd() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }
}
