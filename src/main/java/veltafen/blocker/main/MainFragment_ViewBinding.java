/*
 * Fills MainFragment's mAdView, mainButton and buttonText from the views with ids adView,
 * main_button and button_text, and fails at construction if any is missing or has the wrong type.
 * unbind nulls all three fields and drops the target, so a second call throws
 * IllegalStateException and it must run once per bind.
 */
package veltafen.blocker.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

import veltafen.blocker.R;

public class MainFragment_ViewBinding<T extends MainFragment> implements Unbinder {
    protected T target;

    public MainFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
        target.mainButton = Utils.findRequiredViewAsType(source, R.id.main_button, "field 'mainButton'", FrameLayout.class);
        target.buttonText = Utils.findRequiredViewAsType(source, R.id.button_text, "field 'buttonText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.mAdView = null;
        target.mainButton = null;
        target.buttonText = null;
        this.target = null;
    }
}
