package veltafen.blocker.devicemanager;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator. Its policy (res/xml/device_admin.xml) allows disabling the
 * camera, which HardwareBlocker does while the user keeps it active.
 */
public class PrivacyAdminReceiver extends DeviceAdminReceiver {
}
