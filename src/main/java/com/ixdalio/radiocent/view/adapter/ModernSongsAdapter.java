/*
 * Feeds a list view with songs from the list given to the constructor, one row per ISong, showing
 * the name, the duration and a marker for the song now playing. Rows are inflated once and their
 * views cached in a ViewHolder tag; each call to getView rebinds all three parts and reads the
 * current source from the properties service every time.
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
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for visualization list of {@link ISong}.
 */
public class ModernSongsAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor; a null list there becomes an empty one, so getCount returns 0.
     */
    private List<ISong> songs = new ArrayList<>();
    private LayoutInflater inflater;

    private AssetManager assets;
    private IPropertiesManagementService propertiesMS;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM ''yy");
    private SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm");

    /**
     * Constructs {@link ModernSongsAdapter} and initialize itself.
     *
     * @param context    the application context
     * @param propertiesMS the properties managment service
     * @param songs       the list of elements to be visualised
     */
    public ModernSongsAdapter(Context context, IPropertiesManagementService propertiesMS, List<ISong> songs) {
        assets = context.getAssets();
        this.propertiesMS = propertiesMS;
        if (songs == null) {
            this.songs = new ArrayList<>();
        } else {
            this.songs = songs;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public ISong getItem(int index) {
        return songs.get(index);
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
            row = inflater.inflate(R.layout.modern_song_list_item, parent, false);
            holder.nameTV = (TextView) row.findViewById(R.id.title);
            TypeFaceUtils.setNormalType(holder.nameTV, assets);

            holder.playingImg = row.findViewById(R.id.playingLabel);

            holder.durationTV = (TextView) row.findViewById(R.id.duration);
            TypeFaceUtils.setNormalType(holder.durationTV, assets);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        ISong song = getItem(position);

        holder.nameTV.setText(song.getName());

        // The duration is read as milliseconds and shown as minutes.seconds, for example 185000
        // becomes "03.05" and 3900000 becomes "65.00".
        if(song.getDuration() != null) {
            // Integer division drops leftover milliseconds, so 185999 still shows "03.05".
            holder.durationTV.setText(String.format("%02d.%02d", song.getDuration() / 60000, song.getDuration() / 1000 % 60));
        } else {
            // A null duration clears the text, which matters because a recycled row may still show
            // another song's duration.
            holder.durationTV.setText("");
        }

        // The marker shows only when the current source is a song whose file equals this song's
        // file; a playing radio station or no source hides it.
        if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource() instanceof ISong) {
            ISong current = (ISong) propertiesMS.getCurrentSource();
            if (current.getFile().equals(song.getFile())) {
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
     * Cached views of one row, stored as its tag so recycled rows skip findViewById and font
     * setup.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView durationTV;
        View playingImg;
    }

}
