/*
 * Adds station-list behaviour to source fragments. A tap plays a station and, by default, opens
 * the current-source dialog. A long press opens a popup menu that can set the alarm source, copy
 * the name, or share it. The long-press listener passes the chosen item to the menu handler by
 * tagging a throwaway View that is set as the action view of each menu item. The handler reads the
 * item back from that tag.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.FiltersManagementService;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

public abstract class AbstractNetSourceFragment extends AbstractModernSourceFragment {

    protected static final String OPEN_SOURCE_FRAGMENT = "open_source_fragment";

    protected FiltersManagementService filtersMS;
    protected IRadioStationManagementService radioMS;
    protected INetworkManagementService networkMS;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first so that propertiesMS and the clipboard fields are ready
        // for the listeners below.
        super.onCreate(savedInstanceState);
        FactoryService fs = FactoryService.getInstance(getActivity());
        filtersMS = fs.getFiltersMS();
        radioMS = fs.getRadioStationMS();
        networkMS = fs.getNetworkMS();
    }


    protected AdapterView.OnItemLongClickListener stationLongClickListener;
    {
        stationLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Below Honeycomb no menu appears, yet the press is still consumed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    IPlayable source = (IPlayable) parent.getItemAtPosition(position);
                    if (source != null) {
                        // This view is never displayed; it only carries the source to the menu
                        // handler through its tag.
                        View actionView = new View(getActivity());
                        actionView.setTag(source);

                        PopupMenu menu = new PopupMenu(getActivity(), view);
                        menu.setOnMenuItemClickListener(radioMenuClickListener);
                        menu.inflate(R.menu.radio_menu);

                        menu.getMenu().findItem(R.id.item_set_alarm).setActionView(actionView);
                        menu.getMenu().findItem(R.id.item_copy_name).setActionView(actionView);
                        menu.getMenu().findItem(R.id.item_share).setActionView(actionView);

                        menu.show();
                    }
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        };
    }

    protected PopupMenu.OnMenuItemClickListener radioMenuClickListener;
    {
        radioMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item in radio_menu used here has the tagged view attached, so the tag
                // holds the long-pressed source.
                IPlayable source = (IPlayable) item.getActionView().getTag();
                switch (item.getItemId()) {
                    case R.id.item_set_alarm:

                        // Only radio stations have an id to store as the alarm source; for other
                        // sources nothing is set and no toast appears.
                        if (source instanceof IRadioStation) {
                            IRadioStation rs = (IRadioStation) source;
                            propertiesMS.setAlarmSource(rs.getId());
                            Toast.makeText(getActivity(), getString(R.string.alarm_set_source_success, rs.getName()), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.item_copy_name:
                        // Relies on the superclass having set exactly one clipboard field.
                        if (clipboardManager == null) {
                            oldClipboardManager.setText(source.getName());
                        } else {
                            ClipData clip = ClipData.newPlainText("simple text", source.getName());
                            clipboardManager.setPrimaryClip(clip);
                        }
                        Toast.makeText(getActivity(), getString(R.string.copy_to_clipboard_success, source.getName()), Toast.LENGTH_SHORT).show();

                        break;

                    case R.id.item_share:
                        // Sends the share text straight to startActivity with no chooser wrapper.
                        Intent socialIntent = new Intent(Intent.ACTION_SEND);
                        socialIntent.setType("text/plain");
                        socialIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_current_radio_text, source.getName()));
                        startActivity(socialIntent);
                        break;
                }
                return true;
            }
        };
    }

    /**
     * When true, a tap also opens the current-source dialog, and tapping the station already
     * playing does not restart it. When false, every tap plays the station.
     */
    protected boolean needOpenSourceFragment = true;

    protected AdapterView.OnItemClickListener stationClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Lists that use this listener must hold IRadioStation items, or the cast fails.
            IPlayable rs = (IRadioStation) parent.getItemAtPosition(position);
            if (rs != null) {
                // Without internet, only a toast appears: nothing plays and no dialog opens.
                if (!networkMS.internetIsAvailable()) {
                    Toast.makeText(getActivity(), R.string.intenet_not_available, Toast.LENGTH_LONG).show();
                } else {
                    // Example: if station A is current and the flag is true, tapping A skips
                    // playSource and only opens the dialog. Tapping B plays B. With the flag
                    // false, tapping A plays it again.
                    if (propertiesMS.getCurrentSource() == null || !propertiesMS.getCurrentSource().equals(rs) || !needOpenSourceFragment) {
                        PlayerUtils.playSource(rs, getActivity());
                    }


                    if (needOpenSourceFragment) {
                        // Each tap creates and shows a new dialog under the same tag.
                        CurrentNetSourceFragment currentSourceFragment = CurrentNetSourceFragment.getInstance();
                        currentSourceFragment.show(getFragmentManager(), "current_source_fragment");
                    }

                }
            }
        }
    };

}
