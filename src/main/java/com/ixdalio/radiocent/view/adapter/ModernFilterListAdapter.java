package com.ixdalio.radiocent.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.FilterViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for visualization list of {@link IFilter}.
 */
public class ModernFilterListAdapter extends BaseAdapter {

    public static final int GENRE_FILTER_LIST = 1;
    public static final int COUNTRY_FILTER_LIST = 0;
    private LayoutInflater inflater;

    private List<IFilter> sources;
    private AssetManager assets;
    private IRadioStationManagementService radiostationMS;
    private IPropertiesManagementService properties;
    private CountLoader countLoader;

    /**
     * Constructs {@link ModernFilterListAdapter} and initialize itself.
     *
     * @param context  the application context
     * @param inflater the layout inflater
     * @param sources  the list of elements to be visualised
     * @param filterType the filter list  type (genre or country)
     */
    public ModernFilterListAdapter(Context context, LayoutInflater inflater, List<IFilter> sources, int filterType) {
        // A null list is replaced by an empty one so getCount and getItem never see null.
        if (sources == null) {
            this.sources = new ArrayList<>();
        } else {
            this.sources = sources;
        }
        this.inflater = inflater;

        assets = context.getAssets();
        FactoryService factory = FactoryService.getInstance(context);
        properties = factory.getPropertiesMS();
        radiostationMS = factory.getRadioStationMS();
        // The loader keeps a reference to this adapter and to the filter type, so counts can be
        // filled in after the row is shown.
        countLoader = new CountLoader(context, filterType, radiostationMS, properties, this);
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public IFilter getItem(int index) {
        return sources.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the holder stored in the row tag so the typeface is applied only once per inflated
     * row.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        FilterViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.modern_filter_list_item, parent, false);

            TextView stationNameTextView = (TextView) row.findViewById(R.id.name);
            TypeFaceUtils.setNormalType(stationNameTextView, assets);

            TextView countTextView = (TextView) row.findViewById(R.id.count);
            TypeFaceUtils.setNormalType(countTextView, assets);

            holder = new FilterViewHolder(stationNameTextView, countTextView);
            row.setTag(holder);
        } else {
            holder = (FilterViewHolder) row.getTag();
        }

        IFilter filter = getItem(position);

        holder.getStationNameTextView().setText(filter.getName());
        // A count already on the filter is shown directly; only a null count is handed to the
        // loader.
        if (filter.getCount() != null) {
            holder.getCountTextView().setText(filter.getCount()+"");
        } else {
            // Recycled rows reach this point too, so the count view may still show the previous
            // filter's number until the loader writes to it.
            countLoader.displayCount(filter, holder.getCountTextView());
        }

        return row;
    }

    /**
     * Sets the given data source for {@link BaseAdapter}.
     *
     * @param filters the new list of elements to be visualised
     */
    public void setFilterSource(List<IFilter> filters) {
        this.sources = filters;
    }

    /**
     * Ends the count loader's thread; the dialog calls it when it is destroyed.
     */
    public void stopCountLoader() {
        countLoader.stopThread();
    }
}
