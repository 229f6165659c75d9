/*
 * Pairs a fixed item with a mutable selected flag that only the navigation package changes,
 * through NavigationMenuAdapter.setSelectedItem.
 */
package veltafen.blocker.navigation;

/**
 * A drawer item as the list shows it, with whether it is the selected one.
 */
public class NavigationMenuRow {

    private final NavigationMenuItem item;
    private boolean selected;

    public NavigationMenuRow(NavigationMenuItem item) {
        this.item = item;
    }

    public NavigationMenuItem getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
