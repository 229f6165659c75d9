/*
 * Immutable pair of an sku and its auto-renewing flag; toString gives, for example,
 * "monthly_subscription (auto-renewing)".
 */
package veltafen.blocker.inappbilling;

/**
 * A subscription the user owns.
 */
public class BillingPurchase {

    private final String sku;
    private final boolean autoRenewing;

    public BillingPurchase(String sku, boolean autoRenewing) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return sku + (autoRenewing ? " (auto-renewing)" : "");
    }
}
