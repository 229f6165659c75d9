/*
 * Wires InitializeFragment's progress and message fields to the views with ids progressBar and
 * message, and fails at construction if either is missing or of the wrong type. unbind clears both
 * fields and the target, so a second call throws IllegalStateException.
 */
package veltafen.blocker.initialize;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veltafen.blocker.R;

public class InitializeFragment_ViewBinding<T extends InitializeFragment> implements Unbinder {
    protected T target;

    public InitializeFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.progress = null;
        target.message = null;

        this.target = null;
    }
}
