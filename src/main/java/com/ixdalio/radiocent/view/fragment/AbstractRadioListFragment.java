/*
 * Shows a searchable list of radio stations filtered by name text, country and genre, with the
 * filter controls placed as a non-selectable header row of the list. Every filter change stores
 * the new value in propertiesMS, detaches the previous RadioStationCursorLoader by clearing its
 * listener, and starts a new loader built from all three current filters. The loader reports back
 * through startLoad, processLoad and finishLoad, and each of these posts its view changes with
 * runOnUiThread. Filter dialogs are shown under fixed tags so that onResume can reattach the
 * selection listeners to dialogs the fragment manager has recreated. Each filter change also
 * starts background threads that clear the counts on the filter lists not being changed: genres
 * for a country change, countries for a genre change, and both for a name change.
 */
package com.ixdalio.radiocent.view.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.service.RadioStationCursorLoader;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.view.adapter.ModernRadioStationCursorAdapter;

import java.util.List;

public abstract class AbstractRadioListFragment extends AbstractNetSourceFragment implements
        RadioStationCursorLoader.LoadRadioCursorListener, View.OnClickListener {

    /**
     * These tags are used both to show the dialogs in onClick and to find them again in onResume,
     * so the two uses must stay identical.
     */
    private static final String GET_COUNTRY_DIALOG = "get_country_dialog";

    private static final String GET_GENRE_DIALOG = "get_genre_dialog";

    private ListView radioStationsList;

    private ModernRadioStationCursorAdapter radioAdapter;

    private RadioStationCursorLoader radioLoader;

    private EditText searchET;

    private TextView emptyListMsg;

    private View waitingView;

    private TextView countryTV;

    private TextView genreTV;

    /**
     * Read only when the adapter is first created in finishLoad, so changing it later has no
     * effect on an adapter that already exists.
     */
    protected boolean needViewFavoritesHolder;

    /**
     * Receives the choice from the country dialog, updates the label, stores the id and restarts
     * loading with the new country and the unchanged name and genre filters.
     */
    private AbstractFilterDialogFragment.SelectFilterListener selectCountryListener = new AbstractFilterDialogFragment.SelectFilterListener() {
        @Override
        public void onSelectFilter(IFilter filter) {
            // A negative id stands for the "all countries" choice. Only the label changes for that
            // case; the negative id itself is still stored in propertiesMS below.
            if (filter.getId() < 0) {
                countryTV.setText(getString(R.string.country_label_template,
                        getString(R.string.all_countries)));
            } else {
                countryTV.setText(getString(R.string.country_label_template, filter.getName()));
            }
            propertiesMS.setCurrentCountry(filter.getId());
            // Detaching the old loader before creating its replacement leaves only the newest
            // loader wired to this fragment's callbacks.
            radioLoader.setListener(null);
            radioLoader = new RadioStationCursorLoader(propertiesMS.getCurrentNameFilter(),
                    propertiesMS.getCurrentCountry(), propertiesMS.getCurrentGenre(), radioMS,
                    AbstractRadioListFragment.this);
            radioLoader.start();

            // The country changed, so the counts held by the genre filters are cleared on a
            // separate thread.
            new FilterCountEmpter(propertiesMS.getGenries()).start();
        }
    };

    /**
     * Same flow as the country listener, but it stores the genre and clears the counts on the
     * country filters.
     */
    private AbstractFilterDialogFragment.SelectFilterListener selectGenreListener = new AbstractFilterDialogFragment.SelectFilterListener() {
        @Override
        public void onSelectFilter(IFilter filter) {
            if (filter.getId() < 0) {
                genreTV.setText(getString(R.string.genre_label_template,
                        getString(R.string.all_genres)));
            } else {
                genreTV.setText(getString(R.string.genre_label_template, filter.getName()));
            }
            propertiesMS.setCurrentGenre(filter.getId());
            radioLoader.setListener(null);
            radioLoader = new RadioStationCursorLoader(propertiesMS.getCurrentNameFilter(),
                    propertiesMS.getCurrentCountry(), propertiesMS.getCurrentGenre(), radioMS,
                    AbstractRadioListFragment.this);
            radioLoader.start();

            new FilterCountEmpter(propertiesMS.getCountries()).start();
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is trimmed before it is stored, so "  rock " is saved as "rock". Every
            // single keystroke starts a fresh loader.
            propertiesMS.setCurrentNameFilter(s.toString().trim());
            radioLoader.setListener(null);
            radioLoader = new RadioStationCursorLoader(propertiesMS.getCurrentNameFilter(),
                    propertiesMS.getCurrentCountry(), propertiesMS.getCurrentGenre(), radioMS,
                    AbstractRadioListFragment.this);
            radioLoader.start();

            new FilterCountEmpter(propertiesMS.getCountries()).start();
            new FilterCountEmpter(propertiesMS.getGenries()).start();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void startLoad() {
        // The view fields are assigned in onCreateView with radioStationsList after waitingView
        // and emptyListMsg, so a non-null list implies all three exist. The guard covers calls
        // made before the views exist or after the fragment has lost its activity.
        if (getActivity() != null && radioStationsList != null && waitingView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    radioStationsList.setVisibility(View.GONE);
                    emptyListMsg.setVisibility(View.GONE);
                    waitingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Produces the same waiting state as startLoad: the list and empty message are hidden and the
     * waiting view is shown.
     */
    @Override
    public void processLoad() {
        if (getActivity() != null && radioStationsList != null && waitingView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    radioStationsList.setVisibility(View.GONE);
                    emptyListMsg.setVisibility(View.GONE);
                    waitingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * With a null cursor only the empty message is refreshed, on the UI thread, and the current
     * adapter is kept as it is.
     */
    @Override
    public void finishLoad(final Cursor result) {
        if (result != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first non-null result creates the adapter. Later results swap the cursor
                    // into the existing adapter, so the list object and its header stay in place.
                    if (radioAdapter == null) {
                        radioAdapter = new ModernRadioStationCursorAdapter(getActivity(),
                                result, needViewFavoritesHolder);
                        radioStationsList.setAdapter(radioAdapter);
                    } else {
                        radioAdapter.setCursor(result);
                        radioAdapter.notifyDataSetChanged();
                    }
                    waitingView.setVisibility(View.GONE);
                    radioStationsList.setVisibility(View.VISIBLE);
                    // Whenever a name filter is set, focus returns to the search box after the
                    // list is shown again.
                    if (!StringUtils.isEmpty(propertiesMS.getCurrentNameFilter())) {
                        searchET.requestFocus();
                    }
                    actualizeEmptyListMsg();
                }
            });
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actualizeEmptyListMsg();
                }
            });
        }
    }

    @Override
    public void refreshList() {
        // This does nothing until finishLoad has created an adapter.
        if (getActivity() != null && radioAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    radioAdapter.notifyDataSetChanged();
                    actualizeEmptyListMsg();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modern_search_fragment, container, false);
        waitingView = view.findViewById(R.id.waiting);
        emptyListMsg = (TextView) view.findViewById(R.id.emptyListMsg);
        radioStationsList = (ListView) view.findViewById(R.id.radioList);
        // The list is passed as the parent only to supply layout params. The filter layout is
        // attached later as a header row.
        View filterLayout = inflater.inflate(R.layout.modern_filter_layout, radioStationsList,
                false);
        searchET = (EditText) filterLayout.findViewById(R.id.searchText);
        // The saved text is set before the watcher is added, so restoring it does not fire
        // onTextChanged and start an extra load.
        searchET.setText(propertiesMS.getCurrentNameFilter());
        searchET.addTextChangedListener(searchTextWatcher);

        filterLayout.findViewById(R.id.countryBlock).setOnClickListener(this);
        countryTV = (TextView) filterLayout.findViewById(R.id.countryLabel);
        TypeFaceUtils.setNormalType(countryTV, getActivity().getAssets());
        int countryId = propertiesMS.getCurrentCountry();
        // An id of -1 means all countries. An id with no matching filter also falls back to the
        // "all countries" label, while the stored id stays as it is.
        if (countryId != -1) {
            IFilter country = filtersMS.getCountryById(countryId);
            if (country != null) {
                countryTV.setText(getString(R.string.country_label_template, country.getName()));
            } else {
                countryTV.setText(getString(R.string.country_label_template,
                        getString(R.string.all_countries)));
            }
        } else {
            countryTV.setText(getString(R.string.country_label_template,
                    getString(R.string.all_countries)));
        }

        filterLayout.findViewById(R.id.genreBlock).setOnClickListener(this);
        genreTV = (TextView) filterLayout.findViewById(R.id.genreLabel);
        TypeFaceUtils.setNormalType(genreTV, getActivity().getAssets());
        Integer genreId = propertiesMS.getCurrentGenre();
        // Genre ids of -1 or lower show "all genres" without a lookup. A genre id that is not
        // found falls back to the same label.
        if (genreId > -1) {
            IFilter genre = filtersMS.getGenreById(genreId);
            if (genre != null) {
                genreTV.setText(getString(R.string.genre_label_template, genre.getName()));
            } else {
                genreTV.setText(getString(R.string.genre_label_template,
                        getString(R.string.all_genres)));
            }
        } else {
            genreTV.setText(getString(R.string.genre_label_template,
                    getString(R.string.all_genres)));
        }

        // Once this header is added, the list wraps its adapter, and getCount includes this row;
        // actualizeEmptyListMsg depends on that.
        radioStationsList.addHeaderView(filterLayout, null, false);

        radioStationsList.setOnItemClickListener(stationClickListener);
        radioStationsList.setOnItemLongClickListener(stationLongClickListener);
        // The adapter and loader fields outlive a view rebuild. An existing adapter is shown at
        // once without waiting for a reload.
        if (radioAdapter != null) {
            radioStationsList.setAdapter(radioAdapter);
            waitingView.setVisibility(View.GONE);
            radioStationsList.setVisibility(View.VISIBLE);
        }
        // A running loader is reattached to this fragment. A new loader is started only when
        // neither a loader nor an adapter exists, so a kept adapter with no loader is not
        // reloaded.
        if (radioLoader != null) {
            radioLoader.setListener(this);
        } else {
            if (radioAdapter == null) {
                radioLoader = new RadioStationCursorLoader(propertiesMS.getCurrentNameFilter(),
                        propertiesMS.getCurrentCountry(), propertiesMS.getCurrentGenre(), radioMS,
                        this);
                radioLoader.start();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dialogs restored by the fragment manager do not get their listener back automatically,
        // so the listener fields are set on them again here.
        Fragment countriesFragment = getFragmentManager().findFragmentByTag(GET_COUNTRY_DIALOG);
        if (countriesFragment != null && countriesFragment instanceof AbstractFilterDialogFragment) {
            AbstractFilterDialogFragment countriesDialog = (AbstractFilterDialogFragment) countriesFragment;
            countriesDialog.setListener(selectCountryListener);
        }

        Fragment genresFragment = getFragmentManager().findFragmentByTag(GET_GENRE_DIALOG);
        if (genresFragment != null && genresFragment instanceof AbstractFilterDialogFragment) {
            AbstractFilterDialogFragment genresDialog = (AbstractFilterDialogFragment) genresFragment;
            genresDialog.setListener(selectGenreListener);
        }
    }

    @Override
    public void onClick(View v) {
        // Each filter block opens its dialog with the matching listener, under the tag that
        // onResume searches for.
        switch (v.getId()) {
            case R.id.genreBlock:
                GenresFilterDialogFragment genreDialog = GenresFilterDialogFragment.getInstance();
                genreDialog.setListener(selectGenreListener);
                genreDialog.show(getFragmentManager(), GET_GENRE_DIALOG);
                break;
            case R.id.countryBlock:
                CountriesFilterDialogFragment countryDialog = CountriesFilterDialogFragment.getInstance();
                countryDialog.setListener(selectCountryListener);
                countryDialog.show(getFragmentManager(), GET_COUNTRY_DIALOG);
                break;
        }
    }

    private void actualizeEmptyListMsg() {
        // The count includes the filter header row, so a count of 1 means no stations, and the
        // empty message is shown.
        if (radioStationsList.getAdapter() != null && radioStationsList.getAdapter().getCount() > 1) {
            emptyListMsg.setVisibility(View.GONE);
        } else {
            emptyListMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the count of every filter in the given list to null, on a new thread started by each
     * start call.
     */
    private class FilterCountEmpter implements Runnable {

        private List<IFilter> filters;

        public FilterCountEmpter(List<IFilter> filters) {
            this.filters = filters;
        }

        @Override
        public void run() {
            for (IFilter filter : filters) {
                filter.setCount(null);
            }
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

    }

}
