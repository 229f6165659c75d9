/*
 * Connects SettingsFragment's four view fields to the views of its inflated layout and clears them
 * again. The constructor looks up each view by ID as the declared type, failing when a view is
 * missing or of another type. unbind nulls the fields and its own target, so a second call throws
 * IllegalStateException.
 */
package veltafen.blocker.settings;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

import veltafen.blocker.R;

public class SettingsFragment_ViewBinding<T extends SettingsFragment> implements Unbinder {
  protected T target;

  public SettingsFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adViewSettings, "field 'mAdView'", AdView.class);
    target.switchCamera = Utils.findRequiredViewAsType(source, R.id.switch_camera, "field 'switchCamera'", CheckBox.class);
    target.switchMic = Utils.findRequiredViewAsType(source, R.id.switch_mic, "field 'switchMic'", CheckBox.class);
    target.switchBlockOnReboot = Utils.findRequiredViewAsType(source, R.id.switch_block_on_reboot, "field 'switchBlockOnReboot'", CheckBox.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAdView = null;
    target.switchCamera = null;
    target.switchMic = null;
    target.switchBlockOnReboot = null;

    this.target = null;
  }
}
