/*
 * Base for dialogs that list filters and report the one the user picks. onCreate gets the
 * properties and filter services and keeps the instance across configuration changes. Subclasses
 * call viewInit while creating their view; it inflates the shared layout and routes list taps back
 * to onItemClick. That method hands a non-null filter to the registered listener and closes the
 * dialog.
 */
package com.ixdalio.radiocent.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.FiltersLoader;
import com.ixdalio.radiocent.impl.service.FiltersManagementService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;

public abstract class AbstractFilterDialogFragment extends DialogFragment
        implements FiltersLoader.FilterLoadListener, AdapterView.OnItemClickListener {

    protected FiltersManagementService filterMS;
    protected PropertiesManagementService propertiesMS;
    protected ListView filterListView;
    protected View waitView;

    private SelectFilterListener listener;

    public interface SelectFilterListener {
        void onSelectFilter(IFilter filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();
        filterMS = fs.getFiltersMS();
        // Because the instance is retained, the services and the listener survive activity
        // recreation; the dismiss-listener cleanup in onDestroyView exists for this reason.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // сохраняемый диалог не должен вызывать onDismiss у уже уничтоженного фрагмента
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        IFilter filter = (IFilter) adapterView.getItemAtPosition(position);
        // With no listener set, a tap is ignored and the dialog stays open; null items are ignored
        // too.
        if (filter != null && listener != null){
            listener.onSelectFilter(filter);
            dismiss();
        }
    }

    /**
     * Plain field with no lifecycle cleanup; the retained instance keeps it across recreation.
     */
    public void setListener(SelectFilterListener listener) {
        this.listener = listener;
    }

    protected View viewInit(LayoutInflater inflater, ViewGroup container){
        // Needs getDialog() to be non-null, so call this only while the fragment is shown as a
        // dialog, for example from onCreateView.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);

        View view = inflater.inflate(R.layout.modern_filter_dialog_fragment, container, false);

        filterListView = (ListView) view.findViewById(R.id.filterList);
        filterListView.setOnItemClickListener(this);
        // The waiting view is exposed so subclasses can show it while filters load and hide it
        // afterwards.
        waitView = view.findViewById(R.id.waiting);
        return view;
    }

}
