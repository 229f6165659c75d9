/*
 * Deactivates this app's device-admin registration for PrivacyAdminReceiver, using the application
 * context so it can be called without a fragment or activity.
 */
package veltafen.blocker.uninstall;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import veltafen.blocker.PSApplication;
import veltafen.blocker.devicemanager.PrivacyAdminReceiver;

public class DeviceAdminRemover {

    public void removeDeviceAdmin() {
        ComponentName componentName = new ComponentName(PSApplication.getAppContext(), PrivacyAdminReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) PSApplication.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An admin is removed only while it is active; when it is already inactive the method does
        // nothing.
        if (devicePolicyManager.isAdminActive(componentName)) {
            devicePolicyManager.removeActiveAdmin(componentName);
        }
    }
}
