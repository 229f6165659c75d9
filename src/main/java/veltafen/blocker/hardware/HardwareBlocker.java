/*
 * Keeps two static switches, cameraBlocked and micBlocking, which report the blocking actually in
 * force rather than what was asked. The microphone side owns one AudioRecord and a background
 * thread that drains it. setMicBlocked and isHeld share the class lock, so the reader thread stops
 * once recorder no longer points at its record.
 */
package veltafen.blocker.hardware;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import veltafen.blocker.PSApplication;
import veltafen.blocker.devicemanager.PrivacyAdminReceiver;

/**
 * Blocks the hardware itself. The camera is disabled through the device policy of
 * PrivacyAdminReceiver, so only while that admin is active. The microphone is held by recording
 * from it and discarding what is read, so no other app can record.
 */
public class HardwareBlocker {

    private static final String TAG = HardwareBlocker.class.getSimpleName();
    private static final int SAMPLE_RATE = 8000;

    public static boolean cameraBlocked = false;
    public static boolean micBlocking = false;

    private static AudioRecord recorder;

    public static void setCameraBlocked(boolean blocked) {
        Context context = PSApplication.getAppContext();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, PrivacyAdminReceiver.class);
        boolean adminActive = devicePolicyManager.isAdminActive(admin);
        if (adminActive) {
            devicePolicyManager.setCameraDisabled(admin, blocked);
        }
        // Stays false when the admin is inactive, even if blocking was asked, so callers can see
        // that the request had no effect.
        cameraBlocked = adminActive && blocked;
    }

    public static synchronized void setMicBlocked(boolean blocked) {
        if (blocked && recorder == null) {
            // Never below 8000 bytes, which is half a second of 16-bit mono at 8000 Hz (8000 × 2
            // bytes per second), even when the platform minimum is smaller.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
            final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A record that failed to initialize is released at once and leaves micBlocking false.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "setMicBlocked: microphone not available");
                record.release();
            } else {
                record.startRecording();
                // Set before the thread starts, so the thread's first isHeld check already
                // succeeds.
                recorder = record;
                startDiscarding(record, bufferSize);
            }
        } else if (!blocked && recorder != null) {
            // Clearing recorder makes isHeld false for the reader thread, which then exits at its
            // next check.
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        micBlocking = recorder != null;
    }

    /**
     * Reads the microphone until the recorder is released, throwing away what it hears. The short
     * pause between reads keeps the loop from spinning where read does not block.
     */
    private static void startDiscarding(final AudioRecord record, final int bufferSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // Ends when the record is no longer the held one, when read returns a negative
                // error code, or on interrupt.
                while (isHeld(record) && record.read(buffer, 0, bufferSize) >= 0) {
                    try {
                        // SAMPLE_RATE / 1000 is 8, so reads are 8 ms apart.
                        Thread.sleep(SAMPLE_RATE / 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "mic-blocker").start();
    }

    private static synchronized boolean isHeld(AudioRecord record) {
        return recorder == record;
    }
}
