/*
 * Hosts the single-activity UI: a navigation drawer of menu items, a toolbar, and a content frame
 * whose fragments FragmentNavigator swaps. onCreate binds the views, builds the drawer and
 * attaches the navigator, and on a fresh start begins in-app billing setup. Billing setup, the
 * inventory query or a stored "null" marker from the last onDestroy then leads to
 * checkPermissionsAndStart, which pushes InitializeFragment once the microphone permission is
 * held. Subscription state from the billing helper goes into static fields and into the
 * state_shared_preferences store, which PSApplication reads to decide pro status. Back presses go
 * to the drawer first, then the current fragment, then the navigator.
 */
package veltafen.blocker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;

import veltafen.blocker.activation.ActivationStates;
import veltafen.blocker.dialogs.InfoDialog;
import veltafen.blocker.navigation.NavigationMenuAdapter;
import veltafen.blocker.navigation.NavigationMenuBuilder;
import veltafen.blocker.navigation.NavigationMenuItem;
import veltafen.blocker.navigation.NavigationMenuRow;
import veltafen.blocker.utils.UiUtils;
import veltafen.blocker.inappbilling.BillingPurchase;
import veltafen.blocker.inappbilling.BillingReceiver;
import veltafen.blocker.inappbilling.BillingResult;
import veltafen.blocker.inappbilling.IabHelper;
import veltafen.blocker.inappbilling.Inventory;
import veltafen.blocker.initialize.InitializeFragment;
import veltafen.blocker.main.MainFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements BillingReceiver.BillingListener {

    /**
     * Static weak handle to the navigator singleton, read by every navigation call here.
     */
    private static WeakReference<FragmentNavigator> navigatorRef;
    /**
     * Set in onResume and cleared in onPause; showBillingError drops errors that arrive while this
     * is false.
     */
    public static boolean isResumed;
    /**
     * Value of the "deeplink" intent extra, 0 when absent; set in onCreate and onNewIntent.
     */
    public static int deepLinkId = 0;

    private final String tag = getClass().getSimpleName();
    /**
     * Only the first grant result is inspected in onRequestPermissionsResult, which matches this
     * one-entry array.
     */
    String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    private NavigationMenuAdapter navigationAdapter;
    /**
     * Restored from saved state in onCreate before the drawer marks it selected; 0 on a fresh
     * start.
     */
    private int selectedMenuItem = 0;
    private Unbinder unbinder;

    /**
     * The view fields below are assigned by MainActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate and set to null by unbind in onDestroy; they are package-private so the binder can
     * assign them.
     */
    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;
    @BindView(R.id.nav_view)
    NavigationView navigationView;
    @BindView(R.id.lst_menu_items)
    ListView navigationViewList;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.contentFrame)
    FrameLayout contentFrame;


    //---------BILLING----------
    public static IabHelper billingHelper;
    /**
     * Registered only after billing setup succeeds and null otherwise, which onDestroy checks
     * before unregistering.
     */
    BillingReceiver purchaseReceiver;
    String base64PublicKey = "";
    /**
     * Updated by the inventory and purchase listeners ("" when nothing renews);
     * purchaseSubscription skips the flow when the requested type equals this value.
     */
    public static String subscriptionType = "no_subscription";
    public static boolean isAutoRenewing = false;
    /**
     * True when any owned monthly or yearly purchase passes verifyPurchase, whether or not it
     * renews.
     */
    public static boolean hasActiveSubscription = false;
    //---------BILLING----------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate:");

        // Crash reporting is started before the layout is inflated, so failures during setup are
        // covered.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        // Binding must come before setSupportActionBar and the drawer toggle, which use the bound
        // views.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        setTitle("");

        // Closing the drawer redraws the menu list so selection changes show the next time it
        // opens.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                Log.e(tag, "onDrawerClosed: ");
                if (navigationAdapter != null) {
                    navigationAdapter.notifyDataSetChanged();
                }
            }


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Log.e(tag, "onDrawerOpened: ");
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Restored before initNavigationDrawer reads it to mark the selected row.
        if (savedInstanceState != null) {
            selectedMenuItem = savedInstanceState.getInt("selectedMenuItem");
        }

        deepLinkId = getIntent().getIntExtra("deeplink", 0);
        initNavigationDrawer();

        // The navigator must be attached before anything below can push a fragment.
        navigatorRef = new WeakReference<>(FragmentNavigator.getInstance());
        navigatorRef.get().attach(this);


        //setup all the app purchases
        Log.d(tag, "Starting setup.");
        // Pro status is read from stored preferences, so on a first run the dialog appears before
        // billing has reported any subscription.
        showStartupDialog();
        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE);
        // Only a fresh launch resets issued_warning and starts billing; a recreated activity keeps
        // the static billing state.
        if (savedInstanceState == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("issued_warning", false);
            editor.commit();
            setupBilling();
        }


        // onDestroy writes the top fragment's class name here. "null" means the last activity
        // ended with no BaseFragment in the frame, so history is cleared and the start sequence
        // runs again. The default "firstStart" skips this branch and leaves starting to the
        // billing callbacks.
        String topFragmentName = preferences.getString("saved_top_fragment", "firstStart");
        if (topFragmentName.equalsIgnoreCase("null")) {
            navigatorRef.get().fragments.clear();
            checkPermissionsAndStart();
        }


    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            navigatorRef.get().handleBack();
        } else {
            // A fragment returns true to consume the press; BaseFragment's default of false sends
            // it to the navigator.
            final boolean handled = currentFragment.handleBackPress();
            if (!handled) {
                navigatorRef.get().handleBack();
            }
        }

    }

    /**
     * Builds the menu from NavigationMenuBuilder and marks the remembered item; it runs again
     * after a subscription purchase.
     */
    private void initNavigationDrawer() {
        navigationAdapter = new NavigationMenuAdapter(PSApplication.getAppContext(), new NavigationMenuBuilder(this).build());
        navigationViewList.setAdapter(navigationAdapter);
        navigationViewList.setOnItemClickListener(itemClickListener);

        Log.i(tag, "initNavigationDrawerMenu: " + selectedMenuItem);
        setNavigationSelectedItem(selectedMenuItem);

    }


    /**
     * An item with a fragment class pushes a new fragment that carries the item's tag in its
     * arguments, then trims history so only the root and the new screen remain. An action item
     * runs its action and closes the drawer only when the action returns true.
     */
    private void activateItem(NavigationMenuItem item, int position) {
        if (item.fragmentClass != null) {
            Log.i(tag, "activateItem: " + position);
            BaseFragment fragment = item.createFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("tag", item.tag);
            fragment.setArguments(bundle);

            navigatorRef.get().pushWithTransition(fragment);

            closeDrawerAndTrimStack();

        } else if (item.action != null) {
            if (item.action.perform(this)) {
                closeDrawerAndTrimStack();
            }
        }

    }

    public void setNavigationSelectedItem(int itemNumber) {
        Log.e(tag, "setNavigationSelectedItem: " + itemNumber);
        navigationAdapter.setSelectedItem(itemNumber);

    }


    /**
     * Header clicks are ignored; tapping the row already selected just closes the drawer instead
     * of pushing the same screen again.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            NavigationMenuRow row = navigationAdapter.getRow(position);
            NavigationMenuItem item = row.getItem();

            if (!item.isHeader && !row.isSelected()) {
                activateItem(item, position);
            } else if (!item.isHeader && row.isSelected()) {
                closeNavigationDrawer();
            }
        }
    };


    /**
     * Returns true only when the drawer was open and a close was requested.
     */
    public boolean closeNavigationDrawer() {
        boolean closed = false;
        if (drawer != null && drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawer(navigationView);
            closed = true;
        }
        return closed;
    }


    /**
     * Trimming runs after the push, so the new screen is the last entry and survives.
     */
    public void closeDrawerAndTrimStack() {
        navigatorRef.get().trimStack();
        drawer.closeDrawer(navigationView);
    }


    public ViewGroup getContentFrame() {
        return contentFrame;
    }

    public FragmentNavigator getNavigator() {
        return navigatorRef.get();
    }


    /**
     * Asks the FragmentManager which fragment holds the content frame, independent of the
     * navigator's list; returns null before views are bound or when the fragment is not a
     * BaseFragment.
     */
    public BaseFragment getCurrentFragment() {
        if (contentFrame != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
            if (fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }


    /**
     * Wrapping the base context lets Calligraphy apply the default font set up in PSApplication.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Below API 23 permissions come at install time, so the start screen is pushed at once.
     * Otherwise a missing permission starts a request with code 1, whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissionsAndStart() {
        Log.i(tag, "prepareAndStart: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, requiredPermissions)) {
                ActivityCompat.requestPermissions(this, requiredPermissions, 1);
            } else {
                navigatorRef.get().push(InitializeFragment.newInstance());
            }
        } else {
            navigatorRef.get().push(InitializeFragment.newInstance());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result array, as from a cancelled request, finishes the activity;
        // the request code is not checked.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            navigatorRef.get().push(InitializeFragment.newInstance());
        } else {
            finish();
        }
    }


    /**
     * Returns true below API 23 or for a null context or array; otherwise returns false at the
     * first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;

    }


    public void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }


    public void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }


    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        Log.i(tag, "onDestroy:");
        // Saves the simple class name of the fragment in the frame, or "null", under
        // saved_top_fragment for the next onCreate; then unbinds the views, detaches the
        // navigator, unregisters the receiver and disposes the shared billing helper.
        if (getCurrentFragment() != null) {
            Log.i(tag, "onDestroy: current fragment : " + getCurrentFragment().getClass().getSimpleName());
        } else {
            Log.i(tag, "onDestroy: current fragment : null");
        }
        SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
        if (getCurrentFragment() != null) {
            editor.putString("saved_top_fragment", getCurrentFragment().getClass().getSimpleName());
        } else {
            editor.putString("saved_top_fragment", "null");
        }
        editor.commit();

        unbinder.unbind();
        // attach(null) wraps null, so the navigator's get() checks fail and later calls return
        // early.
        navigatorRef.get().attach(null);


        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }
        Log.d(tag, "Destroying helper.");
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
                // Nulling the static helper lets pending inventory and purchase callbacks see it
                // is gone and return.
                billingHelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (navigationAdapter != null) {
            outState.putInt("selectedMenuItem", navigationAdapter.getSelectedItem());
        }
    }


    /**
     * Billing results go to the helper first. Otherwise request code 1 with RESULT_OK stores the
     * returned Uri string as selected_document_tree, which needs data to be non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it here

            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
                    editor.putString("selected_document_tree", data.getData().toString());
                    editor.commit();
                }
            }
        } else {
            Log.d(tag, "onActivityResult handled by IABUtil.");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only an intent without a deeplink extra resets navigation. If initialization has finished
     * and the visible toolbar shows the main UI, history is cleared and a fresh MainFragment with
     * tag 0 is pushed, with the drawer unlocked. Otherwise InitializeFragment replaces the top
     * history entry.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        Log.e(tag, "onNewIntent: " + getIntent().getIntExtra("deeplink", 0));
        deepLinkId = getIntent().getIntExtra("deeplink", 0);

        if (deepLinkId == 0) {
            if (InitializeFragment.initialized && getCurrentFragment() != null && toolbar.getVisibility() == View.VISIBLE) {
                BaseFragment baseFragment = MainFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("tag", 0);
                baseFragment.setArguments(bundle);
                getNavigator().fragments.clear();
                getNavigator().push(baseFragment);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                getNavigator().show(InitializeFragment.newInstance(), "InitializeFragment", true, 0, 0);
            }
        }

    }


    /**
     * Rebuilds the menu after the activation state changes; the click listener set earlier stays,
     * but the selected item is not marked again.
     */
    public void refreshNavigationAdapter() {
        Log.e(tag, "refreshNavigationAdapter: ");
        navigationAdapter = new NavigationMenuAdapter(PSApplication.getAppContext(), new NavigationMenuBuilder(this).build());
        navigationViewList.setAdapter(navigationAdapter);
    }


    /**
     * InfoDialog appears only when the stored option is free or basic.
     */
    public void showStartupDialog() {
        boolean isAppPro = PSApplication.isProActive();


        if (!isAppPro) {
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.show();
        }

    }


    public DrawerLayout getDrawer() {
        return drawer;
    }


    public AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .build();
    }


    //billing
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------------Start Billing---------------------------------------------------------------------------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//


    private void setupBilling() {
        base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";
        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(this, base64PublicKey);
        billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showBillingError("Problem setting up in-app billing: " + result);
                    checkPermissionsAndStart();

                } else {
                    if (billingHelper == null) {
                        checkPermissionsAndStart();
                    } else {
                        purchaseReceiver = new BillingReceiver(MainActivity.this);
                        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        registerReceiver(purchaseReceiver, filter);

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(tag, "Setup successful. Querying inventory.");
                        try {
                            billingHelper.queryInventoryAsync(inventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            showBillingError("Error querying inventory. Another async operation in progress.");
                        }
                    }

                }
            }
        });

    }


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {


        // subscriptionType and isAutoRenewing come only from auto-renewing purchases, with monthly
        // checked first. hasActiveSubscription counts any owned purchase that passes
        // verifyPurchase. E.g. a non-renewing yearly purchase still in inventory gives type "" but
        // an active subscription.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {


            Log.d(tag, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                // Returns before any state change when onDestroy has disposed the helper.
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                showBillingError("Failed to query inventory: " + result);
                // A failed query returns here, before checkPermissionsAndStart.
                return;
            }


            // Check for subscriptions delivery -- if we own any, we set the variables accordingly.
            BillingPurchase monthlyPurchase = inventory.getPurchase("monthly_subscription");
            BillingPurchase yearlyPurchase = inventory.getPurchase("yearly_subscription");

            if (monthlyPurchase != null && monthlyPurchase.isAutoRenewing()) {
                subscriptionType = "monthly_subscription";
                isAutoRenewing = true;
            } else if (yearlyPurchase != null && yearlyPurchase.isAutoRenewing()) {
                subscriptionType = "yearly_subscription";
                isAutoRenewing = true;
            } else {
                subscriptionType = "";
                isAutoRenewing = false;
            }
            boolean hasActiveMonthly = monthlyPurchase != null && verifyPurchase(monthlyPurchase);
            boolean hasActiveYearly = yearlyPurchase != null && verifyPurchase(yearlyPurchase);
            hasActiveSubscription = hasActiveMonthly || hasActiveYearly;
            Log.d(tag, "User " + (hasActiveSubscription ? "HAS" : "DOES NOT HAVE") + " active subscription.");

            if (hasActiveSubscription) {
                ActivationStates states = new ActivationStates();
                // saveActiveOption leaves an already stored subscription option alone, so repeated
                // queries do not rewrite it.
                states.setOption(ActivationStates.OPTION_SUBSCRIPTION);

                PSApplication.saveActiveOption(states);


            } else {
                // With no subscription, the stored option is set to free, replacing any other
                // stored option. Ads are switched on and the menu is rebuilt.
                SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
                editor.putInt("current_active_option", ActivationStates.OPTION_FREE);
                editor.commit();
                AdConfig.AdFlags.showAds = true;
                refreshNavigationAdapter();
            }
            // Reached after both branches, so each successful query also runs the start sequence.
            checkPermissionsAndStart();

            Log.d(tag, "Query inventory was successful.");

        }
    };


    // Callback for when a purchase is finished
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
            Log.d(tag, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                return;
            }

            if (!verifyPurchase(purchase)) {
                showBillingError(getString(R.string.error_authentication));
                return;
            }
            Log.d(tag, "Purchase successful.");


            if (purchase.getSku().equals("monthly_subscription") || purchase.getSku().equals("yearly_subscription")) {
                // bought the subscription

                Log.d(tag, "subscription purchased.");
                showAlertDialog(getString(R.string.thank_you_for_subscription));
                hasActiveSubscription = true;
                isAutoRenewing = purchase.isAutoRenewing();
                subscriptionType = purchase.getSku();
                SharedPreferences.Editor editor = getSharedPreferences("state_shared_preferences", MODE_PRIVATE).edit();
                editor.putInt("current_active_option", ActivationStates.OPTION_SUBSCRIPTION);

                initNavigationDrawer();


                editor.commit();


                // Rebuilt after the commit, so the menu is built once the subscription option is
                // stored.
                refreshNavigationAdapter();
                UiUtils.refreshFragment(getCurrentFragment());

                AdConfig.AdFlags.showAds = false;

            }
        }
    };


    // No verification is done; every purchase is accepted.
    boolean verifyPurchase(BillingPurchase purchase) {
        return true;
    }


    /**
     * Errors are dropped, without logging, while the activity is paused.
     */
    void showBillingError(String error) {
        if (isResumed) {
            Log.e(tag, "**** IAB Error: " + error);
            showAlertDialog("Error: " + error);
        }
    }


    /**
     * The OK button has no listener, so tapping it only dismisses the dialog.
     */
    void showAlertDialog(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(tag, "Showing alert dialog: " + message);
        bld.create().show();
    }


    //callback method
    @Override
    public void onReceived() {
        Log.d(tag, "Received broadcast notification. Querying inventory.");
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showBillingError("Error querying inventory. Another async operation in progress.");
        }
    }


    /**
     * Does nothing without a helper. It shows an error when subscriptions are unsupported and a
     * toast when a code activation is stored. It launches the flow only when type differs from the
     * current subscriptionType. The result comes back through onActivityResult to the helper and
     * then to purchaseListener.
     */
    public void purchaseSubscription(String type) {

        if (billingHelper != null) {
            if (!billingHelper.subscriptionsSupported()) {
                showBillingError(getString(R.string.no_subscriptions));
            } else if (getSharedPreferences("state_shared_preferences", MODE_PRIVATE).getInt("current_active_option", ActivationStates.OPTION_FREE) == ActivationStates.OPTION_CODE) {
                Toast.makeText(this, R.string.code_already_Activated, Toast.LENGTH_SHORT).show();
            } else {
                if (!TextUtils.equals(subscriptionType, type)) {
                    try {
                        billingHelper.launchSubscriptionPurchaseFlow(this, type, 10001, purchaseListener, "");
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------------End Billing-----------------------------------------------------------------------------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//


}
