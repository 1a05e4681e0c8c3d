/*
 * Feeds a list view with play-history entries, one row per HistoryRadio from the list given to the
 * constructor. getView inflates a row once, caches its views in a ViewHolder tag, and on every
 * call fills in the station name, a time or date, a "country, genre, bitrate" line and a playing
 * marker. The marker reads the current source from the properties service on each bind, so rows
 * must be redrawn before a change of playing station shows.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for visualization list of {@link HistoryRadio}.
 */
public class ModernHistoryAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor; a null list there becomes an empty one, so getCount returns 0
     * instead of failing.
     */
    private List<HistoryRadio> stations = new ArrayList<>();
    private LayoutInflater inflater;

    private AssetManager assets;
    /**
     * Both formats are built once and shared by every row; dateFormat prints day, short month name
     * and two-digit year after a literal apostrophe, and hoursFormat prints a 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM ''yy");
    private SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm");
    private IPropertiesManagementService propertiesMS;

    /**
     * Constructs {@link ModernHistoryAdapter} and initialize itself.
     *
     * @param context    the application context
     * @param propertiesMS the properties managment service
     * @param stations       the list of elements to be visualised
     */
    public ModernHistoryAdapter(Context context, IPropertiesManagementService propertiesMS, List<HistoryRadio> stations) {
        assets = context.getAssets();
        this.propertiesMS = propertiesMS;
        if (stations == null) {
            this.stations = new ArrayList<>();
        } else {
            this.stations = stations;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public HistoryRadio getItem(int index) {
        return stations.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        if (row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.modern_history_list_item, parent, false);
            holder.nameTV = (TextView) row.findViewById(R.id.title);
            TypeFaceUtils.setNormalType(holder.nameTV, assets);

            holder.genreTV = (TextView) row.findViewById(R.id.genre);
            TypeFaceUtils.setNormalType(holder.genreTV, assets);

            holder.playingImg = row.findViewById(R.id.playingLabel);

            holder.dateTV = (TextView) row.findViewById(R.id.date);
            TypeFaceUtils.setNormalType(holder.dateTV, assets);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        HistoryRadio rs = getItem(position);

        holder.nameTV.setText(rs.getName());

        // Entries more than 86,400,000 ms (1000 * 60 * 60 * 24, one day) before now show a date;
        // newer ones show only hour and minute.
        if (rs.getCreationDate().getTime() < (System.currentTimeMillis() - 1000 * 60 * 60 * 24)) {
            holder.dateTV.setText(dateFormat.format(rs.getCreationDate()));
        } else {
            holder.dateTV.setText(hoursFormat.format(rs.getCreationDate()));
        }


        // A null bitrate or "-1" counts as unknown and adds nothing; otherwise its last
        // space-separated token is kept, so "MP3 128" gives "128" and the suffix ", 128 kbps".
        String b = null;
        if(rs.getBitrate() != null && !rs.getBitrate().equals("-1")) {
            String[] bits = rs.getBitrate().split(" ");
            b = bits[bits.length-1];
        }
        String genre = "";
        // If either getter throws one of the two caught exceptions, setText is skipped and the
        // view keeps whatever text it already had.
        try {
            genre = ", " + rs.getGenreName();
            genre = rs.getCountryName() + genre + (b == null? "" : (", "+b+" kbps"));
            holder.genreTV.setText(genre);
        } catch(NumberFormatException e) {
            // nop
        } catch(NullPointerException npe) {
            // nop
        }

        // The marker shows only when a radio station is playing and its id equals this entry's id;
        // a playing song or no source hides it.
        if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource() instanceof IRadioStation) {
            IRadioStation radio = (IRadioStation) propertiesMS.getCurrentSource();
            if (radio.getId().equals(rs.getId())) {
                holder.playingImg.setVisibility(View.VISIBLE);
            } else {
                holder.playingImg.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.playingImg.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * Built once per inflated row and stored as its tag, so recycled rows skip findViewById and
     * font setup.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView dateTV;
        TextView genreTV;
        View playingImg;
    }

}
