/*
 * Loads every bookmarked station on a low-priority background thread and reports to a listener
 * that can be replaced at any time. run sends startLoad, stores the list and then sends finishLoad
 * with it. setListener replays the current state to the new listener at once.
 */
package com.ixdalio.radiocent.impl.service;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.List;

public class BookmarksLoader implements Runnable {

    /**
     * This stays null until getAllBookmarks returns, and setListener relies on that null to tell a
     * running load from a finished one. If the service returns null, later listeners only ever get
     * startLoad.
     */
    private volatile List<IRadioStation> result;
    private IRadioStationManagementService radioMS;
    private volatile LoadBookmarksListener listener;
    
    public BookmarksLoader(IRadioStationManagementService radioMS, LoadBookmarksListener listener) {
        this.radioMS = radioMS;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        if(listener != null) {
            listener.startLoad();
        }
        result = radioMS.getAllBookmarks();
        if(listener != null) {
            listener.finishLoad(result);
        }
    }
    
    /**
     * This callback runs on the caller's thread, whereas the ones in run come from the loader
     * thread.
     */
    public void setListener(LoadBookmarksListener listener) {
        this.listener = listener;
        // A late listener gets start while the result is missing, or the loaded bookmarks.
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
        t.setName("Bookmarks Loader");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    public static interface LoadBookmarksListener {
        public void startLoad();
        public void finishLoad(List<IRadioStation> result);
    }
}
