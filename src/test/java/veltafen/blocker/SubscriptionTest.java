/*
 * Drives the app under Robolectric through its subscription flow, with the stub billing service
 * deciding whether the monthly subscription counts as paid. Each test starts the activity through
 * the AppRunner rule and marks the sku paid before or after that start. It then checks the stored
 * active option, the ad flag and banner, the drawer's row count, and the latest dialog or toast.
 * The paid set is static and shared by every test, and whether setPaid comes before or after start
 * decides whether the start itself or a later tap or broadcast meets the payment.
 */
package veltafen.blocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import veltafen.blocker.activation.ActivationStates;
import veltafen.blocker.inappbilling.BillingResult;
import veltafen.blocker.inappbilling.IabHelper;
import veltafen.blocker.inappbilling.Inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Subscriptions through the drawer, billing and the store, and the start's InfoDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private static final String MONTHLY = "monthly_subscription";
    /**
     * The free drawer has 6 rows, with the monthly subscription at index 4 and the yearly one at
     * 5.
     */
    private static final int MONTHLY_ROW = 4;

    @Rule
    public final AppRunner runner = new AppRunner();

    @After
    public void nothingPaid() {
        // The stub keeps paid skus in a static set that outlives a test, so without this a paid
        // test would make the next one start as a subscriber.
        StoreBillingService.setPaid(MONTHLY, false);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the text of the standard message view of the most recent dialog, or null when no
        // dialog has been recorded.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private int activeOption() {
        return runner.prefs().getInt("current_active_option", -1);
    }

    private boolean adShown() {
        return runner.activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void freeUserSeesAdsAndAnUnpaidPurchaseChangesNothing() {
        runner.start();
        assertEquals(runner.app.getString(R.string.info_dialog_text), latestDialogMessage());
        assertEquals(ActivationStates.OPTION_FREE, activeOption());
        assertTrue(AdConfig.AdFlags.showAds);
        assertTrue(adShown());
        assertEquals(6, runner.menuAdapter().getCount());
        assertEquals(runner.app.getString(R.string.menu_monthly_subscription), runner.menuAdapter().getRow(MONTHLY_ROW).getItem().title);
        assertEquals(runner.app.getString(R.string.menu_yearly_subscription), runner.menuAdapter().getRow(5).getItem().title);

        // The sku is unpaid, so the stub answers the purchase with RESULT_USER_CANCELED, and the
        // dialog, option, ad flag and row count must all stay as they were.
        runner.tapMenuRow(MONTHLY_ROW);
        assertEquals(runner.app.getString(R.string.info_dialog_text), latestDialogMessage());
        assertEquals(ActivationStates.OPTION_FREE, activeOption());
        assertTrue(AdConfig.AdFlags.showAds);
        assertEquals(6, runner.menuAdapter().getCount());
    }

    @Test
    public void paidSubscriptionFoundAtStartMakesTheAppPro() {
        StoreBillingService.setPaid(MONTHLY, true);
        runner.start();
        assertEquals(ActivationStates.OPTION_SUBSCRIPTION, activeOption());
        assertTrue(PSApplication.isProActive());
        assertEquals(MONTHLY, MainActivity.subscriptionType);

        runner.controller.pause().stop().destroy();
        // Resetting the dialog record lets the null check below see only dialogs from the second
        // start; the sku stays in the stub's static set, so that start finds it paid again.
        ShadowDialog.reset();
        AppRunner nextStart = new AppRunner();
        nextStart.start();
        assertNull(latestDialogMessage());
        // Two rows fewer than the 6 of a free start.
        assertEquals(4, nextStart.menuAdapter().getCount());
        assertFalse(nextStart.activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void paidPurchaseThanksAndRemovesTheAds() {
        runner.start();
        // Paid only after the start, so it is the purchase made by the tap that meets the payment.
        StoreBillingService.setPaid(MONTHLY, true);

        runner.tapMenuRow(MONTHLY_ROW);
        assertEquals(runner.app.getString(R.string.thank_you_for_subscription), latestDialogMessage());
        assertEquals(ActivationStates.OPTION_SUBSCRIPTION, activeOption());
        assertFalse(AdConfig.AdFlags.showAds);
        assertFalse(adShown());
        assertEquals(4, runner.menuAdapter().getCount());
    }

    @Test
    public void codeActivationStartsNoPurchase() {
        runner.start();
        // Written after the start so that the tap sees code activation; commit writes
        // synchronously, so the value is in place before the tap.
        runner.prefs().edit().putInt("current_active_option", ActivationStates.OPTION_CODE).commit();
        StoreBillingService.setPaid(MONTHLY, true);

        runner.tapMenuRow(MONTHLY_ROW);
        assertEquals(runner.app.getString(R.string.code_already_Activated), ShadowToast.getTextOfLatestToast());
        // The info dialog from the start is still the latest one, so no purchase dialog opened
        // even though the sku is paid.
        assertEquals(runner.app.getString(R.string.info_dialog_text), latestDialogMessage());
        assertEquals(ActivationStates.OPTION_CODE, activeOption());
    }

    @Test
    public void purchasesUpdatedQueriesTheInventoryAgain() {
        runner.start();
        StoreBillingService.setPaid(MONTHLY, true);

        runner.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // The new inventory query need not finish on the test thread, so this waits for the stored
        // option to become subscription instead of checking only once.
        AppRunner.waitFor(() -> activeOption() == ActivationStates.OPTION_SUBSCRIPTION);
    }

    @Test
    public void billingHelperRunsOneOperationAtATimeAndLeavesOtherResults() throws Exception {
        runner.start();
        IabHelper.InventoryListener ignore = new IabHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            }
        };
        MainActivity.billingHelper.queryInventoryAsync(ignore);
        try {
            // The first query is still running, so this call must throw
            // IabAsyncInProgressException; reaching fail means two operations ran together.
            MainActivity.billingHelper.queryInventoryAsync(ignore);
            fail("a second query ran while the first did");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }

        // An activity result with request code 1 and a document tree URI must still be stored
        // while the billing helper has a query in progress.
        runner.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://tree/documents")));
        assertEquals("content://tree/documents", runner.prefs().getString("selected_document_tree", null));
    }
}
