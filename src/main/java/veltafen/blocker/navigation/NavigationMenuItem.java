/*
 * An immutable entry made only through screen or action, so exactly one of fragmentClass and
 * action is set. createFragment builds the screen's fragment by reflection.
 */
package veltafen.blocker.navigation;

import veltafen.blocker.BaseFragment;
import veltafen.blocker.MainActivity;

/**
 * One entry of the drawer: a screen to open or an action to run. A header (isHeader) does nothing
 * when tapped; the menu has none at present.
 */
public class NavigationMenuItem {

    public final String title;
    public final Class<? extends BaseFragment> fragmentClass;
    public final Action action;
    /**
     * Position the screen's fragment selects in the drawer; always -1 for action entries.
     */
    public final int tag;
    public final boolean isHeader = false;

    private NavigationMenuItem(String title, Class<? extends BaseFragment> fragmentClass, Action action, int tag) {
        this.title = title;
        this.fragmentClass = fragmentClass;
        this.action = action;
        this.tag = tag;
    }

    public static NavigationMenuItem screen(String title, Class<? extends BaseFragment> fragmentClass, int tag) {
        return new NavigationMenuItem(title, fragmentClass, null, tag);
    }

    public static NavigationMenuItem action(String title, Action action) {
        return new NavigationMenuItem(title, null, action, -1);
    }

    public BaseFragment createFragment() {
        try {
            // Needs a public no-argument constructor. Any failure, including a call on an action
            // entry where fragmentClass is null, surfaces as IllegalStateException.
            return fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + fragmentClass, e);
        }
    }

    public interface Action {
        /**
         * @return true when the drawer should close
         */
        boolean perform(MainActivity activity);
    }
}
