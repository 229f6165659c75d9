/*
 * Ignores the broadcast's intent and extras and only signals the listener, which has to find out
 * for itself what changed.
 */
package veltafen.blocker.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store says the purchases changed (PURCHASES_UPDATED).
 */
public class BillingReceiver extends BroadcastReceiver {

    private final BillingListener listener;

    public BillingReceiver(BillingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onReceived();
    }

    public interface BillingListener {
        void onReceived();
    }
}
