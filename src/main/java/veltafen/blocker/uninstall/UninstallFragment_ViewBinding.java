/*
 * Connects UninstallFragment's annotated fields and its click handler to views in the inflated
 * layout, and undoes that in unbind. The constructor looks up each view by id, checks its type and
 * assigns it to the fragment. The clickable view is also kept here so that unbind can remove its
 * listener, after which the fragment's view fields are null.
 */
package veltafen.blocker.uninstall;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

import veltafen.blocker.R;

public class UninstallFragment_ViewBinding<T extends UninstallFragment> implements Unbinder {
    protected T target;

    private View removeFromAdminView;

    public UninstallFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.mAdView = Utils.findRequiredViewAsType(source, R.id.adViewUninstall, "field 'mAdView'", AdView.class);
        target.stepTextView = Utils.findRequiredViewAsType(source, R.id.step, "field 'stepTextView'", TextView.class);
        target.uninstallTextView = Utils.findRequiredViewAsType(source, R.id.uninstall_text_view, "field 'uninstallTextView'", TextView.class);
        // A single lookup serves both the field and the click handler; the description string goes
        // into the error raised when the id is missing.
        view = Utils.findRequiredView(source, R.id.remove_from_administrators, "field 'removeFromAdmin' and method 'removeFromAdministrators'");
        target.removeFromAdmin = Utils.castView(view, R.id.remove_from_administrators,
                "field 'removeFromAdmin'", TextView.class);
        removeFromAdminView = view;
        // ButterKnife's debouncing listener ignores rapid repeat clicks, so a quick double tap
        // calls removeFromAdministrators once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.removeFromAdministrators(p0);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Calling unbind a second time throws instead of doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mAdView = null;
        target.stepTextView = null;
        target.uninstallTextView = null;
        target.removeFromAdmin = null;

        removeFromAdminView.setOnClickListener(null);
        removeFromAdminView = null;

        this.target = null;
    }
}
