/*
 * Binds UpdateFragment's annotated views and its updateApp click handler to the inflated layout,
 * and clears them again in unbind. Each required view is found by id and has its type checked
 * before it is assigned. The update button is also kept in a field because unbind must remove its
 * click listener; after unbind all five of the fragment's view fields are null.
 */
package veltafen.blocker.update;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

import veltafen.blocker.R;

public class UpdateFragment_ViewBinding<T extends UpdateFragment> implements Unbinder {
    protected T target;

    private View updateAppView;

    public UpdateFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.mAdView = Utils.findRequiredViewAsType(source, R.id.adViewUpdate, "field 'mAdView'", AdView.class);
        target.currentAppVersion = Utils.findRequiredViewAsType(source, R.id.text_first_line_2, "field 'currentAppVersion'", TextView.class);
        target.appUpdateStatus = Utils.findRequiredViewAsType(source, R.id.text_second_line_2, "field 'appUpdateStatus'", TextView.class);
        view = Utils.findRequiredView(source, R.id.button_update_app, "field 'appUpdateButton' and method 'updateApp'");
        target.appUpdateButton = Utils.castView(view, R.id.button_update_app,
                "field 'appUpdateButton'", TextView.class);
        updateAppView = view;
        // The debouncing listener ignores rapid repeat clicks, so a double tap makes a single
        // updateApp call and at most one update request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.updateApp(p0);
            }
        });
        target.progress2 = Utils.findRequiredViewAsType(source, R.id.progress_bar_2, "field 'progress2'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Calling unbind a second time throws instead of doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mAdView = null;
        target.currentAppVersion = null;
        target.appUpdateStatus = null;
        target.appUpdateButton = null;
        target.progress2 = null;

        updateAppView.setOnClickListener(null);
        updateAppView = null;

        this.target = null;
    }
}
