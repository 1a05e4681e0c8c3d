/*
 * Supplies the side navigation menu. The constructor builds a fixed list of nine entries, each
 * pairing an id constant with an icon and a label resource, and getView shows that icon and label
 * in a reused row. Ids and positions differ from the third entry on, so getItem(position).getId()
 * rather than getItemId tells which entry is meant.
 */
package com.ixdalio.radiocent.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    public static final int EQUALIZER_ITEM = 0;
    public static final int ALARM_MANAGER_ITEM = 1;
    public static final int ALARM_ITEM = 2;
    public static final int TIMER_OFF_ITEM = 3;
    public static final int RANDOM_STATION_ITEM = 4;
    public static final int SHOW_FILTERS_ITEM = 5;
    public static final int UPDATE_STATIONS_ITEM = 6;
    public static final int ADD_STATION_ITEM = 7;
    public static final int SHOW_SETTINGS_ITEM = 8;
    public static final int EXIT_ITEM = 9;

    private LayoutInflater inflater;
    private List<MenuItem> items;

    public NavigationAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        items = new ArrayList<>();

        // The order of these adds sets the on-screen order; for example TIMER_OFF_ITEM (id 3) sits
        // at position 2.
        items.add(new MenuItem(EQUALIZER_ITEM, R.drawable.ic_equalizer, R.string.equalizer_activity_title));
        items.add(new MenuItem(ALARM_MANAGER_ITEM, R.drawable.ic_action_alarm_manager, R.string.alarm_manager));
        items.add(new MenuItem(TIMER_OFF_ITEM, R.drawable.zzz, R.string.sleep_after));
        items.add(new MenuItem(RANDOM_STATION_ITEM, R.drawable.ic_action_map, R.string.random_station));
        items.add(new MenuItem(SHOW_FILTERS_ITEM, R.drawable.ic_action_search, R.string.filters));
        items.add(new MenuItem(UPDATE_STATIONS_ITEM, R.drawable.ic_action_refresh, R.string.refresh_stations));
        items.add(new MenuItem(ADD_STATION_ITEM, R.drawable.ic_action_add_to_queue, R.string.add_own_radiostation));
        items.add(new MenuItem(SHOW_SETTINGS_ITEM, R.drawable.ic_action_settings, R.string.settings));
        items.add(new MenuItem(EXIT_ITEM, R.drawable.close, R.string.exit));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position, not the MenuItem id; use getItem(position).getId() to find which
        // entry was picked.
        return position;
    }

    /**
     * Hands out the adapter's own list, so changes made through it change the menu.
     */
    public List<MenuItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        if (row == null) {
            // Inflated with no parent, so the root layout parameters of the item layout are not
            // applied.
            row = inflater.inflate(R.layout.navigation_menu_item, null);

            holder = new ViewHolder();
            holder.iconIV = (ImageView) row.findViewById(R.id.icon);
            holder.textTV = (TextView) row.findViewById(R.id.item_text);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        MenuItem item = getItem(position);

        holder.iconIV.setImageResource(item.imageId);
        holder.textTV.setText(item.textId);

        return row;
    }

    /**
     * One menu entry: an id constant plus drawable and string resource ids.
     */
    public class MenuItem {

        int id;
        int textId;
        int imageId;

        /**
         * The argument order is id, image, text, which differs from the order the fields are
         * declared in.
         */
        MenuItem(int id, int imageId, int textId) {
            this.id = id;
            this.imageId = imageId;
            this.textId = textId;
        }

        public int getId() {
            return id;
        }
    }

    class ViewHolder {
        ImageView iconIV;
        TextView textTV;
    }
}
