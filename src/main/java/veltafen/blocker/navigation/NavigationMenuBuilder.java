/*
 * Builds a new row list on each call. It holds four screen rows tagged 0 to 3 and, unless
 * PSApplication reports pro, two action rows that start a subscription purchase. Pro status is
 * read only when build runs, so a list built before a purchase keeps offering subscriptions until
 * it is built again. The subscription rows come last, so the screen rows keep their positions
 * either way.
 */
package veltafen.blocker.navigation;

import java.util.ArrayList;
import java.util.List;

import veltafen.blocker.MainActivity;
import veltafen.blocker.PSApplication;
import veltafen.blocker.R;
import veltafen.blocker.main.MainFragment;
import veltafen.blocker.settings.SettingsFragment;
import veltafen.blocker.uninstall.UninstallFragment;
import veltafen.blocker.update.UpdateFragment;

/**
 * The drawer's rows. The four screens come first, at the positions their fragments select
 * (0 main, 1 settings, 2 update, 3 uninstall); a free user also gets the subscriptions.
 */
public class NavigationMenuBuilder {

    private final MainActivity activity;

    public NavigationMenuBuilder(MainActivity activity) {
        this.activity = activity;
    }

    public List<NavigationMenuRow> build() {
        List<NavigationMenuRow> rows = new ArrayList<>();
        rows.add(new NavigationMenuRow(NavigationMenuItem.screen(activity.getString(R.string.menu_main), MainFragment.class, 0)));
        rows.add(new NavigationMenuRow(NavigationMenuItem.screen(activity.getString(R.string.menu_settings), SettingsFragment.class, 1)));
        rows.add(new NavigationMenuRow(NavigationMenuItem.screen(activity.getString(R.string.menu_update), UpdateFragment.class, 2)));
        rows.add(new NavigationMenuRow(NavigationMenuItem.screen(activity.getString(R.string.menu_uninstall), UninstallFragment.class, 3)));

        if (!PSApplication.isProActive()) {
            // The second argument is the sku passed unchanged to
            // MainActivity.purchaseSubscription.
            rows.add(new NavigationMenuRow(subscription(activity.getString(R.string.menu_monthly_subscription), "monthly_subscription")));
            rows.add(new NavigationMenuRow(subscription(activity.getString(R.string.menu_yearly_subscription), "yearly_subscription")));
        }
        return rows;
    }

    /**
     * The anonymous Action captures type, so each row carries its own sku.
     */
    private static NavigationMenuItem subscription(String title, final String type) {
        return NavigationMenuItem.action(title, new NavigationMenuItem.Action() {
            @Override
            public boolean perform(MainActivity activity) {
                activity.purchaseSubscription(type);
                // Returning true closes the drawer once the purchase has started.
                return true;
            }
        });
    }
}
