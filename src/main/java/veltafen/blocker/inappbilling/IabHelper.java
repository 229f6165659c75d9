/*
 * Wraps StoreBillingService in a listener API that must be used in order: startSetup first, then
 * queryInventoryAsync or launchSubscriptionPurchaseFlow, and dispose last. asyncOperation names
 * the one operation in flight; flagStartAsync rejects a second one, and flagEndAsync clears the
 * name when the result is delivered. The purchase flow sends its own result back through
 * handleActivityResult. After dispose, every public call except dispose and handleActivityResult
 * throws IllegalStateException.
 */
package veltafen.blocker.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.StoreBillingService;

import veltafen.blocker.PSApplication;

/**
 * Talks to the store's billing service: setup, the inventory of owned subscriptions and the
 * subscription purchase flow. Listeners are called on the main thread, and only one asynchronous
 * operation runs at a time.
 */
public class IabHelper {

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_SKU = "RESPONSE_SKU";

    private final Handler mainHandler = PSApplication.getMainHandler();
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean subscriptionsSupported = false;
    /**
     * Name of the operation in flight, or null when none runs; it appears in the
     * IabAsyncInProgressException message.
     */
    private String asyncOperation;

    /**
     * -1 together with a null purchaseListener means no purchase is pending; handleActivityResult
     * matches on both.
     */
    private int purchaseRequestCode = -1;
    private PurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's key from the store console; MainActivity.verifyPurchase
     *                        decides whether a purchase is accepted
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Connects to the store; the listener hears whether billing can be used.
     */
    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        // Even when called on the main thread, the listener runs later, after the current message,
        // never inside startSetup.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A dispose between posting and running drops the result without calling the
                // listener.
                if (disposed) {
                    return;
                }
                // Without in-app billing, setup stops here and setupDone stays false, so later
                // calls throw.
                if (!StoreBillingService.isBillingSupported(ITEM_TYPE_INAPP)) {
                    listener.onSetupFinished(new BillingResult(StoreBillingService.RESULT_BILLING_UNAVAILABLE,
                            "Billing is not available."));
                    return;
                }
                // Setup can succeed with subscriptions unsupported; then the inventory stays empty
                // and purchases fail at once.
                subscriptionsSupported = StoreBillingService.isBillingSupported(ITEM_TYPE_SUBS);
                setupDone = true;
                listener.onSetupFinished(new BillingResult(StoreBillingService.RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean subscriptionsSupported() {
        checkNotDisposed();
        return subscriptionsSupported;
    }

    /**
     * Asks the store, off the main thread, which subscriptions the user owns.
     *
     * @throws IabAsyncInProgressException while another operation runs
     */
    public void queryInventoryAsync(final InventoryListener listener) throws IabAsyncInProgressException {
        checkSetupDone();
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                if (subscriptionsSupported) {
                    for (String sku : StoreBillingService.getPurchases(ITEM_TYPE_SUBS)) {
                        // The store gives only sku strings here, so every owned subscription is
                        // marked auto-renewing.
                        inventory.addPurchase(new BillingPurchase(sku, true));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even after dispose, so no operation stays marked in progress.
                        flagEndAsync();
                        if (!disposed) {
                            listener.onQueryInventoryFinished(new BillingResult(StoreBillingService.RESULT_OK,
                                    "Inventory refresh successful."), inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Buys the subscription sku. The store's answer comes back as the result of requestCode, as
     * from its purchase screen, and goes to the listener through handleActivityResult.
     *
     * @throws IabAsyncInProgressException while another operation runs
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, final int requestCode,
                                               PurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone();
        flagStartAsync("launchPurchaseFlow");
        // The flag was set first, so it is cleared again before the listener hears of the failure,
        // synchronously.
        if (!subscriptionsSupported) {
            flagEndAsync();
            listener.onPurchaseFinished(new BillingResult(StoreBillingService.RESULT_BILLING_UNAVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        // Stored before buy, so the posted result below finds them.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;

        // buy runs on the calling thread. Its code becomes an activity result: RESULT_OK gives
        // Activity.RESULT_OK, and any other code gives RESULT_CANCELED.
        int response = StoreBillingService.buy(sku, ITEM_TYPE_SUBS);
        final int resultCode = response == StoreBillingService.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        final Intent data = new Intent().putExtra(RESPONSE_CODE, response).putExtra(RESPONSE_SKU, sku);
        // The listener hears the outcome after this method returns, on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Finishes the purchase flow that asked for requestCode.
     *
     * @return false for a result this helper did not ask for
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, and for results arriving after the pending
        // purchase finished or the helper was disposed.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a duplicate result returns false and the listener
        // may start a new operation.
        purchaseListener = null;
        purchaseRequestCode = -1;
        flagEndAsync();

        // Missing data, or a missing code extra, counts as RESULT_ERROR.
        int response = data == null ? StoreBillingService.RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, StoreBillingService.RESULT_ERROR);
        // Both must succeed; a cancelled result, or OK with an error code, gives a null purchase.
        if (resultCode == Activity.RESULT_OK && response == StoreBillingService.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Success"),
                    new BillingPurchase(data.getStringExtra(RESPONSE_SKU), true));
        } else {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed"), null);
        }
        return true;
    }

    /**
     * Ends the connection; no listener is called after this.
     */
    public void dispose() {
        // asyncOperation is left as it is; a pending inventory query still clears it when it
        // finishes.
        disposed = true;
        setupDone = false;
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    private void checkSetupDone() {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }
}
