/*
 * Stand-in for the Play store's in-app billing service, which cannot be had outside a phone with
 * the store. It supports billing and subscriptions, owns nothing, and answers every purchase
 * unpaid: no payment can be taken here. Only a test's own call to setPaid makes a subscription
 * paid (and so owned); no key, setting or start of the app reaches it.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StoreBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

    private StoreBillingService() {
    }

    /**
     * Whether items of itemType ("inapp" or "subs") can be bought.
     */
    public static boolean isBillingSupported(String itemType) {
        return true;
    }

    /**
     * The skus of itemType that the user owns.
     */
    public static List<String> getPurchases(String itemType) {
        synchronized (paid) {
            return new ArrayList<>(paid);
        }
    }

    /**
     * The store's answer to buying sku: RESULT_OK once it is paid, else the user left unpaid.
     */
    public static int buy(String sku, String itemType) {
        return paid.contains(sku) ? RESULT_OK : RESULT_USER_CANCELED;
    }

    /**
     * For tests only: the user has paid for sku (or no longer has).
     */
    public static void setPaid(String sku, boolean isPaid) {
        if (isPaid) {
            paid.add(sku);
        } else {
            paid.remove(sku);
        }
    }
}
