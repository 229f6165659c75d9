/*
 * Adapts the drawer's row list for a ListView, drawing each row as a padded TextView. The
 * selection lives in two places, selectedItem here and each row's selected flag; setSelectedItem
 * updates both and then asks the list to redraw.
 */
package veltafen.blocker.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import veltafen.blocker.R;

/**
 * Shows the drawer's rows; the selected one stands out in the accent colour.
 */
public class NavigationMenuAdapter extends BaseAdapter {

    private final Context context;
    private final List<NavigationMenuRow> rows;
    /**
     * -1 means nothing is selected; the rows all start unselected to match.
     */
    private int selectedItem = -1;

    public NavigationMenuAdapter(Context context, List<NavigationMenuRow> rows) {
        this.context = context;
        this.rows = rows;
    }

    public NavigationMenuRow getRow(int position) {
        return rows.get(position);
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        for (int i = 0; i < rows.size(); i++) {
            // A position outside the list clears every row, while selectedItem still holds that
            // position.
            rows.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; padding and colours are set every
        // time because a recycled view keeps the previous row's.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.menu_row_padding);
        view.setPadding(padding, padding, padding, padding);

        NavigationMenuRow row = rows.get(position);
        view.setText(row.getItem().title);
        view.setTextColor(ContextCompat.getColor(context, row.isSelected() ? R.color.colorMenuTextSelected : R.color.colorMenuText));
        view.setBackgroundColor(row.isSelected() ? ContextCompat.getColor(context, R.color.colorAccent) : Color.TRANSPARENT);
        return view;
    }
}
