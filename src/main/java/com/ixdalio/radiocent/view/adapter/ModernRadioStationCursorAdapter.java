/*
 * Feeds a list view with radio stations read directly from a database cursor, building a
 * RadioStation for each row from its columns. Column positions are looked up once by name in
 * setIndexes. getView moves the cursor to the wanted position, builds or reuses a row with a
 * ViewHolder tag, then calls bindView to fill in the name, a "country, genre, bitrate" line, a
 * bookmark icon and a playing marker. Bookmark and playing state come from the properties service
 * on every bind, and getItem builds a fresh RadioStation for a position.
 */
package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RadioStation;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

/**
 * Adapter for visualization list of {@link IPlayable}.
 */
public class ModernRadioStationCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    private AssetManager assets;
    private Context context;
    private boolean needViewFavoriteHandler = true;
    private int nameIdx;
    private int genreIdx;
    private int bitrateIdx;
    private int countryIdx;
    private int stationIdIdx;
    private int countryNameIdx;
    private int genreNameIdx;
    private IPropertiesManagementService propertiesMS;

    /**
     * Constructs {@link ModernRadioStationCursorAdapter} and initialize itself.
     *
     * @param context                 the application context
     * @param cursor                  takes the cursor
     * @param needViewFavoriteHandler the flag indicates if bookmark market needed or not.
     */
    public ModernRadioStationCursorAdapter(Context context, Cursor cursor, boolean needViewFavoriteHandler) {
        // The true flag asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, cursor, true);

        // Context, inflater, column positions and service are set only for a non-null cursor.
        // Column positions are never recomputed, so a cursor passed later to setCursor must have
        // the same column layout.
        if (cursor != null) {
            this.context = context;
            assets = context.getAssets();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setIndexes();
            FactoryService factory = FactoryService.getInstance(context);
            propertiesMS = factory.getPropertiesMS(null);
            this.needViewFavoriteHandler = needViewFavoriteHandler;
        }
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // Relies on the tag set in getView, so a row made by newView alone cannot be bound here.
        ViewHolder holder = (ViewHolder) row.getTag();

        String name = cursor.getString(nameIdx);
        String id = cursor.getString(stationIdIdx);
        Integer genre = cursor.getInt(genreIdx);
        Integer country = cursor.getInt(countryIdx);
        String bitrate = cursor.getString(bitrateIdx);

        String countryName = null;
        // getColumnIndex gives -1 when the cursor lacks the column; here a missing name column
        // leaves the name null, whereas getItem uses an empty string.
        if(countryNameIdx != -1) {
            countryName = cursor.getString(countryNameIdx);
        }

        String genreName = null;
        if(genreNameIdx != -1) {
            genreName = cursor.getString(genreNameIdx);
        }

        IRadioStation station = new RadioStation(id, name, genre, country, bitrate, genreName, countryName);
        holder.nameTV.setText(name);
        // The station becomes the tag of both the icon and its block, so each carries its row's
        // station; the filled icon is used when the bookmark list contains an equal station.
        if (needViewFavoriteHandler) {
            holder.addBookmarkBtn.setTag(station);
            holder.addBookmarkBtnBlock.setTag(station);
            if (propertiesMS.getBookmarks().contains(station)) {
                holder.addBookmarkBtn.setImageResource(R.drawable.ic_modern_favorite_station_active);
            } else {
                holder.addBookmarkBtn.setImageResource(R.drawable.ic_modern_favorite_station);
            }
        }

        // Same rule as for history rows: null or "-1" gives no bitrate, otherwise the last
        // space-separated token is used, so "AAC 64" gives ", 64 kbps".
        String b = null;
        if(bitrate != null && !bitrate.equals("-1")) {
            String[] bits = bitrate.split(" ");
            b = bits[bits.length-1];
        }
        String genreStr = "";
        try {
            genreStr = ", " + station.getGenreName();
            genreStr = station.getCountryName() + genreStr + (b == null? "" : (", "+b+" kbps"));
            holder.genreTV.setText(genreStr);
        } catch(NumberFormatException e) {
            // nop
        } catch(NullPointerException npe) {
            // nop
        }

        // Compared with equals on the whole current source, so the marker shows only for a source
        // equal to the station rebuilt from this row.
        if (propertiesMS.getCurrentSource() != null && propertiesMS.getCurrentSource().equals(station)) {
            holder.playingImg.setVisibility(View.VISIBLE);
        } else {
            holder.playingImg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        // A null cursor reports no rows.
        return super.getCursor() == null ? 0 : super.getCursor().getCount();
    }

    @Override
    public IPlayable getItem(int index) {
        RadioStation station = null;
        try {
            // super.getItem moves the shared cursor to index; a position past the last row makes
            // the reads throw CursorIndexOutOfBoundsException, which is caught, so null is
            // returned.
            Cursor c = (Cursor) super.getItem(index);
            String name = c.getString(nameIdx);
            String id = c.getString(stationIdIdx);
            Integer genre = c.getInt(genreIdx);
            Integer country = c.getInt(countryIdx);
            String bitrate = c.getString(bitrateIdx);
            String genreName = (genreNameIdx == -1 ? "" : c.getString(genreNameIdx));
            String countryName = (countryNameIdx == -1 ? "" : c.getString(countryNameIdx));
            station = new RadioStation(id, name, genre, country, bitrate, genreName, countryName);
        } catch (CursorIndexOutOfBoundsException e) {
            // no row at this position
        }

        return station;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // bindView reads whichever row the cursor points at, so the cursor must be moved to this
        // position first; getItem moves the same cursor too.
        super.getCursor().moveToPosition(position);
        if (row == null) {
            holder = new ViewHolder();
            row = newView(context, super.getCursor(), parent);
            holder.nameTV = (TextView) row.findViewById(R.id.title);
            TypeFaceUtils.setNormalType(holder.nameTV, assets);

            holder.addBookmarkBtn = (ImageView) row.findViewById(R.id.addBookmarkBtn);
            holder.genreTV = (TextView) row.findViewById(R.id.genre);
            TypeFaceUtils.setNormalType(holder.genreTV, assets);

            holder.playingImg = row.findViewById(R.id.playingLabel);

            holder.addBookmarkBtnBlock = (LinearLayout) row.findViewById(R.id.addBookmarkBtnBlock);
            // When bookmarks are not wanted, the whole block is removed from the layout, and
            // bindView leaves the icon untouched.
            if (!needViewFavoriteHandler) {
                holder.addBookmarkBtnBlock.setVisibility(View.GONE);
            }
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        bindView(row, context, super.getCursor());

        return row;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.modern_radio_list_item, parent, false);
    }

    /**
     * Sets the cursor for filling data in {@link BaseAdapter}.
     *
     * @param cursor the new data cursor
     */
    public void setCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    private void setIndexes() {
        // StationName, StationID, StationGenre, StationCountry and Bitrate are read without a -1
        // check, so the cursor must contain them; only the two name columns are optional.
        this.nameIdx = super.getCursor().getColumnIndex("StationName");
        this.stationIdIdx = super.getCursor().getColumnIndex("StationID");
        this.genreIdx = super.getCursor().getColumnIndex("StationGenre");
        this.countryIdx = super.getCursor().getColumnIndex("StationCountry");
        this.bitrateIdx = super.getCursor().getColumnIndex("Bitrate");
        this.countryNameIdx = super.getCursor().getColumnIndex("country_name");
        this.genreNameIdx = super.getCursor().getColumnIndex("genre_name");
    }

    /**
     * Cached views of one row, stored as its tag by getView.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView genreTV;
        ImageView addBookmarkBtn;
        View playingImg;
        LinearLayout addBookmarkBtnBlock;
    }

}
