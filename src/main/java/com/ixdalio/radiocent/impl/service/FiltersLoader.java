/*
 * Loads either the country list or the genre list from a FiltersManagementService on a background
 * thread, and passes it to a listener that can be replaced. run sends only filtersLoadFinish.
 * filtersLoadStart comes only from setListener when no result is stored yet.
 */
package com.ixdalio.radiocent.impl.service;

import com.ixdalio.radiocent.domain.IFilter;

import java.util.List;

public class FiltersLoader implements Runnable {

    private volatile List<IFilter> result;
    /**
     * A value of 0 loads countries and 1 loads genres. Any other value leaves result null, and the
     * listener receives filtersLoadFinish(null).
     */
    private int type;
    private FiltersManagementService filterMS;
    private volatile FilterLoadListener listener;
    
    public FiltersLoader(int type, FiltersManagementService filterMS, FilterLoadListener listener) {
        this.type = type;
        this.filterMS = filterMS;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // Cleared first, so a listener attached while this run is working gets filtersLoadStart
        // rather than a list from an earlier run.
        result = null;
        // 0 - страны, 1 - жанры
        switch(type) {
            case 0: {
                result =  filterMS.getCountries();
                break;
            }
            case 1: {
                result = filterMS.getGenries();
                break;
            }
        }
        if(listener != null) {
            listener.filtersLoadFinish(result);
        }
    }
    
    public void setListener(FilterLoadListener listener) {
        this.listener = listener;
        // A listener attached before a result exists gets filtersLoadStart; one attached
        // afterwards gets the stored list at once, on the caller's thread.
        if(listener != null) {
            if(result == null) {
                listener.filtersLoadStart();
            } else {
                listener.filtersLoadFinish(result);
            }
        }
    }
    
    public void start() {
        Thread t = new Thread(this);
        t.setName("Filter Loader");
        t.start();
    }
    
    public static interface FilterLoadListener {
        public void filtersLoadStart();
        public void filtersLoadFinish(List<IFilter> result);
    }
}
