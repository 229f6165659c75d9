/*
 * Wraps a store response code: only RESULT_OK counts as success, so every other code, unknown ones
 * included, is a failure. toString gives the message followed by " (response: N)".
 */
package veltafen.blocker.inappbilling;

import com.android.vending.billing.StoreBillingService;

/**
 * The outcome of a billing operation: the store's response code and a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == StoreBillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
