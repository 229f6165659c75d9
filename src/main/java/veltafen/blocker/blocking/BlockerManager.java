/*
 * Creates a ServiceDeviceBlocker on the first request and returns that same instance to every
 * later caller.
 */
package veltafen.blocker.blocking;

/**
 * Hands out the one DeviceBlocker of the app.
 */
public class BlockerManager {

    private static DeviceBlocker deviceBlocker;

    public static DeviceBlocker getDeviceBlocker() {
        if (deviceBlocker == null) {
            deviceBlocker = new ServiceDeviceBlocker();
        }
        return deviceBlocker;
    }
}
