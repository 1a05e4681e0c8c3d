/*
 * Loads the listening history on a low-priority background thread and reports to a listener that
 * can be swapped at any time. run sends startLoad, stores the list from the radio station service
 * and sends finishLoad with it. setListener replays the current state to a newly attached
 * listener.
 */
package com.ixdalio.radiocent.impl.service;

import com.ixdalio.radiocent.impl.domain.HistoryRadio;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.List;

public class HistoryLoader implements Runnable {

    /**
     * Null until getAllHistory returns, and setListener treats null as a load still running. If
     * the service returns null, later listeners only get startLoad.
     */
    private volatile List<HistoryRadio> result;
    private IRadioStationManagementService radioMS;
    private volatile LoadHistoryListener listener;
    
    public HistoryLoader(IRadioStationManagementService radioMS, LoadHistoryListener listener) {
        this.radioMS = radioMS;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        if(listener != null) {
            listener.startLoad();
        }
        result = radioMS.getAllHistory();
        if(listener != null) {
            listener.finishLoad(result);
        }
    }
    
    /**
     * Runs the callback on the caller's thread, while run calls the listener from the loader
     * thread.
     */
    public void setListener(LoadHistoryListener listener) {
        this.listener = listener;
        // A late listener gets start while the result is missing, or the loaded history.
        if(listener != null) {
            if(result == null) {
                listener.startLoad();
            } else {
                listener.finishLoad(result);
            }
        }
    }
    
    public void start() {
        Thread t = new Thread(this);
        t.setName("History Loader");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    public static interface LoadHistoryListener {
        public void startLoad();
        public void finishLoad(List<HistoryRadio> result);
    }
}
